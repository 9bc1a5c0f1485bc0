/*
 * Drives the SMS compose screen as a user would, with public helpers that other tests reuse.
 * openNewMessage logs on and opens a blank message, type enters text key by key, and
 * sendWithoutCallerId gets past the caller-id warning. Results are checked at both ends: what
 * EngineStandIn recorded as sent (through sentTo) and what the history list shows (through
 * statusIcons and AppRun.texts). The tests cover sending to several recipients, the part counter,
 * contact suggestions, refused sends, history row actions and a draft kept while a caller id is
 * picked.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import app.callcontrol.CallEventListener;
import host.DeviceContactsProvider;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.SmartVoip.R;

/** Writing and sending an SMS on the compose screen, as a new user does it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageFragmentTest
{
    /** The app started, the user logged on (a new account, no caller id yet), a new message opened. */
    public static MainActivity openNewMessage()
    {
        // AppRun.startMain marks the user as returning first, so the main screen opens without the
        // first-run screens.
        MainActivity main = AppRun.startMain();
        // ann starts with a balance of 5, the base for the balance check after sending.
        AppRun.logOn("ann", "secret", 5f);
        main.findViewById(R.id.nav_messages).performClick();
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        return main;
    }

    /** Types the text one key at a time into the field. */
    public static void type(MainActivity main, int fieldId, String text)
    {
        TextView field = main.findViewById(fieldId);
        field.requestFocus();
        for (char c : text.toCharArray())
        {
            // Each character is appended and the looper idled on its own, so watchers run once per
            // key; in the recipient field a comma closes the current entry into a token.
            field.append(String.valueOf(c));
            AppRun.idle();
        }
    }

    /** Taps send; the first time, the app warns that no caller id is chosen: "Later", then "Ok". */
    public static void sendWithoutCallerId(MainActivity main)
    {
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        // The first dialog is answered Later and the one that follows it Ok; each press also idles
        // the looper.
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static List<String> sentTo()
    {
        List<String> to = new ArrayList<>();
        // Each sent SMS becomes "to: text", in the order the engine recorded them.
        for (EngineStandIn.SentSms sms : EngineStandIn.getSentSms()) to.add(sms.to + ": " + sms.text);
        return to;
    }

    /** The status icons of the history rows: the drawable each shows, or -1 while still pending. */
    private static List<Integer> statusIcons(MainActivity main)
    {
        ListView history = main.findViewById(R.id.layout_history_sms_listview_sms);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++)
        {
            ImageView status = history.getChildAt(i).findViewById(R.id.history_details_sms_row_imageview_status);
            // An icon with a running animation is still pending and counts as -1; otherwise the
            // resource id its drawable was created from is recorded. Only the rows currently laid
            // out as children of the list are read.
            icons.add(status.getAnimation() != null ? -1 : shadowOf(status.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    @Test
    public void newUserSendsAnSmsToTwoRecipientsAndSeesItsResult()
    {
        MainActivity main = openNewMessage();
        // The trailing comma completes the second number as a token, just as the first comma does
        // for the first number.
        type(main, R.id.layout_history_sms_edittext_recipient, "+31201234567,+31207654321,");
        type(main, R.id.layout_history_sms_edittext_text, "See you at eight");
        sendWithoutCallerId(main);

        // One SMS is sent per recipient, in the order the numbers were typed.
        assertEquals(List.of("+31201234567: See you at eight", "+31207654321: See you at eight"), sentTo());
        List<String> shown = AppRun.texts(main);
        // Each recipient's copy shows as its own history row, so the text appears twice.
        assertEquals(2, Collections.frequency(shown, "See you at eight"));
        assertEquals(List.of(R.drawable.ic_sms_success_color_24dp, R.drawable.ic_sms_success_color_24dp), statusIcons(main));
        // Sending the two messages lowers the balance of 5 to the 4.86 shown.
        assertTrue(shown.contains("€ 4.86"));
        // The text field is cleared after sending, so the counter reads 0 characters in 1 part.
        assertEquals("0/1", ((TextView) main.findViewById(R.id.layout_history_sms_textview_counter)).getText().toString());
    }

    @Test
    public void counterShowsTheCharactersOfThePartBeingTypedAndTheParts()
    {
        MainActivity main = openNewMessage();
        TextView input = main.findViewById(R.id.layout_history_sms_edittext_text);
        TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);

        input.setText("a".repeat(160));
        // The counter shows characters over parts, and 160 characters of plain Latin text fit in
        // one part.
        assertEquals("160/1", counter.getText().toString());
        input.append("b");
        // One more character makes two parts, and the counter then shows only the second part's
        // characters. Showing 8 of 161 means the first part holds 153 (161 − 153 = 8), as in
        // concatenated 7-bit SMS.
        assertEquals("8/2", counter.getText().toString());
        input.setText("Привет");
        // Cyrillic text is counted per character too: its 6 letters fit in one part.
        assertEquals("6/1", counter.getText().toString());
        input.setText("Ж".repeat(71));
        // 71 Cyrillic letters need two parts with 4 in the second, so the first part holds 67 (71
        // − 67 = 4), as in concatenated UCS-2 SMS.
        assertEquals("4/2", counter.getText().toString());
    }

    @Test
    public void suggestionsComeFromTheContactsByNameOrDigits()
    {
        // The contacts provider is registered and filled before the app starts, so the compose
        // screen can find these two contacts.
        DeviceContactsProvider contacts = DeviceContactsProvider.register();
        contacts.addContact("Bert Jansen", false, "+31 6 1111 2222");
        contacts.addContact("Anna Berg", false, "+31 6 3333 4444");
        MainActivity main = openNewMessage();
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);

        type(main, R.id.layout_history_sms_edittext_recipient, "jans");
        // Suggestions load off the main thread, so the test waits until the adapter holds exactly
        // one match for the name fragment "jans".
        assertTrue(AppRun.idleUntil(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1));
        // The comma turns the suggestion into a token, and the digits 3333 then match Anna Berg by
        // her number.
        type(main, R.id.layout_history_sms_edittext_recipient, ",3333");
        assertTrue(AppRun.idleUntil(() -> to.getAdapter().getCount() == 1
                && ((CallEventListener.Recipient) to.getAdapter().getItem(0)).name.equals("Anna Berg")));
        type(main, R.id.layout_history_sms_edittext_recipient, ",");
        List<String> tokens = new ArrayList<>();
        for (CallEventListener.Recipient r : to.getObjects()) tokens.add(r.name + " " + r.number);
        // The typed fragments were replaced by the chosen contacts, each keeping its number as
        // stored, spaces included.
        assertEquals(List.of("Bert Jansen +31 6 1111 2222", "Anna Berg +31 6 3333 4444"), tokens);

        type(main, R.id.layout_history_sms_edittext_text, "Hi");
        sendWithoutCallerId(main);
        // The SMS go to the stored numbers exactly as written, spaces and all.
        assertEquals(List.of("+31 6 1111 2222: Hi", "+31 6 3333 4444: Hi"), sentTo());
    }

    @Test
    public void sendingIsRefusedWithoutLogonRecipientOrTextAndAWrongNumberFails()
    {
        MainActivity main = AppRun.startMain();
        main.findViewById(R.id.nav_messages).performClick();
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        View send = main.findViewById(R.id.layout_history_sms_button_send);
        TextView input = main.findViewById(R.id.layout_history_sms_edittext_text);
        type(main, R.id.layout_history_sms_edittext_text, "Hi");
        send.performClick();
        AppRun.idle();
        // Without a logon, send shows a dialog instead of sending; the dialog texts are put into
        // the failure message.
        assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Not logged in"));
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        AppRun.logOn("ann", "secret", 5f);
        send.performClick();
        AppRun.idle();
        // After logon, a text with no recipient gives a toast and nothing is sent.
        assertEquals(List.of("Please choose a recipient."), AppRun.toastTexts());
        // The text is cleared and "12" becomes a recipient token, so the next refusal is for the
        // missing text.
        input.setText("");
        type(main, R.id.layout_history_sms_edittext_recipient, "12,");
        send.performClick();
        AppRun.idle();
        assertEquals(List.of("Please type a message."), AppRun.toastTexts());
        // Neither refused attempt reached the engine.
        assertTrue(EngineStandIn.getSentSms().isEmpty());

        type(main, R.id.layout_history_sms_edittext_text, "Hi");
        sendWithoutCallerId(main);
        assertEquals(List.of("12: Hi"), sentTo());
        // The number 12 does reach the engine, but the send fails: the row gets the error icon and
        // an error dialog is left showing.
        assertEquals(List.of(R.drawable.ic_sms_error_color_24dp), statusIcons(main));
        assertEquals(List.of("Error", "Something went wrong. Please try again.", "Close"), AppRun.dialogTexts());
    }

    @Test
    public void aMessageInTheHistoryIsCopiedRemovedOrSentAgain()
    {
        MainActivity main = openNewMessage();
        type(main, R.id.layout_history_sms_edittext_recipient, "+31201234567,");
        type(main, R.id.layout_history_sms_edittext_text, "First");
        sendWithoutCallerId(main);
        ListView history = main.findViewById(R.id.layout_history_sms_listview_sms);

        // Long-pressing the newest row opens its context menu, and Copy text puts the message on
        // the clipboard.
        AppRun.longPressAndChoose(history.getChildAt(0), "Copy text");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("First", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppRun.longPressAndChoose(history.getChildAt(0), "Send again");
        // Send again sends the same text to the same number once more and adds a second history
        // row.
        assertEquals(List.of("+31201234567: First", "+31201234567: First"), sentTo());
        assertEquals(2, history.getCount());

        AppRun.longPressAndChoose(history.getChildAt(0), "Remove message");
        // Remove message takes one row out of the history.
        assertEquals(1, history.getCount());
    }

    @Test
    public void theDraftIsKeptWhileTheUserPicksACallerId()
    {
        MainActivity main = openNewMessage();
        type(main, R.id.layout_history_sms_edittext_recipient, "+31201234567,");
        type(main, R.id.layout_history_sms_edittext_text, "Call me back");
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        // This time the warning's positive button is pressed, and it opens the Caller ID screen
        // instead of sending.
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.texts(main).contains("Caller ID"));
        main.onBackPressed();
        AppRun.idle();

        // Going back returns to the compose screen with the draft text and the recipient token
        // still in place.
        assertTrue(AppRun.texts(main).contains("Call me back"));
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        assertEquals("+31201234567", to.getObjects().get(0).number);
        // The warning does not come back, so a single tap sends the kept draft.
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        assertEquals(List.of("+31201234567: Call me back"), sentTo());
    }
}
