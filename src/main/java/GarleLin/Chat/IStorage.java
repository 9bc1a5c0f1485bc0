/*
 * Requests the engine makes of the app's message store. Each is tagged with a system reference and
 * scoped to a user name. Every method returns void, so no result comes back through these calls
 * themselves.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Storage requests for chat messages, kept on the device for the engine.
 */
public interface IStorage
{
  /**
   * Takes only the system reference, with no user name.
   */
  void IStorageCancel(int iSystemReference);

  void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty);

  void IStorageDeleteMessage(int iSystemReference, String sUserName, long lMessageReference);

  void IStorageGetAllConversations(int iSystemReference, String sUserName);

  void IStorageGetMessage(int iSystemReference, String sUserName, long lMessageReference);

  void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty);

  void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName);

  void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData);

  /**
   * One call applies one status, timestamp and error to every reference in the array.
   */
  void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrMessageReference, int iStatus,
    UtcDate timestamp, int iError, String sError);
}
