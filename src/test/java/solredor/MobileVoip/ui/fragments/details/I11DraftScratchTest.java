package solredor.MobileVoip.ui.fragments.details;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I11DraftScratchTest
{
    @Test
    public void draft()
    {
        AppRun.returningUser();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.idle();
        MainActivity main = c.get();
        AppRun.logOn("ann", "secret", 5f);
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
        to.requestFocus();
        I11ScratchTest.type(to, "0612345678,");
        text.requestFocus();
        I11ScratchTest.type(text, "draft text");
        System.out.println("TEXTS0 " + AppRun.texts(main));
        c.pause().stop();
        AppRun.idle();
        c.start().resume();
        AppRun.idle();
        System.out.println("TEXTS1 " + AppRun.texts(c.get()));
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        System.out.println("TEXTSc " + AppRun.texts(c.get()));
        main.onBackPressed();
        AppRun.idle();
        System.out.println("TEXTSb " + AppRun.texts(c.get()));
        to = c.get().findViewById(R.id.layout_history_sms_edittext_recipient);
        System.out.println("objs " + (to == null ? null : to.getObjects().size()));
        nav.setSelectedItemId(R.id.nav_history);
        AppRun.idle();
        System.out.println("TEXTSh " + AppRun.texts(c.get()));
        nav.setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
        System.out.println("TEXTSm " + AppRun.texts(c.get()));
        c.recreate();
        AppRun.idle();
        System.out.println("TEXTS2 " + AppRun.texts(c.get()));
        to = c.get().findViewById(R.id.layout_history_sms_edittext_recipient);
        System.out.println("objs " + (to == null ? null : to.getObjects().size()));
    }
}
