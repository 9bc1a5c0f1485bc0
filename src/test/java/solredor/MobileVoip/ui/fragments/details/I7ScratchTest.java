package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I7ScratchTest
{
    static void menu(NavigationView nav) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nav.getMenu().size(); i++) { MenuItem m = nav.getMenu().getItem(i); if (m.isVisible()) b.append(m.getTitle()).append(", "); }
        System.out.println("MENU " + b);
    }
    void login(MainActivity main, String u, String p) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(u);
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(p);
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        System.out.println("AFTERCLICK " + AppRun.texts(main));
        AppRun.idle();
    }
    @Test
    public void scratch()
    {
        EngineStandIn.addAccount("alice", "secret12", 1.5f);
        MainActivity main = AppRun.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        menu(nav);
        System.out.println("HEADER0 " + AppRun.texts(nav.getHeaderView(0)));
        login(main, "alice", "wrong");
        System.out.println("TEXTS-refused " + AppRun.texts(main));
        System.out.println("toast " + (ShadowToast.getLatestToast()==null?null:AppRun.texts(ShadowToast.getLatestToast().getView())) + " overlay " + main.findViewById(R.id.LoggingInOverlay).getVisibility()+ " holder " + main.findViewById(R.id.LinearLayoutLoginHolder).getVisibility() + " frag " + main.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName()));
        login(main, "", "");
        System.out.println("TEXTS-empty " + AppRun.texts(main));
        System.out.println("toast " + (ShadowToast.getLatestToast()==null?null:AppRun.texts(ShadowToast.getLatestToast().getView())) + " overlay " + main.findViewById(R.id.LoggingInOverlay).getVisibility()+ " holder " + main.findViewById(R.id.LinearLayoutLoginHolder).getVisibility()+ " n=" + main.getSupportFragmentManager().getFragments());
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText("alice");
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("secret12");
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        AppRun.idle();
        System.out.println("TEXTS-ok " + AppRun.texts(main));
        System.out.println("HEADER1 " + AppRun.texts(nav.getHeaderView(0)));
        TextView bal = nav.getHeaderView(0).findViewById(R.id.balance);
        System.out.println("balcolor " + Integer.toHexString(bal.getCurrentTextColor()) + " low=" + Integer.toHexString(main.getColor(R.color.BalanceLow)));
        menu(nav);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppRun.idle();
        System.out.println("TEXTS-logout " + AppRun.texts(main) + " " + AppRun.app().userAccountHandler.getUserState());
        System.out.println("HEADER2 " + AppRun.texts(nav.getHeaderView(0)));
        menu(nav);
    }

    static String dlg() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return "none";
        return (d.isShowing() ? "SHOWING " : "closed ") + AppRun.texts(d.getWindow().getDecorView());
    }
    @Test
    public void register()
    {
        EngineStandIn.addProvider(301, 1, 2, "Alpha Phone");
        EngineStandIn.addProvider(302, 1, 3, "Beta Call");
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) AppRun.app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("nl");
        MainActivity main = AppRun.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        main.findViewById(R.id.ButtonNewUser).performClick();
        AppRun.idle();
        System.out.println("REG0 " + AppRun.texts(main) + " dlg " + dlg());
        View labels = main.findViewById(R.id.RegistrationButtonLabels);
        System.out.println("labels " + labels + " vis " + (labels==null?-1:labels.getVisibility()));
        if (labels != null) labels.performClick();
        AppRun.idle();
        System.out.println("REG1 " + AppRun.texts(main) + " dlg " + dlg());
        android.widget.ListView lv = main.findViewById(R.id.ListViewSelectLabel);
        System.out.println("list " + lv.getCount());
        shadowOf(lv).performItemClick(0);
        AppRun.idle();
        System.out.println("REG2 " + AppRun.texts(main));
        ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText("newbie");
        ((EditText) main.findViewById(R.id.RegistrationEditTextPassword)).setText("pass1234");
        ((EditText) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText("pass1234");
        ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).setText("new@example.com");
        ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).setText("612345678");
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        System.out.println("REG3 " + AppRun.texts(main) + " dlg " + dlg());
        AppRun.idle();
        System.out.println("REG4 " + AppRun.texts(main) + " dlg " + dlg());
        System.out.println("state " + AppRun.app().userAccountHandler.getUserState() + " acct " + EngineStandIn.getAccount("newbie"));
        if (EngineStandIn.getAccount("newbie") != null) System.out.println("country " + EngineStandIn.getAccount("newbie").countryId + " wxx " + EngineStandIn.getAccount("newbie").wxxProduct + " email " + EngineStandIn.getAccount("newbie").email + " nums " + AppRun.app().userAccountHandler.getPhoneNumberInfo().phoneVerifyInfoList.size());
        System.out.println("HEADER " + AppRun.texts(nav.getHeaderView(0)));
    }

    static View findText(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) { android.view.ViewGroup g=(android.view.ViewGroup)v; for (int i=0;i<g.getChildCount();i++){ View r=findText(g.getChildAt(i),t); if(r!=null) return r;} }
        return null;
    }
    @Test
    public void pages() throws Exception
    {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        EngineStandIn.setUrlPort(server.getAddress().getPort());
        EngineStandIn.setFeature(6, true);
        MainActivity main = AppRun.startMain();
        AppRun.logOn("alice", "secret12", 12.5f);
        com.google.android.material.bottomnavigation.BottomNavigationView bn = main.findViewById(R.id.bottom_navigation);
        System.out.println("topup visible " + bn.getMenu().findItem(R.id.nav_topup).isVisible());
        bn.setSelectedItemId(R.id.nav_settings);
        AppRun.idle();
        System.out.println("SHEET " + AppRun.texts(main));
        View acc = findText(main.getWindow().getDecorView(), "Account");
        System.out.println("acc " + acc);
        View card = acc; while (card != null && !(card instanceof solredor.MobileVoip.ui.widgets.SettingsCardview)) card = (View) card.getParent();
        System.out.println("card " + card);
        if (card != null) card.performClick();
        AppRun.idle();
        System.out.println("ACC " + AppRun.texts(main) + " frags " + main.getSupportFragmentManager().getFragments());
        android.webkit.WebView wv = main.findViewById(R.id.WebViewAccount);
        System.out.println("wv " + wv + " url " + (wv==null?null:shadowOf(wv).getLastLoadedUrl()));
        main.onBackPressed(); AppRun.idle();
        bn.setSelectedItemId(R.id.nav_topup);
        AppRun.idle();
        android.webkit.WebView tw = main.findViewById(R.id.WebView);
        System.out.println("TOPUP " + AppRun.texts(main) + " url " + (tw==null?null:shadowOf(tw).getLastLoadedUrl()) + " data " + (tw==null?null:(shadowOf(tw).getLastLoadData()==null?null:shadowOf(tw).getLastLoadData().data)));
        server.stop(0);
    }
    @Test
    public void misc()
    {
        MainActivity main = AppRun.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        main.findViewById(R.id.ButtonForgotPassword).performClick();
        AppRun.idle();
        System.out.println("forgot " + AppRun.nextStarted() + " toast " + (ShadowToast.getLatestToast()==null?null:AppRun.texts(ShadowToast.getLatestToast().getView())));
        main.findViewById(R.id.ButtonForgotUserName).performClick();
        System.out.println("forgotU " + AppRun.nextStarted());
        AppRun.logOn("alice", "secret12", 12.5f);
        nav.getMenu().performIdentifierAction(R.id.nav_credit, 0);
        AppRun.idle();
        System.out.println("credit " + AppRun.nextStarted() + " toast " + (ShadowToast.getLatestToast()==null?null:AppRun.texts(ShadowToast.getLatestToast().getView())) + " dlg " + dlg());
        System.out.println("purchase " + AppRun.app().userAccountHandler.getInAppPurchase().getState());
        main.onBackPressed(); AppRun.idle();
        System.out.println("back " + dlg() + " frags " + main.getSupportFragmentManager().getFragments() + " bs " + main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed(); AppRun.idle();
        System.out.println("back2 " + dlg());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        System.out.println("after yes " + AppRun.app().userAccountHandler.getUserState() + " " + main.isFinishing());
    }

    static String chain(View v) { StringBuilder b=new StringBuilder(); while (v!=null) { b.append(v.getClass().getSimpleName()).append(v.getId()==View.NO_ID?"":"#"+v.getResources().getResourceEntryName(v.getId())).append(":").append(v.getVisibility()).append(" < "); v = v.getParent() instanceof View ? (View) v.getParent() : null; } return b.toString(); }
    @Test
    public void loader()
    {
        EngineStandIn.addAccount("alice", "secret12", 1.5f);
        MainActivity main = AppRun.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText("alice");
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("secret12");
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        System.out.println("C1 " + chain(main.findViewById(R.id.LoggingInText)) + " text=" + ((TextView)main.findViewById(R.id.LoggingInText)).getText());
        System.out.println("C2 " + chain(main.findViewById(R.id.EditTextSettingsName)));
        View t = findText(main.getWindow().getDecorView(), "OFF"); System.out.println("C3 " + chain(t));
        AppRun.idle(50);
        System.out.println("C4 " + chain(main.findViewById(R.id.LoggingInText)) + " text=" + ((TextView)main.findViewById(R.id.LoggingInText)).getText());
    }

    @Test
    public void actionbar()
    {
        MainActivity main = AppRun.startMain();
        View login = main.findViewById(R.id.actionbar_login);
        System.out.println("AB " + chain(login));
        ((View) login.getParent()).performClick();
        AppRun.idle();
        System.out.println("AB2 " + main.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName()));
    }
}
