package app.callerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.NonWidgets.NotificationGcmListener;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I11PushScratchTest
{
    @Test
    public void scratch()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        Bundle b = new Bundle();
        b.putString("from", "12345");
        b.putString("viewtype", "1");
        b.putString("title", "Hello Ann");
        b.putString("content", "Cheap calls today");
        b.putString("messagestatusid", "77");
        b.putString("messagestatuscreated", "1700000000");
        b.putString("username", "Ann");
        NotificationGcmListener svc = Robolectric.setupService(NotificationGcmListener.class);
        svc.onMessageReceived(new RemoteMessage(b));
        AppRun.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + (d == null ? "" : " " + d.isShowing() + AppRun.texts(d.getWindow().getDecorView())));
        System.out.println("TEXTS0 " + AppRun.texts(main));
        com.google.android.material.navigation.NavigationView nv = main.findViewById(R.id.nav_view);
        MenuItem item = nv.getMenu().findItem(R.id.nav_notifications);
        System.out.println("badge " + AppRun.texts(item.getActionView()) + " vis=" + item.getActionView().getVisibility());
        main.onNavigationItemSelected(item);
        AppRun.idle();
        System.out.println("TEXTS1 " + AppRun.texts(main));
        ExpandableListView list = main.findViewById(R.id.pnListViewNotiboxList);
        System.out.println("groups " + list.getExpandableListAdapter().getGroupCount() + " count " + list.getCount());
        list.expandGroup(0);
        AppRun.idle();
        System.out.println("TEXTS2 " + AppRun.texts(main));
        System.out.println("outbox " + EngineStandIn.getOutboxStatus(77));
        System.out.println("badge " + AppRun.texts(item.getActionView()) + " vis=" + item.getActionView().getVisibility());
        list.collapseGroup(0);
        System.out.println("lc " + list.getChildAt(0).performLongClick());
        AppRun.idle();
        System.out.println("TEXTS3 " + AppRun.texts(main));
        main.findViewById(R.id.imagebuttonremoveall).performClick();
        AppRun.idle();
        System.out.println("TEXTS4 " + AppRun.texts(main));
        System.out.println("outbox " + EngineStandIn.getOutboxStatus(77));
    }
}
