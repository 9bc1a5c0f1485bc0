package GarleLin.Chat;

/**
 * The body of one chat message.
 */
public class MessageData
{
  public String sText;

  /**
   * Named with a capital T, so Object.toString is not overridden and concatenation does not use
   * it.
   */
  public String ToString()
  {
    return "text=" + sText;
  }
}
