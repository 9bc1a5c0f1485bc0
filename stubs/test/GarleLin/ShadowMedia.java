// Stands in for libGarleLin's audio functions behind GarleLin.Media.Media (the maker's native build
// is not to be had): it takes the microphone frames while a call's audio runs and gives silence
// to play.
package GarleLin;

import GarleLin.Media.Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.Arrays;

@DoNotInstrument
@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia
{
  /** 0 while the engine's audio runs; 1002 (wrong state) tells the recorder to stop. */
  @Implementation
  protected int MicrophoneData(short[] arrSamples, int iSampleCount)
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (!st.audioActive)
    {
      return EngineStandIn.WRONG_STATE;
    }
    st.microphoneSamples += iSampleCount;
    return 0;
  }

  @Implementation
  protected void GetSamplesForPlayer(int iSampleCount, short[] arrSamples)
  {
    EngineStandIn.s().speakerSamples += iSampleCount;
    Arrays.fill(arrSamples, 0, Math.min(iSampleCount, arrSamples.length), (short) 0);
  }

  @Implementation
  protected void SpeakerBufferPlayedEmptyDetected()
  {
  }

  @Implementation
  protected void MuteMicrophone(boolean bMute)
  {
    EngineStandIn.s().microphoneMuted = bMute;
  }

  /** The engine's codecs: the common RTP ones (payload type, bit rate, frame ms, sample rate). */
  @Implementation
  protected ArrayList<Media.TCodec> GetSupportedCodecs()
  {
    ArrayList<Media.TCodec> codecs = new ArrayList<Media.TCodec>();
    codecs.add(new Media.TCodec(0, 64000, 20, 8000, "G.711 u-law"));
    codecs.add(new Media.TCodec(8, 64000, 20, 8000, "G.711 A-law"));
    codecs.add(new Media.TCodec(9, 64000, 20, 16000, "G.722"));
    codecs.add(new Media.TCodec(3, 13200, 20, 8000, "GSM"));
    return codecs;
  }
}
