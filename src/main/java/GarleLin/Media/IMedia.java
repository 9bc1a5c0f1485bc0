package GarleLin.Media;

/**
 * Audio device requests of the engine.
 */
public interface IMedia
{
  void IMediaAudioMethodSwitched(int iAudioMethod);

  /**
   * Samples exchanged with Media are 16-bit shorts; rate and channel count come from this request.
   */
  void IMediaStartMicrophoneAndSpeaker(int iSampleRate, int iChannels, boolean bFlag);

  void IMediaStopMicrophoneAndSpeaker();

  void IMediaStreamPlayoutQuality(int iQuality);
}
