package GarleLin.Media;

import java.util.ArrayList;

/**
 * The engine's audio functions: microphone samples go in, speaker samples come out.
 */
public class Media
{
  private static Media instance = null;

  private Media()
  {
  }

  public static Media getInstance()
  {
    if (instance == null)
    {
      instance = new Media();
    }

    return instance;
  }

  /**
   * Hands over one frame of microphone samples. Returns 0, or an error code: 1999 (unknown error)
   * and 1002 (wrong state) mean no more data is wanted.
   */
  native public int MicrophoneData(short[] arrSamples, int iSampleCount);
  /**
   * Fills arrSamples with the next iSampleCount samples to play.
   */
  native public void GetSamplesForPlayer(int iSampleCount, short[] arrSamples);
  native public void SpeakerBufferPlayedEmptyDetected();
  native public void MuteMicrophone(boolean bMute);
  /**
   * Its TCodec values have the type CallControl.SetEnforcedCodec takes.
   */
  native public ArrayList<TCodec> GetSupportedCodecs();

  /**
   * One codec setting of the engine.
   */
  public static class TCodec
  {
    /**
     * Immutable: every field is final and set once in the constructor.
     */
    private final int iCodec;
    private final int iDataRate;
    private final int iFrameTime;
    private final int iSampleRate;
    private final String sDescription;

    public TCodec(int iCodec, int iDataRate, int iFrameTime, int iSampleRate, String sDescription)
    {
      this.iCodec = iCodec;
      this.iDataRate = iDataRate;
      this.iFrameTime = iFrameTime;
      this.iSampleRate = iSampleRate;
      this.sDescription = sDescription;
    }

    public int getCodec()
    {
      return iCodec;
    }

    public int getDataRate()
    {
      return iDataRate;
    }

    public int getFrameTime()
    {
      return iFrameTime;
    }

    public int getSampleRate()
    {
      return iSampleRate;
    }

    public String getDescription()
    {
      return sDescription;
    }

    /**
     * Gives just the description, so anything that prints a TCodec, such as a list adapter, shows
     * that text.
     */
    @Override
    public String toString()
    {
      return sDescription;
    }
  }
}
