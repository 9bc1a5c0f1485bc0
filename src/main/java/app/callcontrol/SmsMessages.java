/*
 * Reads every stored message through control.getSmsStorage().loadMessages() on each call, groups
 * them by SmsDetails.addressOf so differently formatted forms of one number share a conversation,
 * and sorts the groups by their newest message. Because loading returns messages oldest first and
 * they are appended in that order, each conversation's list stays oldest first and its last
 * element is its newest. All three public fetches run synchronously and report isMore as false.
 */
package app.callcontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import app.callcontrol.SmsDetails.LastMessage;
import data.contacts.ContactItem;
import shared.MobileVoip.PhoneNumber;

/**
 * The SMS history grouped into conversations, one per number, newest conversation first. Each
 * fetch reads the history anew and hands the result to the callback as well as returning it.
 */
public class SmsMessages {

    public interface SmsThreadsCallback {
        void onResolved(Object forObject, boolean isMore, ArrayList<Conversation2> conversations);
    }

    /** The messages exchanged with one number, oldest first, and the contact's name. */
    public static class Conversation2 {
        private final String address;
        private final String contactName;
        /**
         * Filled only by loadConversations, which creates a conversation together with its first
         * message, so every conversation it builds has at least one message.
         */
        private final ArrayList<LastMessage> messages = new ArrayList<LastMessage>();

        Conversation2(String address, String contactName) {
            this.address = address;
            this.contactName = contactName;
        }

        public ArrayList<LastMessage> getMessages() {
            return messages;
        }

        /** The newest message. */
        public LastMessage getSmsDetails() {
            // Last element because messages are kept oldest first; an empty list would throw
            // IndexOutOfBoundsException.
            return messages.get(messages.size() - 1);
        }

        public String getContactName() {
            return contactName;
        }

        public boolean containsAddress(PhoneNumber phone) {
            // Both sides go through addressOf, so a number matches regardless of spaces or dashes
            // in either form.
            return address.equals(SmsDetails.addressOf(phone));
        }
    }

    private final PhoneDataControl control;

    public SmsMessages(PhoneDataControl control) {
        this.control = control;
    }

    public ArrayList<Conversation2> fetchConversationsAll(Object forObject, SmsThreadsCallback callback) {
        ArrayList<Conversation2> conversations = loadConversations(null);
        callback.onResolved(forObject, false, conversations);
        return conversations;
    }

    /** Only the conversations with the given numbers. */
    public ArrayList<Conversation2> fetchConversations(Object forObject, SmsThreadsCallback callback, ArrayList<PhoneNumber> numbers) {
        // A null list returns all conversations, like fetchConversationsAll; an empty list returns
        // none, since every address is then filtered out.
        ArrayList<Conversation2> conversations = loadConversations(numbers);
        callback.onResolved(forObject, false, conversations);
        return conversations;
    }

    public void refreshHistory(Object forObject, SmsThreadsCallback callback) {
        // Same work as fetchConversationsAll, but the result goes only to the callback.
        callback.onResolved(forObject, false, loadConversations(null));
    }

    private ArrayList<Conversation2> loadConversations(ArrayList<PhoneNumber> numbers) {
        ArrayList<String> wanted = null;
        if (numbers != null) {
            wanted = new ArrayList<String>();
            for (PhoneNumber number : numbers) {
                wanted.add(SmsDetails.addressOf(number));
            }
        }

        LinkedHashMap<String, Conversation2> byAddress = new LinkedHashMap<String, Conversation2>();
        for (LastMessage sms : control.getSmsStorage().loadMessages()) {
            String address = SmsDetails.addressOf(sms.phone);
            if (wanted != null && !wanted.contains(address)) {
                continue;
            }
            Conversation2 conversation = byAddress.get(address);
            if (conversation == null) {
                // Looked up once per conversation, with the raw number of its oldest message;
                // without a contact that raw number becomes the name.
                ContactItem contact = control.getContactByPhoneNumber(sms.phone.getNumber());
                String name = (contact != null) ? contact.getDisplayName() : sms.phone.getNumber();
                conversation = new Conversation2(address, name);
                byAddress.put(address, conversation);
            }
            conversation.messages.add(sms);
        }

        ArrayList<Conversation2> conversations = new ArrayList<Conversation2>(byAddress.values());
        Collections.sort(conversations, new Comparator<Conversation2>() {
            @Override
            public int compare(Conversation2 a, Conversation2 b) {
                // Descending by newest message date: a conversation last active at 10:00 sorts
                // before one last active at 9:00; Collections.sort is stable, so equal dates keep
                // first-seen order.
                return b.getSmsDetails().date.compareTo(a.getSmsDetails().date);
            }
        });
        return conversations;
    }
}
