/*
 * Opens the Customer Service form from the More sheet and checks what reaches EngineStandIn, the
 * toasts that appear and the analytics hits. open, type and submit wrap the common steps. submit
 * idles the looper, so the engine call and its toast have finished before a test asserts.
 * EngineStandIn.getFeedback records each sent form as the name, the e-mail in angle brackets, the
 * issue type and the text, and the tests show it empty whenever the form is refused. analyticsHits
 * is package-visible and rebuilds the hits from the GAv4 log tag.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** Customer Service (More > Customer Service): the feedback form, its checks and the engine's answer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest
{
    private MainActivity main;

    @Test
    public void newUsersFeedbackGoesToTheEngineWithItsIssueType()
    {
        open();
        type(R.id.Input_Username, "ann");
        type(R.id.Input_Email, "ann@mail.example");
        type(R.id.Input_Feedback, "Calls drop after a minute");
        // Typing the 25-character text leaves the counter at 225.
        assertEquals("225", ((TextView) main.findViewById(R.id.Feedback_counter)).getText().toString());
        ((Spinner) main.findViewById(R.id.issue_spinner)).setSelection(1);
        // Spinner position 1 is sent as issueTypeCallQuality. When the spinner is left untouched,
        // the other tests show issueTypeNotListed.
        submit();

        assertEquals(Arrays.asList("ann <ann@mail.example> issueTypeCallQuality: Calls drop after a minute"),
                EngineStandIn.getFeedback());
        assertEquals(Arrays.asList(main.getString(R.string.FeedbackActivity_ThankYou)), AppRun.toastTexts());
        assertNull("the form closed", AppRun.shown(main, R.id.main_pane));
    }

    @Test
    public void missingNameOrTextIsRefusedAndCloseSendsNothing()
    {
        open();
        // An empty form is refused, and focus goes to the first missing field, the name.
        submit();
        assertEquals(Arrays.asList(main.getString(R.string.FeedbackActivity_MissingFields)), AppRun.toastTexts());
        assertTrue(main.findViewById(R.id.Input_Username).hasFocus());

        type(R.id.Input_Username, "ann");
        type(R.id.Input_Email, "ann@mail.example");
        // With name and e-mail filled in, only the text is missing, so focus moves to the feedback
        // field.
        submit();
        assertEquals(Arrays.asList(main.getString(R.string.FeedbackActivity_MissingFields)), AppRun.toastTexts());
        assertTrue(main.findViewById(R.id.Input_Feedback).hasFocus());

        // Closing the refused form sends nothing and empties main_pane.
        main.findViewById(R.id.close_subview).performClick();
        AppRun.idle();
        assertNull(AppRun.shown(main, R.id.main_pane));
        assertTrue(EngineStandIn.getFeedback().isEmpty());
    }

    @Test
    public void engineErrorOffersRetryWithTheFormAsItIsNow()
    {
        main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        SettingsSheetTest.tap(main, "Customer Service");
        EditText name = main.findViewById(R.id.Input_Username);
        // For a logged-on user, the name comes from the account.
        assertEquals("ann", name.getText().toString());
        assertFalse("a logged-on user's name is fixed", name.isEnabled());

        // Whitespace-only text records no feedback and brings up the progress-error dialog.
        type(R.id.Input_Feedback, "   ");
        submit();
        assertTrue(EngineStandIn.getFeedback().isEmpty());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.FeedbackActivity_ProgressError)));

        // The text changes while the error dialog is still open. Retry then sends the form as it
        // is now, so this new text is what gets recorded.
        type(R.id.Input_Feedback, "No ringing tone");
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The logged-on user typed no e-mail, hence the empty angle brackets, and never touched
        // the spinner, hence issueTypeNotListed.
        assertEquals(Arrays.asList("ann <> issueTypeNotListed: No ringing tone"), EngineStandIn.getFeedback());
        assertEquals(Arrays.asList(main.getString(R.string.FeedbackActivity_ThankYou)), AppRun.toastTexts());
    }

    @Test
    public void theScreenAndTheSubmitReachAnalytics()
    {
        open();
        type(R.id.Input_Username, "ann");
        type(R.id.Input_Feedback, "Calls drop");
        // No spinner choice is made, so the event actions name issueTypeNotListed.
        submit();

        List<String> hits = analyticsHits();
        // Hits are compared as map text with their keys in alphabetical order: one screen view, a
        // Feedback event with value 1, and a Customer_Service event without a value.
        assertTrue(hits.toString(), hits.contains("{screen=app.callerid.FeedbackFragment, type=screenview}"));
        assertTrue(hits.toString(), hits.contains("{action=SendFeedback [ issueTypeNotListed ], category=Feedback, label=TotalClicks, "
                + "screen=app.callerid.FeedbackFragment, type=event, value=1}"));
        assertTrue(hits.toString(), hits.contains("{action=SendFeedback [ issueTypeNotListed ], category=Customer_Service, "
                + "screen=app.callerid.FeedbackFragment, type=event}"));
    }

    private void open()
    {
        main = AppRun.startMain();
        SettingsSheetTest.tap(main, "Customer Service");
    }

    /**
     * setText notifies text watchers at once, so the counter is current without idling.
     */
    private void type(int field, String text)
    {
        ((EditText) main.findViewById(field)).setText(text);
    }

    private void submit()
    {
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        // Idling lets posted work run, such as the engine's answer and the toast, before the
        // caller asserts.
        AppRun.idle();
    }

    /** The hits the Google Analytics tracker was given (its stand-in writes each to the log). */
    static List<String> analyticsHits()
    {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
        {
            // Each message starts with the delivery prefix, and cutting its length leaves the hit
            // text the tests compare.
            hits.add(item.msg.substring("Hit delivery requested: ".length()));
        }
        return hits;
    }
}
