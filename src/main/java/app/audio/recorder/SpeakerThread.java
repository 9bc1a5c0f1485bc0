/*
 * Plays mono 16-bit PCM voice audio through an Android AudioTrack on a dedicated thread. run()
 * creates the track with initPlayer(), trying the voice-call stream first and then the music
 * stream. On success, writeSamples() pulls 20 ms frames from Media and writes them, keeping about
 * five to seven frames queued ahead of the playback head. stop() may be called from any thread,
 * and can be called before run() starts: it clears running, and the stopRequested flag makes a
 * later run() start already stopped. Each call into Media, track setup, teardown in stop() and the
 * final listener callback happen while holding the shared CLock.
 */
package app.audio.recorder;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import app.audio.AudioFocusManager;
import app.core.log.Logger;

import solredor.MobileVoip.services.CrashLogger;
import solredor.SmartVoip.R;

/**
 * Meant to be handed to a Thread; the owner learns the outcome only through
 * SpeakerListener.onSpeakerStopped with the error flag and lastError.
 */
public class SpeakerThread implements Runnable {
	/**
	 * Loop condition for writeSamples; set only by run() and cleared by stop() or by failures in
	 * run().
	 */
	private boolean running;
	private AudioTrack audioTrack;
	private int sampleRate;
	/**
	 * Samples (not bytes) per 20 ms frame, computed in initPlayer; stays 0 until then.
	 */
	private int frameSize;
	private SpeakerListener listener;
	private String logTag;
	/**
	 * Holds the most recent failure text and is passed to the listener when run() ends; an empty
	 * string means no error has been recorded.
	 */
	private String lastError;
	private Context context;
	/**
	 * Records a stop() that arrives before run() starts, so run() can begin with running already
	 * false.
	 */
	private volatile boolean stopRequested = false;


	public SpeakerThread(int _sampleRate, Context _context, SpeakerListener _listener) {
		sampleRate = _sampleRate;
		frameSize = 0;
        context = _context;
		listener = _listener;
		running = false;
		logTag = "media_player";
		audioTrack = null;
		lastError = "";
	}


	/**
	 * Returns true only when the track is created, initialized and playing; on any failure the
	 * track is released and audio focus abandoned. A statistics record is sent in both cases.
	 */
	private boolean initPlayer(int _streamType) {
		// Raises the priority of the calling thread, which is the speaker thread because run() is
		// the only caller.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int iMinAudioBufSize;
		int iBufferSize;
		int iSampleFreq = sampleRate;		

		boolean bResult = false;
		iMinAudioBufSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// At 8000 Hz this gives 160 samples per frame.
		frameSize = iSampleFreq / 50;  //20ms
	
		if (iMinAudioBufSize >= 320) {			
			// Halves the byte minimum into 16-bit samples, then rounds up to whole frames; a value
			// that is already a multiple gains one extra frame. Example at 8000 Hz with a
			// 1280-byte minimum: (640 + 160) / 160 * 160 = 800 samples.
			iBufferSize = (iMinAudioBufSize >> 1) + frameSize;
			iBufferSize /= frameSize;
			iBufferSize *= frameSize;			
			
			// The speaker buffer holds at least 120ms.
			int iLimit = (iSampleFreq * 120) / 1000;
			// Continuing the example, 120 ms at 8000 Hz is 960 samples, so the 800 is raised to
			// 960, and 1920 bytes are later passed to AudioTrack.
			if (iBufferSize < iLimit) {
				iBufferSize = iLimit;
			}
			
			Logger.info(logTag, "<<+++ Speakerbuffersize @" + iSampleFreq + " Hz = " + iBufferSize + " bytes " + (iBufferSize * 1000 / iSampleFreq) + " ms +++>>");
			bResult = true;
		} else {
			if (iMinAudioBufSize == AudioTrack.ERROR_BAD_VALUE) {
				lastError = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
			} else if (iMinAudioBufSize == AudioTrack.ERROR) {
				lastError = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
			} else {
				lastError = "[Player] ERROR: Buffer size too small, size: " + iMinAudioBufSize;
				Logger.warning(logTag, lastError);
			}
			// On failure this keeps the raw query result, which can be a negative error code, only
			// for the statistics record below.
			iBufferSize = iMinAudioBufSize;
			bResult = false;
		}
		
		// The lock is held across focus request, creation, volume setting and play, so a teardown
		// in stop() cannot overlap this sequence.
		CLock.getInstance().myLock();

		if (bResult) {
			// Check AudioFocus
			if (AudioFocusManager.getInstance().requestAudioFocus(_streamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				lastError = "[Player] ERROR: Request AudioFocus [" + _streamType + "] NOT GRANTED!";
				Logger.critical(logTag, "[" + SpeakerThread.class.getName() + ".Speaker()] " + lastError);
				bResult = false;
			}

			// A false running here means stop() ran before the track existed, so creation is
			// skipped and the attempt counts as failed.
			if (bResult && running) {
				try {
					// The buffer size is counted in samples and shifted left to get bytes, because
					// each sample is two bytes.
					audioTrack = new AudioTrack(_streamType, iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 1, AudioTrack.MODE_STREAM);
					if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
						lastError = "[Player] ERROR: Could not initialize the AudioTrack using: " + _streamType +
								", iSampleFreq = " + iSampleFreq + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iMinAudioBufSize + ") , " +
								"Reason: AudioTrack.STATE_UNINITIALIZED [" + audioTrack.getState() + "]";
						bResult = false;
					}
				} catch (IllegalArgumentException e) {
					lastError = "[Player] ERROR: Could not initialize the AudioTrack using: " + _streamType + ", iSampleFreq = " + iSampleFreq + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iMinAudioBufSize + ") , Reason: " + e.toString();
					bResult = false;
				}
			} else {
				lastError = "[Player] ERROR: AudioTrack allready stopped before initialising, due to an error";
				bResult = false;
			}

			if (bResult) {
				Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl21()");
					applyVolumeApi21();
				} else {
					Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl3()");
					applyVolumeLegacy();
				}

				// Records the stream type only after the track has been created successfully.
				AudioFocusManager.getInstance().setActiveStream(_streamType);

				try {
					audioTrack.play();
				} catch (IllegalStateException e) {
					lastError = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();
					bResult = false;
					// Releases the track and drops focus so a failed play leaves nothing allocated
					// before run() tries the next stream type.
					audioTrack.release();
					audioTrack = null;
					AudioFocusManager.getInstance().abandonAudioFocus();
				}

			} else {
				Logger.critical(logTag, "[" + SpeakerThread.class.getName() + ".InitPlayer()] " + lastError);
				if (audioTrack != null) {					
					audioTrack.release();
					audioTrack = null;
				}
				AudioFocusManager.getInstance().abandonAudioFocus();
			}
		}
		CLock.getInstance().myUnlock();
		
        CLock.getInstance().myLock();
        // The statistics record is sent on success and on failure; the Result entry carries
        // lastError when the result is false.
        KeyValueDataMessageBuilder kvBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), _streamType);
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), iSampleFreq);
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), frameSize);
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSize << 1);
        kvBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), bResult ? "[Player] Initialization successful" : lastError);
        kvBuilder.Send();
        kvBuilder.Release();
        CLock.getInstance().myUnlock();
		
		
		return bResult;
	}


	/**
	 * Returns true only for hard track errors; when running is cleared, or a write returns zero or
	 * a short count, it returns false. Each pass writes one frame, sleeps out the rest of 20 ms,
	 * then reads the playback head and refills the queue.
	 */
	private boolean  writeSamples() {		
		int j;
		int iRet;

		// first prefill audio streamer with samples
		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");
		boolean bError = false;
		short   samples[] = new short[frameSize];
		long iStartTime = 0L;
		long iSpeakerPlayOut = 0L;
		// Written and played totals are both counted in samples, so their difference is the amount
		// still queued.
		long iSpeakerPlayedTotal = 0L;  // samples played, accumulated from head position deltas
		int iSpeakerPlayed = 0;  // last seen playback head position

		// warm up code
		System.gc();
		// Reads and discards five frames from Media before any frame is written to the track.
		for (int i = 0; i < 5; i++) {
			if (!running) {
				break;
			}
			CLock.getInstance().myLock();
			Media.getInstance().GetSamplesForPlayer(frameSize, samples);
			CLock.getInstance().myUnlock();
		}

		while (!bError && running) {
			CLock.getInstance().myLock();
			Media.getInstance().GetSamplesForPlayer(frameSize, samples);
			CLock.getInstance().myUnlock();

			if (running) {
				if ((audioTrack != null) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)) {
					// When the track is missing or stopped, the write is replaced by a zero result
					// so the shortfall check ends the loop.
					iRet = audioTrack.write(samples, 0, frameSize);
				} else {
					Logger.info(logTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
					iRet = 0;
				}
				
				if (iRet != frameSize) {

					if (iRet == AudioTrack.ERROR_INVALID_OPERATION) {
						lastError = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
						bError = true;
					} else if (iRet == AudioTrack.ERROR_BAD_VALUE) {
						lastError = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
						bError = true;
					} else if (iRet == AudioTrack.ERROR_DEAD_OBJECT) {
						lastError = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
						bError = true;
					} else {
						// Any other short result, including 0 from a stopped track, ends the loop
						// without setting bError.
						lastError = "[Player] ERROR: No bytes are written?";
					}
					Logger.warning(logTag, "AudioTrack.write -> " + lastError);
					break;
				} else if (iRet > 0) {
					iSpeakerPlayOut += iRet;
				}
			}

			long iCurrentTime = System.currentTimeMillis();

			// sleep until next write buffer
			long iTimeToWait = 20 - (iCurrentTime - iStartTime);
			if (!bError && (iTimeToWait > 0)) {
				try {					
					Thread.sleep(iTimeToWait);
				} catch (InterruptedException e) {}
				// Advances the clock by the planned sleep instead of reading it again.
				iCurrentTime += (iTimeToWait - 0);
			}

			// Defaults to the last seen head position, so if the head is not read the delta below
			// is zero and no refill happens.
			int iPlayedIndex = iSpeakerPlayed;			
			
			// check if the audiotrack still playing or not. If not then stop here.
			if (!bError && running) {
				try {
					iPlayedIndex = audioTrack.getPlaybackHeadPosition();
				} catch (IllegalStateException e) {
					lastError = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
					Logger.warning(logTag, lastError);
					bError = true;
				}
			}
						
			if (!bError) {
				if (iPlayedIndex != iSpeakerPlayed) {
					// Adds only the movement since the last reading to the running played count.
					iSpeakerPlayedTotal += (iPlayedIndex - iSpeakerPlayed);
					// refill up to 5 frames ahead of the playback position
					long iSpeakerPlayOutAhead = (iSpeakerPlayOut - iSpeakerPlayedTotal);
					// Example with 160-sample frames: 320 samples ahead is 2 frames, so 3 more
					// frames are written to bring the queue back to 5.
					if ((iSpeakerPlayOutAhead / frameSize) < 5) {
						// A zero gap means everything written has been played and the track ran
						// dry, which is reported to Media.
						if (running && (iSpeakerPlayOutAhead == 0)) {
							Logger.warning(logTag, "<* Speaker played empty detected *>" + (iSpeakerPlayOutAhead / ((float) frameSize)) + " frames ahead PlayPos =" + iPlayedIndex);
							CLock.getInstance().myLock();
							Media.getInstance().SpeakerBufferPlayedEmptyDetected();					
							CLock.getInstance().myUnlock();
						}

						int iEmptyCount = 5 - (int) (iSpeakerPlayOutAhead / frameSize);	
						for (j = 0; j < iEmptyCount; j++) {
							if (!running) {
								break;
							}
							CLock.getInstance().myLock();
							Media.getInstance().GetSamplesForPlayer(frameSize, samples);
							CLock.getInstance().myUnlock();

							if (!running) {
								break;
							}
							if ((audioTrack != null) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)) {
								iRet = audioTrack.write(samples, 0, frameSize);
							} else {
								Logger.info(logTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
								iRet = 0;
							}
							
							if (iRet != frameSize) {

								if (iRet == AudioTrack.ERROR_INVALID_OPERATION) {
									lastError = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
									bError = true;
								} else if (iRet == AudioTrack.ERROR_BAD_VALUE) {
									lastError = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
									bError = true;
								} else if (iRet == AudioTrack.ERROR_DEAD_OBJECT) {
									lastError = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
									bError = true;
								} else {
									lastError = "[Player] ERROR: No bytes are written?";
								}
								Logger.warning(logTag, "AudioTrack.write -> " + lastError);
								break;
							} else if (iRet > 0) {
								iSpeakerPlayOut += iRet;
							}
						}
					}

					// more than 7 frames ahead: wait another frame time
					if (!bError && (iSpeakerPlayOutAhead > (7 * frameSize)) && running) {
						long iSyncTime = System.currentTimeMillis();
						iTimeToWait = 20 - (iSyncTime - iCurrentTime);
						if (iTimeToWait > 0) {
							try {
								Thread.sleep(iTimeToWait);
							} catch (InterruptedException e) {}
							iSyncTime += (iTimeToWait - 0);
						}
						iCurrentTime = iSyncTime;
					}
					// Updated only when the head moved, so the next delta is measured from this
					// reading.
					iSpeakerPlayed = iPlayedIndex;
				} 
			}

			// Sets the reference point for the next pass's 20 ms wait.
			iStartTime = iCurrentTime;
		}

		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> not running anymore, stopped.");

		return bError;
	}

	
	private void applyVolumeApi21() {
		String strVol = Float.toString(1.0f);
		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl21() -> call setVolume() to: " + strVol);
		// Starts at a value that is neither success nor the error code, so a missing track logs
		// nothing.
		int rc = -1;  //not 0, not -3
		if (audioTrack != null) {
			rc = audioTrack.setVolume(1.0f);
		}
		if (rc == AudioTrack.ERROR_INVALID_OPERATION) {
			Logger.error(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
		}
	}

	
	private void applyVolumeLegacy() {
		String strVol = Float.toString(1.0f);
		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + strVol);
		int rc = -1;  //not 0, not -3
		if (audioTrack != null) {
			rc = audioTrack.setStereoVolume(1.0f, 1.0f);
		}
		if (rc == AudioTrack.ERROR_INVALID_OPERATION) {
			Logger.error(logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
		}
	}

	
	/**
	 * Stop and cleanup audio player output
	 */
	public void stop() {

		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) (" + audioTrack + ")");
		// Set before any other step so a run() that has not started yet will see it.
		stopRequested = true;
		// stop outside from current thread, cleanup and event generation will be done in thread.
		if (audioTrack != null) {
			// When a track exists, teardown runs on a separate thread, so the caller is not
			// blocked while waiting for playback to halt.
			new Thread(new Runnable() {
				@Override
				public void run() {
                    // Clearing running first makes the write loop leave, and its own
                    // playback-state check sees the stopped track.
                    running = false;

                    CLock.getInstance().myLock();

					try {
					    if (audioTrack != null) {
        						Logger.info(logTag, "[" + this.getClass().getName() + "] > Stop() - Flushing");
        						if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
        							audioTrack.pause();
        							audioTrack.flush();
        							audioTrack.stop();
        							Logger.info(logTag, "[" + this.getClass().getName() + "] > Stop() - Waiting");
        							// Polls every 5 ms until the track leaves the playing state
        							// before releasing it.
        							while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        								SystemClock.sleep(5);
        							}
        						}
        						Logger.info(logTag, "[" + this.getClass().getName() + "] > Stop() - Releasing");
        						audioTrack.release();
        						audioTrack = null;
        						Logger.info(logTag, "[" + this.getClass().getName() + "] > Stop() - Stopped");
					    }
            		} catch (Throwable e) {
            			Logger.critical(logTag, "[" + this.getClass().getName() + "] > Exception while stopping player: " + e.toString());
            			CrashLogger.report(this.getClass().getName() + ".run() > Exception while stopping player: " + e.toString());
            			// Releases the track even if an earlier step threw, so it does not stay
            			// allocated.
            			if (audioTrack != null) {
            				audioTrack.release();
            				audioTrack = null;
            			}
            		}

					CLock.getInstance().myUnlock();
				}
			}).start();
		} else {
            // Clearing running under the lock ends a loop; a track created meanwhile is torn down below.
            CLock.getInstance().myLock();
            running = false;
            boolean bCreated = (audioTrack != null);
            CLock.getInstance().myUnlock();

			Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + audioTrack);
			// If initPlayer created a track while the lock was being taken, calling stop() again
			// takes the first branch and tears it down.
			if (bCreated) {
				stop();
			}
		}
	}

	
	/**
	 * Speaker thread body, no exception may leave it.
	 */
	@Override
	public void run() {
		// Stays true when both stream types fail to initialize, so the listener is told about the
		// failure.
		boolean bError = true;	

		logTag = "media_player [" + Thread.currentThread().getId() + "] ";
		
		// Picks up a stop() that came before the thread started and resets the flag for any later
		// run.
		running = !stopRequested;
		stopRequested = false;
		lastError = "";
		Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > run() - Start the Speaker thread");
		
		try {			
			// The music stream is tried only if the voice-call stream fails to initialize.
			if (initPlayer(AudioManager.STREAM_VOICE_CALL)) {
				bError = writeSamples();				
			} else if (initPlayer(AudioManager.STREAM_MUSIC)) {
				bError = writeSamples();				
			} else {
                running = false;
			}
		} catch (Throwable e) {
			Logger.error(logTag, "[" + SpeakerThread.class.getName() + "] > run() Exception occured in Speaker thread: " + e.toString());
			// Keeps a more specific message if one was already recorded; otherwise uses the
			// exception message.
			if (lastError.isEmpty()) {
				lastError = e.getMessage();
			}
            running = false;
		}

		if (bError) {
			Logger.error(logTag, "[" + SpeakerThread.class.getName() + "] > run() Error occured, cleanup AudioTrack, error: " + lastError);
			// After an error the track is released here; after a normal stop, the thread started
			// by stop() releases it.
			if (audioTrack != null) {				
				audioTrack.release();
				audioTrack = null;
			}
		}

		// The listener is called while holding the lock, so it does not run while another holder
		// is in its critical section.
		CLock.getInstance().myLock();

		if (listener != null) {				
			Logger.info(logTag, "[" + SpeakerThread.class.getName() + "] > run(), SpeakerThread is STOPPED!!");
			listener.onSpeakerStopped(bError, lastError);			
		} else {
			Logger.error(logTag, "[" + SpeakerThread.class.getName() + "] > run(), No interface speaker stopped!!");
		}

		CLock.getInstance().myUnlock();
	}	
}
