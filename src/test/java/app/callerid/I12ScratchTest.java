package app.callerid;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I12ScratchTest
{

    static String dlg() { return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().isShowing() + " " + AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()); }
    static String toast() { return ShadowToast.getLatestToast() == null ? null : AppRun.texts(ShadowToast.getLatestToast().getView()).toString(); }

    static void tap(MainActivity main, String title)
    {
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_settings);
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.settingsList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0,0,1080,1920);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View c = list.getChildAt(i);
            if (AppRun.texts(c).contains(title)) { c.findViewById(R.id.cardview_generic).performClick(); break; }
        }
        AppRun.idle();
        System.out.println("AFTER " + title + ": main_pane=" + AppRun.shown(main, R.id.main_pane) + " toast=" + toast() + " dialog=" + dlg() + " next=" + AppRun.nextStarted());
        System.out.println("TEXTS " + AppRun.texts(main));
    }

    @Test
    public void feedback()
    {
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        MainActivity main = AppRun.startMain();
        tap(main, "Customer Service");
        Spinner sp = main.findViewById(R.id.issue_spinner);
        System.out.println("spinner count " + sp.getCount() + " sel " + sp.getSelectedItem());
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        AppRun.idle();
        System.out.println("empty -> toast " + toast() + " fb " + EngineStandIn.getFeedback());
        ((EditText) main.findViewById(R.id.Input_Username)).setText("ann");
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        AppRun.idle();
        System.out.println("noFeedback -> toast " + toast());
        ((EditText) main.findViewById(R.id.Input_Email)).setText("ann@mail.example");
        ((EditText) main.findViewById(R.id.Input_Feedback)).setText("Calls drop");
        System.out.println("counter " + ((TextView) main.findViewById(R.id.Feedback_counter)).getText());
        sp.setSelection(1);
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        System.out.println("before idle dialog " + dlg());
        AppRun.idle();
        System.out.println("sent -> toast " + toast() + " fb " + EngineStandIn.getFeedback() + " pane " + AppRun.shown(main, R.id.main_pane) + " dlg " + dlg());
        for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("FA")) System.out.println("FA " + li.msg);
        System.out.println("FA-SVC " + ShadowLog.getLogsForTag("FA-SVC").size());
    }

    @Test
    public void fa() throws Exception
    {
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", android.util.Log.VERBOSE);
        org.robolectric.Shadows.shadowOf(AppRun.app()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WAKE_LOCK);
        org.robolectric.shadows.ShadowPackageManager spm = org.robolectric.Shadows.shadowOf(AppRun.app().getPackageManager());
        for (String n : new String[]{"com.google.android.gms.measurement.AppMeasurementService", "com.google.android.gms.measurement.AppMeasurementJobService"}) {
            android.content.pm.ServiceInfo si = new android.content.pm.ServiceInfo(); si.name = n; si.packageName = AppRun.app().getPackageName(); si.enabled = true; si.applicationInfo = AppRun.app().getApplicationInfo(); spm.addOrUpdateService(si); }
        android.content.pm.ActivityInfo ri = new android.content.pm.ActivityInfo(); ri.name = "com.google.android.gms.measurement.AppMeasurementReceiver"; ri.packageName = AppRun.app().getPackageName(); ri.enabled = true; ri.applicationInfo = AppRun.app().getApplicationInfo(); spm.addOrUpdateReceiver(ri);
        MainActivity main = AppRun.startMain();
        Object t = AppRun.app().getServiceManager();
        java.lang.reflect.Field fld = t.getClass().getDeclaredField("firebaseAnalytics"); fld.setAccessible(true);
        System.out.println("FBA " + fld.get(t));
        AppRun.app().getServiceManager().sendEvent("cat_x", "act_y");
        AppRun.app().getServiceManager().sendScreenView("scr_z");
        for (int i = 0; i < 20; i++) { AppRun.idle(100); Thread.sleep(50); }
        for (ShadowLog.LogItem li : ShadowLog.getLogs()) if (li.tag.startsWith("FA")) System.out.println("FALOG " + li.tag + " " + li.msg);
        System.out.println("DBS " + java.util.Arrays.toString(AppRun.app().databaseList()));
        for (Thread th : Thread.getAllStackTraces().keySet()) System.out.println("THREAD " + th.getName());
    }

    @Test
    public void diagnose()
    {
        MainActivity main = AppRun.startMain();
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
        f.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        try { f.addDataType("text/plain"); } catch (Exception e) {}
        org.robolectric.Shadows.shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(mail);
        org.robolectric.Shadows.shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(mail, f);
        tap(main, "Diagnose");
        System.out.println("DIAG1 " + AppRun.texts(main.findViewById(R.id.main_pane)));
        AppRun.idle();
        System.out.println("DIAG2 " + AppRun.texts(main.findViewById(R.id.main_pane)) + " dlg " + dlg());
        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        AppRun.idle();
        android.content.Intent i = AppRun.nextStarted();
        System.out.println("SEND " + i + " extras " + (i == null ? null : i.getExtras()) + " toast " + toast());
        if (i != null && i.getParcelableExtra(android.content.Intent.EXTRA_INTENT) != null) {
            android.content.Intent in = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            System.out.println("INNER " + in + " " + java.util.Arrays.toString(in.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)) + " subj " + in.getStringExtra(android.content.Intent.EXTRA_SUBJECT) + "\nTEXT " + in.getStringExtra(android.content.Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void debug()
    {
        MainActivity main = AppRun.startMain();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        System.out.println("frags " + main.getSupportFragmentManager().getFragments());
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
        main.findViewById(R.id.imagebuttonstar).performLongClick();
        main.findViewById(R.id.imagebuttonpound).performLongClick();
        AppRun.idle();
        System.out.println("DEBUG pane " + AppRun.shown(main, R.id.main_pane));
        ((RadioButton) main.findViewById(R.id.RadioButton_JavaAudioMethode)).performClick();
        ((RadioButton) main.findViewById(R.id.RadioButton_EC_Native)).performClick();
        ((CheckBox) main.findViewById(R.id.Codec_checkbox)).performClick();
        ((Spinner) main.findViewById(R.id.Codec_spinner)).setSelection(2);
        ((CheckBox) main.findViewById(R.id.use_custom_settings_checkbox)).performClick();
        ((CheckBox) main.findViewById(R.id.Input_Address_checkbox)).performClick();
        ((EditText) main.findViewById(R.id.Input_Address)).setText("127.0.0.1");
        ((CheckBox) main.findViewById(R.id.Input_Port_checkbox)).performClick();
        ((EditText) main.findViewById(R.id.Input_Port)).setText("5060");
        ((CheckBox) main.findViewById(R.id.checkbox_filetrace)).performClick();
        ((EditText) main.findViewById(R.id.inputSetUdpDiruptionDelay)).setText("1000");
        ((EditText) main.findViewById(R.id.inputSetUdpDiruptionDuration)).setText("500");
        main.findViewById(R.id.ButtonetUdpDiruptionSet).performClick();
        System.out.println("UDP " + AppRun.app().testCalls.getActiveCallTimer());
        main.findViewById(R.id.ButtonTestAudio).performClick();
        AppRun.idle();
        System.out.println("AUDIO " + AppRun.app().mediaHandler.getState());
        System.out.println("TEXTS " + AppRun.texts(main));
        main.findViewById(R.id.ButtonShowOverview).performClick();
        AppRun.idle();
        System.out.println("OVERVIEW " + main.getSupportFragmentManager().getFragments() + " " + AppRun.texts(main));
        View ch = main.findViewById(R.id.ButtonOverviewChanges);
        if (ch != null) { ch.performClick(); AppRun.idle(); System.out.println("CHANGES " + AppRun.texts(main)); }
        main.onBackPressed(); AppRun.idle();
        main.onBackPressed(); AppRun.idle();
        System.out.println("BACK " + AppRun.texts(main));
        System.out.println("ENGINE server " + GarleLin.Connections.Connections.getInstance().GetTestConnectionServer().address + ":" + GarleLin.Connections.Connections.getInstance().GetTestConnectionServer().port + " codec " + GarleLin.CallControl.CallControl.getInstance().GetEnforcedCodec());
        System.out.println("AUDIO prefs " + app.audio.AudioSettings.getInstance().getPreferredAudioMethod() + " ec " + app.audio.AudioSettings.getInstance().getEchoCancellerMode() + " file " + AppRun.app().preferences.getGeneralBool("FileTraces_enabled", false));
        View ev = main.findViewById(R.id.ButtonShowEventList);
        if (ev != null) { ev.performClick(); AppRun.idle(); System.out.println("EVENTS " + AppRun.texts(main)); }
    }
}
