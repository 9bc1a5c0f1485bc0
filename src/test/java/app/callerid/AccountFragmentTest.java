/*
 * Opens the Account card of the settings sheet after a log-on and checks the WebView it shows
 * against a local HTTP server. The server only supplies a real port: EngineStandIn.setUrlPort
 * makes the engine's auto-login address point at it. The WebView client's callbacks are then
 * called by hand to play the page loads. Without setUrlPort there is no address to load.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** The account page: the settings sheet's "Account" shows the engine's auto-login page in a WebView. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest
{
    private HttpServer site;
    private String base;
    private MainActivity main;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        main = AppRun.startMain();
        AppRun.logOn("alice", "secret12", 12.5f);
    }

    @After
    public void stop()
    {
        // Stops at once, freeing the port for the next test.
        site.stop(0);
    }

    /**
     * Depth-first search for a TextView whose text equals title; it returns that view's parent, or
     * null if nothing below view matches.
     */
    private static View cardTitled(View view, String title)
    {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = cardTitled(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private WebView openAccount()
    {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        AppRun.idle();
        // The title's parent need not be the clickable card, so parents are climbed until one
        // takes clicks.
        View card = cardTitled(main.getWindow().getDecorView(), "Account");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        AppRun.idle();
        return main.findViewById(R.id.WebViewAccount);
    }

    /**
     * The smallest request the client needs: a GET for the main frame, with a gesture and no
     * headers.
     */
    private static WebResourceRequest request(final String url)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void accountPageLoadsTheEngineUrlAndShowsItOnceTheDashboardIsReached()
    {
        EngineStandIn.setUrlPort(site.getAddress().getPort());
        WebView page = openAccount();
        // The engine's address carries the logged-on user name as a query parameter.
        assertEquals(base + "/autologin?user=alice", shadowOf(page).getLastLoadedUrl());
        TextView loading = main.findViewById(R.id.loading_text);
        assertEquals(View.VISIBLE, loading.getVisibility());

        // Called by hand, as the WebView would call it on reaching the dashboard; only then does
        // the loading text hide and the page show.
        shadowOf(page).getWebViewClient().onPageFinished(page, base + "/account/dashboard/");
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void buyCreditPagesAreHeldBackUntilTheDashboardLoaded()
    {
        EngineStandIn.setUrlPort(site.getAddress().getPort());
        WebView page = openAccount();
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Before the dashboard has loaded, the client takes over buy-credit links, and when such a
        // page finishes it sends the WebView to the dashboard instead.
        assertTrue(client.shouldOverrideUrlLoading(page, request(base + "/account/buy_credit/")));
        client.onPageFinished(page, base + "/account/buy_credit/");
        assertEquals(base + "/account/dashboard/", shadowOf(page).getLastLoadedUrl());

        client.onPageFinished(page, base + "/account/dashboard/");
        // Once the dashboard has finished loading, buy-credit links load normally.
        assertFalse(client.shouldOverrideUrlLoading(page, request(base + "/account/buy_credit/")));
    }

    @Test
    public void withoutAnUrlFromTheEngineTheErrorIsShown()
    {
        WebView page = openAccount();
        assertEquals(null, shadowOf(page).getLastLoadedUrl());
        // The error text takes the place of the loading text.
        assertEquals(main.getString(R.string.VCCBError_default),
                ((TextView) main.findViewById(R.id.loading_text)).getText().toString());
    }
}
