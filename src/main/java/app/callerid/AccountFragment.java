/*
 * Shows the signed-in user's account page in a WebView. It asks the user account handler for an
 * auto-login URL and loads that URL when the asynchronous callback returns. onCreateView and
 * refreshPage start the request and keep its handle in urlReference; IGetUrlSuccess and
 * IGetUrlFailed clear that handle under the shared CLock and post their UI work to MainActivity's
 * UI thread. While loadingFinished is false, the WebViewClient blocks buy_credit pages, rewrites
 * them to the dashboard path and reveals the WebView only once a dashboard page finishes. onPause
 * cancels any pending request and stores lastUrlTime in the arguments bundle, where onCreate reads
 * it back.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.callcontrol.DialogBuilder;

import app.core.log.Logger;
import app.core.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

public class AccountFragment extends BaseFragment implements DialogBuilder.IGetUrl
{
    //Properties
    private WebView webView = null;
    /**
     * Holds the System.nanoTime() of the last successful URL fetch, or 0 after a failure;
     * refreshPage requests again only when more than 30 seconds have passed since this value.
     */
    private long lastUrlTime = 0;
    private WebViewClient webViewClient = null;
    /**
     * Handle returned by requestAutoLoginUrl for the pending request; -1 means none is pending,
     * and both callbacks and onPause set it back to -1.
     */
    private int urlReference = -1 ;
    private TextView loadingText;
    /**
     * False from a successful URL fetch until the first dashboard page finishes; while it is
     * false, buy_credit pages are blocked or redirected.
     */
    private boolean loadingFinished = true;
    private String paramOne;
    private String paramTwo;
    private Bundle savedWebState = null;
    //Constructor(s)
    public AccountFragment()
    {
        this.mTitle = "Account";
        // An empty arguments bundle is attached up front so that onPause always has a place to
        // store LastUrlTime.
        if ( getArguments() == null )
        {
            // for extra information
            this.setArguments( new Bundle() );
        }
    }
    //IGetUrl implementation
    @Override
    public void IGetUrlFailed()
    {
        Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");
        // A callback that arrives before onCreateView, or after the layout failed to inflate, does
        // nothing and leaves the stored handle unchanged.
        if ( webView == null )
        {
            return;
        }
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            // Resetting lastUrlTime to 0 drops the time of the last success, so the 30-second wait
            // in refreshPage no longer counts from it.
            urlReference = -1;
            lastUrlTime = 0;

            if ( MainActivity.instance != null)
            {
                // The error text is set on the activity's UI thread, because the callback itself
                // is not posted there.
                MainActivity.instance.runOnUiThread(new AccountUrlFailedRunnable(MainActivity.instance));
            }
        }
        finally
        {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }
    class AccountUrlFailedRunnable implements Runnable
    {
        final MainActivity mainActivity;
        AccountUrlFailedRunnable(final MainActivity mainActivity)
        {
            this.mainActivity = mainActivity;
        }
        @Override
        public void run()
        {
            // The fragment may be detached by the time this runs, so a null context skips the
            // update.
            if(loadingText != null && getContext() != null) {
                loadingText.setText(getContext().getResources().getString(R.string.VCCBError_default));
            }
        }
    }
    @Override
    public void IGetUrlSuccess(final String url)
    {
        Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);
        if ( webView == null )
        {
            return;
        }
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            urlReference = -1;
            // Recording the success time opens a 30-second window in which refreshPage only logs
            // that no update is needed.
            lastUrlTime = System.nanoTime();

            MainActivity.instance.runOnUiThread(new AccountUrlSuccessRunnable(url) );
        }
        finally
        {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }
    class AccountUrlSuccessRunnable implements Runnable
    {
        final String url;
        AccountUrlSuccessRunnable(final String url)
        {
            this.url = url;
        }
        @Override
        public void run()
        {
            Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + this.url );
            // Loads only when the new URL differs from the current one, ignoring case; getting the
            // page already shown again neither reloads it nor changes loadingFinished.
            if ( ( webView.getUrl() == null ) || ( webView.getUrl().equalsIgnoreCase( this.url) == false) )
            {
                // Marks the load as in progress, so the WebViewClient filters buy_credit pages
                // until a dashboard page appears.
                loadingFinished = false;
                webView.loadUrl(this.url);
            }
        }
    }
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }

        // LastUrlTime is taken from saved instance state if present, otherwise from the arguments
        // bundle that onPause writes, and defaults to 0.
        Bundle arguments = savedInstanceState;
        if ( arguments == null)
        {
            arguments = getArguments();
        }
        if ( arguments != null )
        {
            this.lastUrlTime = arguments.getLong("LastUrlTime", 0);
        }
    }
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view;

        try
        {
            view = inflater.inflate(getLayoutIds(), container, false);
        }
        catch (android.view.InflateException e)
        {
            CrashLogger.log(this.getClass().getName() + ".onCreateView() > Exception: " + e.getMessage());
            // Returning null leaves webView null, so later callbacks and refreshPage return early.
            return null;
        }
        loadingText = view.findViewById(R.id.loading_text);

        webView = (WebView)view.findViewById(R.id.WebViewAccount);
        if (webView != null)
        {
            webView.setWebChromeClient(new WebChromeClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(0x00000000);

            if (Build.VERSION.SDK_INT >= 11) {
                // The software layer type is set here and set again after every page finishes.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            this.webViewClient = new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (Build.VERSION.SDK_INT >= 11) {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    Logger.verbose("ACCOUNTFRAGMENT", "[onPageFinished] Web Page is loaded: " + url + ", m_LoadingAccountFinished: " + loadingFinished);
                    // Once loading has finished, later pages pass through without being hidden or
                    // redirected.
                    if (!loadingFinished) {
                        if (url.contains("dashboard")) {
                            // Any finished URL containing dashboard hides the loading text, shows
                            // the WebView and ends the filtering phase.
                            loadingText.setVisibility(View.INVISIBLE);
                            webView.setVisibility(View.VISIBLE);
                            loadingFinished = true;
                        } else if (url.contains("buy_credit")){
                            // replace the buy_credit part of the url by the dashboard
                            String[] parts = url.split("/");
                            StringBuilder builder = new StringBuilder();
                            for(String part:parts){
                                if(part.startsWith("buy_credit")){
                                    builder.append("dashboard/");
                                    break;
                                }
                                builder.append(part + "/");
                            }
                            // If buy_credit appears only inside a part that does not start with
                            // it, no dashboard segment is added and nothing is loaded.
                            if(builder.toString().contains("dashboard")) {
                                Logger.verbose("ACCOUNTFRAGMENT", "[onPageFinished] Load new Web Page: " + builder.toString());
                                webView.loadUrl(builder.toString());
                            }
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // buy_credit loads are stopped here, before the page renders; the dashboard
                    // rewrite happens in onPageFinished.
                    if (!loadingFinished  && url.contains("buy_credit")) {
                        Logger.verbose("ACCOUNTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");
                        view.stopLoading();
                    }else{
                        Logger.verbose("ACCOUNTFRAGMENT", "onPageStarted: " + url + ", m_LoadingAccountFinished: " + loadingFinished);
                        super.onPageStarted(view, url, favicon);
                    }
                    // The loading text is shown at every page start, blocked or not, and only the
                    // dashboard branch of onPageFinished hides it again.
                    loadingText.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = "";
                    // Before API 21 the request's URL is not read, and the WebView's current URL
                    // is used instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        url = request.getUrl().toString();
                    }else{
                        url = view.getUrl();
                    }
                    boolean shouldStop = false;
                    // Returning true cancels navigation to a buy_credit URL during the loading
                    // phase; all other navigation goes ahead.
                    if(!loadingFinished && url.contains("buy_credit")){
                        shouldStop = true;
                    }
                    Logger.verbose("ACCOUNTFRAGMENT", "[shouldOverrideUrlLoading] url: " + url + " -> Stop loading WebView!");
                    return shouldStop;
                }

            };

            webView.setWebViewClient(webViewClient);

            if (savedInstanceState != null)
            {
                // Restoring state can give the WebView a URL again, in which case the request
                // below is skipped.
                webView.restoreState(savedInstanceState);
            }
            CLock.getInstance().myLock();
            try
            {
                // The user state is checked under CLock, the same lock the callbacks take when
                // they reset urlReference.
                if ( this.getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
                {
                    Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] > GetProfileUrl()");
                    // A WebView with no URL triggers the auto-login request. An empty URL only
                    // shows the waiting message, and a page that is already loaded is left alone.
                    if ( webView.getUrl() == null)
                    {
                        loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                        urlReference = this.getApp().userAccountHandler.requestAutoLoginUrl ( this);
                    }
                    else if ( webView.getUrl().isEmpty())
                    {
                        loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                    }
                }
                else
                {
                    loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        FloatingActionButton close_subview = view.findViewById(R.id.close_subview);
        close_subview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            // A pending request is cancelled through the handler, and its handle is cleared so
            // that a later pause does not cancel it again.
            if ( urlReference != -1)
            {
                CrashLogger.log(this.getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + urlReference);
                this.getApp().userAccountHandler.cancelUrlRequest( urlReference );
                urlReference = -1;
            }
        }
        finally
        {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
        Bundle arguments = getArguments();
        if ( arguments != null )
        {
            // Written to the arguments bundle so that a later onCreate reads the same timestamp.
            arguments.putLong ( "LastUrlTime", this.lastUrlTime);
        }
        if ( webView != null)
        {
            savedWebState = new Bundle();
            webView.saveState ( savedWebState);
        }
    }
    @Override
    public void onResume ()
    {
        super.onResume();
    }
    @Override
    public void refreshPage ( boolean isFragmentVisible )
    {
        Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] Refresh Profile -> visible: " + isFragmentVisible );
        if ( webView == null )
        {
            return;
        }
        if (( this.getApp() != null ) && (isFragmentVisible))
        {
            // 30L * 1000L * 1000L * 1000L is 30 seconds in nanoseconds. If the last success was 10
            // s ago, the difference is about 10,000,000,000, so no request is made and only the
            // log line below runs.
            if ((this.getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) && (System.nanoTime() - this.lastUrlTime > (30L * 1000L * 1000L * 1000L))) {
                loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                urlReference = this.getApp().userAccountHandler.requestAutoLoginUrl ( this);
            }
            else if (this.getApp().userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn)
            {
                loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
            }
            else
            {
                Logger.verbose("ACCOUNTFRAGMENT" , "[" + this.getClass().getName() + "] Refresh Profile -> Update NOT nescessary!! (2)");
            }
        }
        super.refreshPage ( isFragmentVisible );
    }
    /**
     * Returns the layout resource that onCreateView inflates.
     */
    public static int getLayoutIds() //return the layout element ids for this fragment to be loaded
    {
        return R.layout.fragment_account;
    }
}
