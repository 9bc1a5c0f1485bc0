package GarleLin.ErrorServerInfo;

/**
 * Error texts: the engine gives the header or text the service sent with the last error, or the
 * app's own text, given as the argument, when the service sent none.
 */
public class ErrorServerInfo
{
  private static ErrorServerInfo instance = null;

  private ErrorServerInfo()
  {
  }

  public static ErrorServerInfo getInstance()
  {
    if (instance == null)
    {
      instance = new ErrorServerInfo();
    }

    return instance;
  }

  /**
   * Pass the text to show when the service sent none; in that case the argument comes back.
   */
  native public String GetHeader(String sDefaultHeader);
  native public String GetMediumText(String sDefaultText);
}
