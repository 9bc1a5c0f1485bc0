/*
 * Holds a chat message's envelope as public mutable fields, with a one-line text form.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * The envelope of one chat message.
 */
public class MessageInfo
{
  public long i64UniqueReference;
  public String sOtherParty;
  public boolean bIncoming;
  public int iStatus;
  public UtcDate timestamp;

  public String ToString()
  {
    // This is a separate ToString method, so implicit string conversion of the object still uses
    // Object.toString. An unset timestamp prints as null here.
    return "ref=" + i64UniqueReference + " otherParty=" + sOtherParty + " incoming=" + bIncoming
      + " status=" + iStatus + " timestamp=" + timestamp;
  }
}
