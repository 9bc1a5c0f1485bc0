/*
 * Tests how the app's Firebase messaging service handles push data by building a RemoteMessage
 * from key/value pairs and passing it straight to NotificationGcmListener.onMessageReceived. The
 * static helpers push, pushMessage and badge are public for use by other tests. Each push is
 * followed by AppRun.idle so work the service posts has run before anything is checked. Results
 * are read back through EngineStandIn, the shadow NotificationManager, the dialog helpers in
 * AppRun and the drawer badge. The tests show what happens to a push in the background and in the
 * foreground, to proxy and test-run data, and to view types that one application type keeps and
 * another drops.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import app.callerid.NotiboxFragment;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** Push messages as the service sends them to the app's FirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationGcmListenerTest
{
    /** The service receives a push with these data fields (key, value, key, value, ...). */
    public static void push(String... data)
    {
        Bundle bundle = new Bundle();
        // The sender field goes in before the caller's pairs, so a caller that passes "from"
        // overwrites it.
        bundle.putString("from", "1234567890");
        // The loop steps by two and reads data[i + 1], so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // setupService creates a new service instance on each push, so the service can hold no
        // state of its own from one message to the next.
        Robolectric.setupService(NotificationGcmListener.class).onMessageReceived(new RemoteMessage(bundle));
        // Lets the work the service posted to the main looper run, such as dialogs, badge updates
        // and engine calls, before the caller asserts.
        AppRun.idle();
    }

    /** A notibox message for the user, with the type given. */
    public static void pushMessage(String viewType, int id, String title, String content)
    {
        // The id is sent as a decimal string, and the creation time and user name are the same on
        // every call, so tests vary only the type, id, title and content.
        push("viewtype", viewType, "messagestatusid", String.valueOf(id), "messagestatuscreated", "1700000000",
                "username", "Ann", "title", title, "content", content);
    }

    /** The unread count the drawer shows next to Notifications ("" when hidden). */
    public static String badge(MainActivity main)
    {
        // The badge is the action view of the Notifications drawer item, and the cast to TextView
        // assumes that layout.
        View badge = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_notifications).getActionView();
        // A hidden badge returns "" instead of its stale text, so tests compare with "" when no
        // unread count is shown.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    @Test
    public void aPushWhileTheAppIsAwayIsANotificationThatOpensItsDialog()
    {
        AppRun.returningUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.idle();
        AppRun.logOn("ann", "secret", 5f);
        // Pausing and stopping the activity puts the app in the background, which is why the push
        // below becomes a system notification rather than a dialog.
        controller.pause().stop();

        pushMessage("1", 77, "Cheap calls", "All calls half price today");
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is expected under notification id 112, and getNotification returns null if
        // nothing was posted under it.
        Notification notification = shadowOf(manager).getNotification(112);
        assertEquals("Cheap calls", shadowOf(notification).getContentTitle().toString());
        assertEquals("All calls half price today", shadowOf(notification).getContentText().toString());

        // The PendingIntent's saved intent is what a tap on the notification would deliver, so
        // handing it to newIntent and restarting the activity plays out that tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(tapped).restart().start().resume();
        // The dialog appears only after a delay once the activity resumes, so the clock is
        // advanced 1500 ms before the dialog texts are read.
        AppRun.idle(1500);
        assertEquals(List.of("Cheap calls", "All calls half price today", "Cancel", "OK"), AppRun.dialogTexts());
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK marks the message with id 77 as Opened in the engine's outbox and leaves the
        // notibox open with the message listed.
        assertEquals(IUserAccount.OutboxStatus.Opened, EngineStandIn.getOutboxStatus(77));
        assertTrue(AppRun.shown(controller.get(), R.id.main_pane) instanceof NotiboxFragment);
        assertTrue(AppRun.texts(controller.get()).contains("Cheap calls"));
    }

    @Test
    public void aProxiesPushHandsProxiesHostsAndSettingsToTheEngine()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        push("viewtype", "50",
                "proxies", "[{\"ipaddress\":\"127.0.0.1\",\"servicename\":\"vtp.example.org\",\"port\":8443},{\"port\":1}]",
                "dns", "[{\"servername\":\"sip.example.org\",\"destinations\":[{\"ipaddress\":\"127.0.0.1\"}]}]",
                "settings", "{\"KeepAlive\":30}");

        Proxy proxy = EngineStandIn.getVtpProxies()[0];
        // The second proxy has only a port and is dropped, so two JSON entries give one proxy.
        assertEquals(1, EngineStandIn.getVtpProxies().length);
        assertEquals("127.0.0.1 vtp.example.org 8443", proxy.getIPAddress() + " " + proxy.getServiceName() + " " + proxy.getPort());
        Dns dns = EngineStandIn.getVtpHosts()[0];
        // The destination gives no port and arrives with 443.
        assertEquals("sip.example.org 127.0.0.1:443", dns.getServerName() + " " + dns.getDestinations()[0].getIPAddress() + ":" + dns.getDestinations()[0].getPort());
        Setting setting = EngineStandIn.getVtpSettings()[0];
        assertEquals("KeepAlive=30", setting.getKey() + "=" + setting.getValue());
        // A proxies push changes only engine data, so it shows no dialog and adds nothing to the
        // badge.
        assertEquals(List.of(), AppRun.dialogTexts());
        assertEquals("", badge(main));
    }

    @Test
    public void aDynamicTestPushStartsATestRunAtItsUrlOrSetsTheTimeLimit()
    {
        AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        push("viewtype", "15", "timelimit", "600000");
        // A push with only a time limit stores it in general config under DynamicTestTimeLimit and
        // starts no test.
        assertEquals(600000, AppRun.app().configStorage.getGeneralInt("DynamicTestTimeLimit", 0));
        assertNull(EngineStandIn.getStartedTest());

        push("viewtype", "15", "url", "http://127.0.0.1:8080");
        // Entry 0 of the started test is the label "Push Request" and entry 2 is the pushed URL
        // with "/api/Tests/Jars" appended.
        assertEquals(List.of("Push Request", "http://127.0.0.1:8080/api/Tests/Jars"),
                List.of(EngineStandIn.getStartedTest()[0], EngineStandIn.getStartedTest()[2]));
        assertTrue(AppRun.app().testManager.getTestInfo().contains("Logon: ok"));
    }

    @Test
    public void pushTypesTheBrandHandlesAreKeptAndTheOthersDropped()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        pushMessage("12", 1, "Rates", "New rates");
        assertEquals("1", badge(main));
        assertEquals("Rates", AppRun.dialogTexts().get(0));
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        pushMessage("10", 2, "Diagnose", "Please run a test");
        assertEquals("2", badge(main));
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // In the notification-style payload, gcm.n.title holds the package name and the message
        // fields are JSON inside gcm.n.body, yet it still counts toward the badge (2 becomes 3).
        push("gcm.n.e", "1", "gcm.n.title", AppRun.app().getPackageName(), "gcm.n.body",
                "{\"viewtype\":\"99\",\"messagestatusid\":\"3\",\"username\":\"ann\",\"content\":\"Something new\"}");
        assertEquals("3", badge(main));
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Changing the private applicationType field makes the app act as the YourDialer
        // application type without restarting it.
        ReflectionHelpers.setField(AppRun.app(), "applicationType", IConfigurationStorage.ApplicationType.YourDialer);
        pushMessage("10", 4, "Diagnose", "Please run a test");
        pushMessage("13", 5, "Top up", "Top up a phone");
        // Under this type both view types 10 and 13 are dropped: the badge stays at 3 and no
        // dialog opens.
        assertEquals("3", badge(main));
        assertEquals(List.of(), AppRun.dialogTexts());
    }
}
