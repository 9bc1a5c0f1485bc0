package GarleLin.Notibox;

/**
 * Receives the notibox (push inbox) messages the engine fetched.
 */
public interface INotiboxMessage
{
  /**
   * Read no more entries of the array than the count gives.
   */
  void INotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessage);
}
