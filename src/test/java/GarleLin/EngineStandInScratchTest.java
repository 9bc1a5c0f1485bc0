package GarleLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import GarleLin.UserAccount.IUserAccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The engine stand-in under the app's own start: the main screen hands the app's controls to
 * CGarleLin.Init; a login goes out through UserAccount and its answer comes back through CGarleLin
 * to AppUserControl, which broadcasts CURRENT_USER_STATE.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStandInScratchTest
{
    private final List<Integer> userStates = new ArrayList<>();

    @Test
    public void loginIsAnsweredThroughCGarleLin()
    {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                userStates.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE"), Context.RECEIVER_EXPORTED);
        EngineStandIn.addAccount("alice", "secret12", 12.5f);

        try { Robolectric.buildActivity(MainActivity.class).setup(); } catch (Throwable t) { System.out.println("MAIN FAILED: " + t); }
        ShadowLooper.idleMainLooper();
        assertEquals(IUserAccount.UserState.LoggedOff, app.userAccountHandler.getUserState());

        // a wrong password is refused with the logon error
        assertTrue(app.userAccountHandler.setUserAccount("alice", "wrong", "", "", -1, "", -1));
        assertEquals(0, app.userAccountHandler.startSignIn("alice"));
        ShadowLooper.idleMainLooper();
        assertEquals(IUserAccount.UserState.LoggedOnFailed, app.userAccountHandler.getUserState());

        // the right one logs on
        userStates.clear();
        assertTrue(app.userAccountHandler.setUserAccount("alice", "secret12", "", "", -1, "", -1));
        assertEquals(0, app.userAccountHandler.startSignIn("alice"));
        assertEquals(IUserAccount.UserState.LoggedOnFailed, app.userAccountHandler.getUserState());
        ShadowLooper.idleMainLooper();
        assertEquals(IUserAccount.UserState.LoggedOn, app.userAccountHandler.getUserState());
        assertTrue(userStates.contains(IUserAccount.UserState.LoggedOn.getId()));
        assertEquals("alice", app.userAccountHandler.getUserName());
        assertNotNull(EngineStandIn.getLoggedOnAccount());
    }
}
