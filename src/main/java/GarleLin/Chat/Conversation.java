package GarleLin.Chat;

/**
 * One chat conversation: the other party and the number of unread messages from it.
 */
public class Conversation
{
  public String sOtherParty;
  public int iUnreadCount;

  /**
   * Named with a capital T, so it does not override Object.toString and string concatenation never
   * calls it.
   */
  public String ToString()
  {
    return "otherParty=" + sOtherParty + " unread=" + iUnreadCount;
  }
}
