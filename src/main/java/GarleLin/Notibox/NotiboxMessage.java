/*
 * Value holder for one notibox message, filled through its constructor. Its fields stay public and
 * mutable afterwards.
 */
package GarleLin.Notibox;

/**
 * One notibox message. The content is the message's JSON text; the outbox status holds the id of
 * an IUserAccount.OutboxStatus.
 */
public class NotiboxMessage
{
  public long m_MessageStatusCreatedTimestamp;
  /**
   * The field is spelled m_MessageSatusID; the constructor fills it from iMessageStatusId.
   */
  public int m_MessageSatusID;
  public String m_MessageContent;
  public long m_ReceivedTimestamp;
  public int m_OutboxStatus;
  public String m_UserName;
  /**
   * Not set by the constructor, so it starts false; toString does not show it.
   */
  public boolean m_bSelected;

  public NotiboxMessage(long lMessageStatusCreatedTimestamp, int iMessageStatusId, String sMessageContent,
    long lReceivedTimestamp, int iOutboxStatus, String sUserName)
  {
    m_MessageStatusCreatedTimestamp = lMessageStatusCreatedTimestamp;
    m_MessageSatusID = iMessageStatusId;
    m_MessageContent = sMessageContent;
    m_ReceivedTimestamp = lReceivedTimestamp;
    m_OutboxStatus = iOutboxStatus;
    m_UserName = sUserName;
  }

  @Override
  public String toString()
  {
    // Leaves out the content, the received timestamp and the selection. For example, it gives
    // NotiboxMessage{id=3, created=1000, status=2, user=null}.
    return "NotiboxMessage{id=" + m_MessageSatusID + ", created=" + m_MessageStatusCreatedTimestamp
      + ", status=" + m_OutboxStatus + ", user=" + m_UserName + "}";
  }
}
