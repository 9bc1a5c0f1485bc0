/*
 * Checks when the mobile top-up tab appears in the bottom navigation and what its WebView loads.
 * The first test points the engine's URLs at a local HttpServer and turns engine feature 6 on
 * before the app starts. The second test turns the feature on only after a first logon. Both tests
 * open the tab through openTopUp, which selects the menu item, lets posted work run and returns
 * the WebView the screen then shows.
 */
package app.calltab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** Mobile top-up: a logged-on user of a service with top-up gets the tab, a WebView on the engine's URL. */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpFragmentTest
{
    private WebView openTopUp(MainActivity main)
    {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_topup);
        AppRun.idle();
        return main.findViewById(R.id.WebView);
    }

    @Test
    public void topUpTabShowsThePageTheEngineAnswers() throws Exception
    {
        // Port 0 lets the system choose a free port, which the test reads back both for the engine
        // and for the expected URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
        try
        {
            EngineStandIn.setUrlPort(site.getAddress().getPort());
            EngineStandIn.setFeature(6, true);
            MainActivity main = AppRun.startMain();
            MenuItem tab = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_topup);
            // The tab is hidden before logon, even with the feature on.
            assertFalse(tab.isVisible());
            AppRun.logOn("alice", "secret12", 12.5f);
            assertTrue(tab.isVisible());

            WebView page = openTopUp(main);
            // Only the prefix is compared, so any query the engine adds after /topup is accepted.
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:" + site.getAddress().getPort() + "/topup"));
        }
        finally
        {
            // stop(0) closes the server at once, also when an assertion above has failed.
            site.stop(0);
        }
    }

    @Test
    public void theTabNeedsTheServiceFeatureAndAFailedUrlRequestShowsTheError()
    {
        MainActivity main = AppRun.startMain();
        MenuItem tab = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_topup);
        AppRun.logOn("alice", "secret12", 12.5f);
        // Without the feature, a logged-on user does not get the tab.
        assertFalse(tab.isVisible());

        EngineStandIn.setFeature(6, true);
        // The feature is switched on only after the first logon, so the test signs out and logs on
        // again before it expects the tab.
        AppRun.app().userAccountHandler.signOut();
        AppRun.idle();
        AppRun.logOn("alice", "secret12", 12.5f);
        assertTrue(tab.isVisible());
        WebView page = openTopUp(main);
        // No URL reached the WebView; instead it got loaded data holding the default error text.
        assertEquals(null, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadData().data.contains(main.getString(R.string.VCCBError_default)));
    }
}
