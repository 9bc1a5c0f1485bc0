package app.callerid;

import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.UserAccount;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I8ScratchTest
{
    @Test
    public void scratch()
    {
        shadowOf((android.telephony.TelephonyManager) AppRun.app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        EngineStandIn.getAccount("ann").addNumber(UserAccount.PhoneNumberType.Mobile, "+31612345678", true);
        EngineStandIn.getAccount("ann").addNumber(UserAccount.PhoneNumberType.Landline, "+31201234567", false);
        System.out.println("TEXTS0 " + AppRun.texts(main));
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_settings);
        AppRun.idle();
        System.out.println("TEXTS1 " + AppRun.texts(main));
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.settingsList);
        System.out.println("list " + list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            android.view.View c = list.getChildAt(i);
            System.out.println("card " + i + " " + AppRun.texts(c));
            if (AppRun.texts(c).contains("Caller ID")) { c.performClick(); break; }
        }
        AppRun.idle();
        AppRun.idle(100);
        System.out.println("TEXTS2 " + AppRun.texts(main));
        android.widget.ListView lv = main.findViewById(R.id.pnListViewPhoneList);
        System.out.println("lv " + lv + " count " + lv.getAdapter().getCount() + " children " + lv.getChildCount() + " h " + lv.getHeight() + " parent " + lv.getParent() + " pp " + ((android.view.View) lv.getParent()).getParent());
        android.view.View v = lv;
        while (v != null) { System.out.println("  up " + v + " vis " + v.getVisibility() + " h=" + v.getHeight()); v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null; }
        // select caller id: tap row 0 (verified)
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        AppRun.idle(100);
        System.out.println("callerId " + EngineStandIn.getAccount("ann").getCallerId());
        // context menu on row 1
        boolean shown = lv.showContextMenuForChild(lv.getChildAt(1));
        AppRun.idle(100);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("shown " + shown + " dialog " + d + " " + (d == null ? "" : AppRun.texts(d.getWindow().getDecorView())));
        android.widget.ListView ml = ((android.app.AlertDialog) d).getListView();
        ml.performItemClick(ml.getChildAt(0), 0, 0);
        AppRun.idle(100);
        System.out.println("after remove " + AppRun.texts(lv) + " engine has landline " + (EngineStandIn.getAccount("ann").isVerified("+31201234567")));
        System.out.println("engine numbers " + GarleLin.UserAccount.UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList.size());
        // add
        lv.performItemClick(lv.getChildAt(lv.getCount() - 1), lv.getCount() - 1, 0);
        AppRun.idle(100);
        System.out.println("ADD " + AppRun.texts(main));
        System.out.println("child frags " + main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments());
        android.view.View wiz = main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments().get(0).getView();
        android.widget.EditText prefix = wiz.findViewById(R.id.CallerIDPhoneNumberPrefix);
        System.out.println("prefix '" + prefix.getText() + "'");
        ((android.widget.EditText) wiz.findViewById(R.id.phone_number)).setText("687654321");
        wiz.findViewById(R.id.button_verify).performClick();
        AppRun.idle(100);
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("SELECT " + AppRun.texts(main));
        wiz.findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
        AppRun.idle(100);
        System.out.println("CODE " + AppRun.texts(main));
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " showing " + (org.robolectric.shadows.ShadowDialog.getLatestDialog()!=null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
        System.out.println("code sent " + EngineStandIn.getVerificationCode(prefix.getText() + "687654321"));
        System.out.println("child frags " + main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments());
        System.out.println("listening " + host.ShadowSmsRetrieverClient.isListening());
        String num = prefix.getText() + "687654321";
        System.out.println("received " + host.ShadowSmsRetrieverClient.receiveSms(EngineStandIn.getVerificationSmsText(num)));
        AppRun.idle(100);
        System.out.println("AFTER SMS " + AppRun.texts(main));
        System.out.println("verified " + EngineStandIn.getAccount("ann").isVerified(num) + " callerid " + EngineStandIn.getAccount("ann").getCallerId());
        System.out.println("child frags " + main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments());
        System.out.println("frags " + main.getSupportFragmentManager().getFragments());
    }
}
