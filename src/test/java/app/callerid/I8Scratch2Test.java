package app.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I8Scratch2Test
{
    MainActivity main;

    View wizard()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments().get(0).getView();
    }

    ListView list()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getView().findViewById(R.id.pnListViewPhoneList);
    }

    void openCallerId()
    {
        shadowOf((android.telephony.TelephonyManager) AppRun.app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
        main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        main.sendBroadcast(new android.content.Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        AppRun.idle(100);
    }

    void enterNumber(String digits)
    {
        ListView lv = list();
        lv.performItemClick(lv.getChildAt(lv.getCount() - 1), lv.getCount() - 1, 0);
        AppRun.idle(100);
        ((android.widget.EditText) wizard().findViewById(R.id.phone_number)).setText(digits);
        wizard().findViewById(R.id.button_verify).performClick();
        AppRun.idle(100);
    }

    @Test
    public void narrator()
    {
        openCallerId();
        System.out.println("LIST " + AppRun.texts(main));
        enterNumber("687654321");
        wizard().findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall).performClick();
        AppRun.idle(100);
        System.out.println("CODE " + AppRun.texts(wizard()));
        String code = EngineStandIn.getVerificationCode("+31687654321");
        ((android.widget.EditText) wizard().findViewById(R.id.Input_VerifyCode)).setText("000");
        wizard().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppRun.idle(100);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("WRONG dialog " + (d == null ? null : AppRun.texts(d.getWindow().getDecorView())) + " showing " + (d != null && d.isShowing()));
        System.out.println("WRONG screen " + AppRun.texts(wizard()) + " verified " + EngineStandIn.getAccount("ann").isVerified("+31687654321"));
        ((android.widget.EditText) wizard().findViewById(R.id.Input_VerifyCode)).setText(code);
        wizard().findViewById(R.id.Button_SubmitVerifyCode).performClick();
        AppRun.idle(100);
        System.out.println("RIGHT " + AppRun.texts(main) + " verified " + EngineStandIn.getAccount("ann").isVerified("+31687654321"));
        System.out.println("child frags " + main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments());
        AppRun.idle(31000);
        System.out.println("LATER " + AppRun.texts(main));
    }

    @Test
    public void auto()
    {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) AppRun.app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+31611111111");
        AppRun.installDialer();
        org.robolectric.android.controller.ActivityController<MainActivity> c = AppRun.startMainController();
        main = c.get();
        AppRun.logOn("ann", "secret", 5f);
        main.sendBroadcast(new android.content.Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        AppRun.idle(100);
        EngineStandIn.setAutoVerifyLine("+31880000000");
        ListView lv = list();
        lv.performItemClick(lv.getChildAt(lv.getCount() - 1), lv.getCount() - 1, 0);
        AppRun.idle(100);
        System.out.println("AUTO " + AppRun.texts(wizard()));
        wizard().findViewById(R.id.button_proceed).performClick();
        AppRun.idle(100);
        android.content.Intent call = AppRun.nextStarted();
        System.out.println("CALL " + call);
        c.pause().stop();
        shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        AppRun.idle(100);
        shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        AppRun.idle(100);
        c.restart().start().resume();
        AppRun.idle(100);
        System.out.println("DONE dialog " + AppRun.dialogTexts());
        System.out.println("DONE " + AppRun.texts(main) + " verified " + EngineStandIn.getAccount("ann").isVerified("+31611111111") + " cli " + EngineStandIn.getAccount("ann").getCallerId());
        System.out.println("child frags " + main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments());
        System.out.println("engine numbers " + GarleLin.UserAccount.UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList.size());
    }
}
