/*
 * Drives the Diagnose screen, opened from the More sheet, through two runs. Logged off, the logon
 * step fails: only Send stays visible, and Send hands a plain-text report to a mail chooser and
 * closes the screen. Logged on, both steps pass: OK and OK-send-anyway are offered, and with no
 * mail app installed that button only toasts. installMailApp is called before Send so that the
 * chooser has an app to offer. buttons() reads the three button visibilities so that each check
 * compares one list.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** Diagnose (More > Diagnose): the engine's connection test, shown step by step, and its e-mail report. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseFragmentTest
{
    /**
     * Assigned by each test from AppRun.startMain. buttons() reads it, so it has to be set before
     * that call.
     */
    private MainActivity main;

    @Test
    public void failedTestShowsItsStepsAndTheReportGoesByMail() throws Exception
    {
        main = AppRun.startMain();
        installMailApp();
        SettingsSheetTest.tap(main, "Diagnose");
        // tap idles the looper. By the time it returns, the loading dialog has already shown its
        // title and been dismissed, which the next two asserts check on the captured dialog.
        Dialog running = ShadowDialog.getLatestDialog();
        assertTrue("shown while the test ran", AppRun.texts(running.getWindow().getDecorView())
                .contains(main.getString(R.string.DiagnoseActivity_LoadingTitle)));
        assertFalse("and gone at its end", running.isShowing());

        String results = ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
        // Logged off, the steps end with "not logged on", then a blank line and the result note.
        assertTrue(results, results.contains("Data connection: ok\nLogon: not logged on\n\n" + main.getString(R.string.DiagnoseActivity_ResultText)));
        // A failed run leaves only Send visible; OK and OK-send-anyway are hidden.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), buttons());

        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        AppRun.idle();
        // Send wraps the mail intent in a chooser, and the inner ACTION_SEND intent is carried in
        // EXTRA_INTENT.
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Connection test: "));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body joins the steps with the platform line separator, while the on-screen text
        // uses \n, so the two checks use different separators.
        assertTrue(report, report.startsWith("Data connection: ok" + System.lineSeparator() + "Logon: not logged on"));
        // Besides the steps, the report carries a PHONE DEFAULT SETTINGS section.
        assertTrue(report, report.contains("PHONE DEFAULT SETTINGS"));
        // Sending also closes Diagnose, leaving main_pane empty.
        assertNull("the screen closed", AppRun.shown(main, R.id.main_pane));
    }

    @Test
    public void passedTestOffersOkAndSendAnyway()
    {
        main = AppRun.startMain();
        // Logging on first lets both steps pass.
        AppRun.logOn("ann", "secret", 5f);
        SettingsSheetTest.tap(main, "Diagnose");
        String results = ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
        assertTrue(results, results.endsWith("Data connection: ok\nLogon: ok"));
        // A pass hides Send and shows OK and OK-send-anyway.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE), buttons());

        // no mail app on the device
        main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
        AppRun.idle();
        // This test installs no mail app, so the button ends in the no-mail-client toast and
        // starts nothing.
        assertEquals(Arrays.asList(main.getString(R.string.DiagnoseActivity_NoMailClient)), AppRun.toastTexts());
        assertNull(AppRun.nextStarted());
    }

    /** Visibility of Send, OK and OK-send-anyway. */
    private java.util.List<Integer> buttons()
    {
        return Arrays.asList(main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility(),
                main.findViewById(R.id.LayoutDiagnoseButtonOk).getVisibility(),
                main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).getVisibility());
    }

    private static void installMailApp() throws Exception
    {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The filter matches what Send starts (ACTION_SEND, the default category and text/plain),
        // so the chooser resolves to this component; implicit activity starts need
        // CATEGORY_DEFAULT to match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        AppRun.installApp(mail, filter);
    }
}
