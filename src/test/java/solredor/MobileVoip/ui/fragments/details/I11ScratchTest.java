package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I11ScratchTest
{
    @Test
    public void smsIntent()
    {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+31201234567"));
        i.setClass(AppRun.app(), MainActivity.class);
        i.putExtra("sms_body", "Hi from intent");
        MainActivity main = AppRun.startMain(i);
        AppRun.logOn("ann", "secret", 5f);
        AppRun.idle();
        System.out.println("TEXTS0 " + AppRun.texts(main));
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        System.out.println("objects " + (to == null ? null : to.getObjects().size()));
        // typed without tokens
        EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
        if (to != null) {
            main.findViewById(R.id.layout_history_sms_button_send).performClick();
            AppRun.idle();
            System.out.println("dialog " + ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void typedNumbersAndMenu()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        System.out.println("toast0 " + AppRun.texts(ShadowToast.getLatestToast().getView()) + " " + ShadowToast.shownToastCount());
        text.setText("Hi");
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        System.out.println("toast1 " + AppRun.texts(ShadowToast.getLatestToast().getView()) + " " + ShadowToast.shownToastCount());
        to.requestFocus();
        to.setText("0612345678;0687654321");
        AppRun.idle();
        System.out.println("objects " + to.getObjects().size() + " text=" + to.getText());
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        later();
        for (EngineStandIn.SentSms s : EngineStandIn.getSentSms()) System.out.println("SENT " + s.to + " " + s.text + " " + s.result);
        System.out.println("TEXTS1 " + AppRun.texts(main));
        ListView hist = main.findViewById(R.id.layout_history_sms_listview_sms);
        System.out.println("hist " + hist.getCount() + " children " + hist.getChildCount());
        View row = hist.getChildAt(0);
        System.out.println("lc " + row.performLongClick());
        AppRun.idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("menu " + d + " " + (d == null ? "" : AppRun.texts(d.getWindow().getDecorView())));
        ListView ml = ((androidx.appcompat.app.AlertDialog) d).getListView();
        System.out.println("ml " + ml);
    }

    static void later()
    {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + AppRun.texts(d.getWindow().getDecorView()));
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        d = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }
}
