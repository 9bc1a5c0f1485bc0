/*
 * Callbacks through which the engine reports chat results. Request results are keyed by a user
 * reference: conversation list, deletions, unread count and fetched messages. Delivery and read
 * events are keyed by a 64-bit unique reference instead.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat messages and the results of chat requests.
 */
public interface IChat
{
  void IChatAllConversations(int iUserReference, Conversation[] arrConversation);

  void IChatDeleteConverationResult(int iUserReference, boolean bResult);

  void IChatDeleteMessageResult(int iUserReference, boolean bResult);

  void IChatGetUnreadMessageCountResult(int iUserReference, boolean bResult, int iCount);

  void IChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedfirst);

  void IChatMessageDelivered(long i64UniqueReference, UtcDate timestamp);

  void IChatMessageDelivering(long i64UniqueReference, UtcDate timestamp);

  void IChatMessageDeliveryFailed(long i64UniqueReference, int iError, String sError);

  /**
   * One read event can cover several messages, and all of them share the single timestamp passed.
   */
  void IChatMessageRead(long[] arrUniqueReference, UtcDate timestamp);

  /**
   * Envelopes and bodies arrive as two separate arrays rather than as combined objects.
   */
  void IChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessageData);
}
