package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = I7Scratch2Test.SipGoBuild.class)
public class I7Scratch2Test
{
    public static class SipGoBuild extends MobileVoipApplication {
        @Override public String getAppName() { return "SipGo"; }
    }
    @Test
    public void sip()
    {
        EngineStandIn.addAccount("sipper", "secret12", 3f);
        EngineStandIn.addSipProvider("sipcall");
        MainActivity main = AppRun.startMain();
        System.out.println("type " + AppRun.app().userAccountHandler.getApplicationType());
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        Spinner sp = main.findViewById(R.id.SipProviderSpinner);
        System.out.println("SIP0 " + AppRun.texts(main) + " spinner " + sp.getVisibility() + " count " + sp.getCount());
        LoginDetailsFragment f = (LoginDetailsFragment) main.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName());
        AppRun.idle();
        System.out.println("count " + sp.getCount() + " sel " + sp.getSelectedItem());
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText("sipper");
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("secret12");
        sp.setSelection(0);
        AppRun.idle();
        System.out.println("sel " + sp.getSelectedItem());
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        AppRun.idle();
        System.out.println("SIP1 " + AppRun.texts(main) + " state " + AppRun.app().userAccountHandler.getUserState() + " frag " + main.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName()));
        System.out.println("toast " + AppRun.toastTexts());
    }
}
