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

    static void type(android.widget.TextView v, String t)
    {
        for (char c : t.toCharArray()) { v.append(String.valueOf(c)); AppRun.idle(); }
    }

    @Test
    public void typedNumbersAndMenu()
    {
        host.DeviceContactsProvider p = host.DeviceContactsProvider.register();
        p.addContact("Bert Jansen", false, "+31 6 1111 2222");
        p.addContact("Anna Berg", false, "+31 6 3333 4444");
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
        to.requestFocus();
        type(to, "jans");
        System.out.println("popup " + to.isPopupShowing() + " adapter " + (to.getAdapter() == null ? -1 : to.getAdapter().getCount()));
        if (to.getAdapter() != null) for (int i = 0; i < to.getAdapter().getCount(); i++) System.out.println(" sug " + ((app.callcontrol.CallEventListener.Recipient) to.getAdapter().getItem(i)).name);
        type(to, ",");
        type(to, "3333");
        System.out.println("popup " + to.isPopupShowing() + " adapter " + (to.getAdapter() == null ? -1 : to.getAdapter().getCount()));
        type(to, ",");
        for (app.callcontrol.CallEventListener.Recipient r : to.getObjects()) System.out.println("TOK " + r.name + " " + r.number + " " + r.type);
        text.requestFocus();
        type(text, "Hi");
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
        ListView ml = ((android.app.AlertDialog) d).getListView();
        ml.performItemClick(ml.getChildAt(0), 0, ml.getItemIdAtPosition(0));
        AppRun.idle();
        android.content.ClipboardManager cm = (android.content.ClipboardManager) AppRun.app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        System.out.println("clip " + cm.getPrimaryClip());
        hist.getChildAt(0).performLongClick();
        AppRun.idle();
        d = ShadowDialog.getLatestDialog();
        ml = ((android.app.AlertDialog) d).getListView();
        ml.performItemClick(ml.getChildAt(1), 1, ml.getItemIdAtPosition(1));
        AppRun.idle();
        System.out.println("TEXTS2 " + AppRun.texts(main) + " hist " + hist.getCount());
        type(text, "draft text");
        main.onBackPressed();
        AppRun.idle();
        System.out.println("TEXTS3 " + AppRun.texts(main));
        ListView convs = main.findViewById(R.id.ListViewHistory);
        System.out.println("convs " + convs.getCount());
        convs.getChildAt(0).performLongClick();
        AppRun.idle();
        d = ShadowDialog.getLatestDialog();
        System.out.println("menu2 " + AppRun.texts(d.getWindow().getDecorView()));
        ml = ((android.app.AlertDialog) d).getListView();
        ml.performItemClick(ml.getChildAt(0), 0, ml.getItemIdAtPosition(0));
        AppRun.idle();
        System.out.println("TEXTS4 " + AppRun.texts(main) + " convs " + convs.getCount());
        convs.performItemClick(convs.getChildAt(0), 0, 0);
        AppRun.idle();
        System.out.println("TEXTS5 " + AppRun.texts(main));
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
