package GarleLin;

import static org.junit.Assert.*;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import app.callcontrol.CallEventListener;
import app.callcontrol.DialogBuilder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineStandInScratch2Test
{
    private MobileApplication start()
    {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        try { Robolectric.buildActivity(MainActivity.class).setup(); } catch (Throwable t) { System.out.println("MAIN FAILED: " + t); }
        ShadowLooper.idleMainLooper();
        return app;
    }

    private void login(MobileApplication app, String u, String p)
    {
        assertTrue(app.userAccountHandler.setUserAccount(u, p, "", "", -1, "", -1));
        assertEquals(0, app.userAccountHandler.startSignIn(u));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callAndSmsAndCallback()
    {
        EngineStandIn.addAccount("bob", "secret12", 10f).addNumber(UserAccount.PhoneNumberType.Mobile, "+31612345678", true);
        MobileApplication app = start();
        login(app, "bob", "secret12");
        assertEquals(IUserAccount.UserState.LoggedOn, app.userAccountHandler.getUserState());
        System.out.println("BALANCE " + app.userAccountHandler.balanceInfo.balance);
        boolean started = app.callManager.startCall("+441234567890", "Carol", null);
        System.out.println("STARTED " + started + " state " + app.callManager.getCallState());
        ShadowLooper.idleMainLooper();
        System.out.println("AFTER IDLE state " + app.callManager.getCallState() + " charge " + app.callManager.getCurrentCharge());
        ShadowLooper.idleMainLooper(125, TimeUnit.SECONDS);
        app.callManager.stopCall();
        ShadowLooper.idleMainLooper();
        System.out.println("AFTER STOP state " + app.callManager.getCallState() + " balance " + app.userAccountHandler.balanceInfo.balance + " engine " + EngineStandIn.getLoggedOnAccount().balance);
        // invalid
        app.callManager.startCall("12", "X", null);
        ShadowLooper.idleMainLooper();
        System.out.println("INVALID state " + app.callManager.getCallState());
        // sms
        ArrayList<CallEventListener.Recipient> r = new ArrayList<>();
        r.add(new CallEventListener.Recipient("Carol", "+441234567890", "mobile"));
        r.add(new CallEventListener.Recipient("Dave", "+441234567891", "mobile"));
        System.out.println("SMS " + app.callManager.sendSms(r, "hello", null));
        ShadowLooper.idleMainLooper();
        for (EngineStandIn.SentSms s : EngineStandIn.getSentSms()) System.out.println("SMS " + s.to + " " + s.result);
        // callback
        app.userAccountHandler.setCli("+31612345678", false);
        app.callManager.startCallBack("+441234567890", "Carol");
        ShadowLooper.idleMainLooper();
        System.out.println("P2P info " + app.callManager.getPhone2PhoneInformation());
        app.callManager.endPhone2PhoneCall();
        ShadowLooper.idleMainLooper();
        System.out.println("BAL " + EngineStandIn.getLoggedOnAccount().balance);
    }

    @Test
    public void verificationAndRegistration()
    {
        EngineStandIn.addProvider(5, 1, 2, "Brand");
        EngineStandIn.setUrlPort(8123);
        MobileApplication app = start();
        app.userAccountHandler.createMobileUser(5, 2, 1, "newuser", "pass1234", 528, "a@b.c", "+31611111111");
        ShadowLooper.idleMainLooper();
        System.out.println("REG state " + app.userAccountHandler.getUserState() + " acct " + EngineStandIn.getAccount("newuser"));
        DialogBuilder.VerificationEnums req = app.userAccountHandler.startSmsVerificationFlow("+31611111111");
        ShadowLooper.idleMainLooper();
        String code = EngineStandIn.getVerificationCode("+31611111111");
        System.out.println("CODE " + code + " req done " + req.isCompleted() + " ok " + req.isSuccess());
        DialogBuilder.VerificationEnums bad = app.userAccountHandler.startValidateVerificationFlow("+31611111111", "000");
        ShadowLooper.idleMainLooper();
        System.out.println("BAD " + bad.isCompleted() + " " + bad.isSuccess() + " " + bad.getResultCode());
        DialogBuilder.VerificationEnums good = app.userAccountHandler.startValidateVerificationFlow("+31611111111", code);
        ShadowLooper.idleMainLooper();
        System.out.println("GOOD " + good.isCompleted() + " " + good.isSuccess() + " " + good.getResultCode());
        System.out.println("VERIFIED " + EngineStandIn.getAccount("newuser").isVerified("+31611111111") + " callerids " + app.userAccountHandler.getCallerIdNumbers());
        final String[] url = new String[1];
        app.userAccountHandler.requestTopUpUrl(new DialogBuilder.IGetUrl() {
            public void IGetUrlSuccess(String u) { url[0] = u; }
            public void IGetUrlFailed() { url[0] = "FAILED"; }
        }, "newuser");
        ShadowLooper.idleMainLooper();
        System.out.println("URL " + url[0]);
        app.userAccountHandler.sendFeedback("n", "e@x", UserAccount.EIssueType.issueTypeAccount, "msg");
        ShadowLooper.idleMainLooper();
        System.out.println("FEEDBACK " + EngineStandIn.getFeedback() + " " + app.userAccountHandler.getFeedbackSender().getState());
        System.out.println("PROVIDERS " + app.userAccountHandler.getReceivedProviders(true));
        ShadowLooper.idleMainLooper();
        System.out.println("PROVIDERS " + app.userAccountHandler.getReceivedProviders(false));
        app.userAccountHandler.signOut();
        ShadowLooper.idleMainLooper();
        System.out.println("OFF " + app.userAccountHandler.getUserState());
        System.out.println("COUNTRIES " + app.configStorage.getCountries().size() + " NL " + app.configStorage.getCountryByIso("nl").prefix);
    }
}
