package app.callerid;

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
        System.out.println("frags " + main.getSupportFragmentManager().getFragments());
    }
}
