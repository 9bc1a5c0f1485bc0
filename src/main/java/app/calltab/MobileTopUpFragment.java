/*
 * Shows a mobile top-up web page for a chosen phone number, asks the user account handler for its
 * URL and shows placeholder HTML while it waits. The phone number comes from arguments or saved
 * state, then from a one-time value in configStorage, and can later change through
 * applyPhoneNumber or a broadcast. onResume, refreshPage and the broadcast receivers start
 * requests, with urlReference holding the pending handle and lastUrlTime limiting repeats to one
 * per 30 seconds. IGetUrlSuccess and IGetUrlFailed update both fields under the shared CLock and
 * post WebView work to MainActivity's UI thread. onPause and onSaveInstanceState store phonenumber
 * and LastUrlTime, which onCreate reads back.
 */
package app.calltab;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.callcontrol.DialogBuilder;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

@SuppressLint("SetJavaScriptEnabled")
public class MobileTopUpFragment extends BaseFragment implements DialogBuilder.IGetUrl
{
    //Properties
    private WebView                         webView = null;
    /**
     * nanoTime of the last successful fetch. It is set back to 0 on failure, on a phone-number
     * change or on a user state change, so the 30-second wait no longer counts from that fetch.
     */
    private long                            lastUrlTime = 0;
    private String                          phoneNumber = "" ;
    private WebViewClient                   webViewClient = null;
    /**
     * Handle of the pending requestTopUpUrl call, or -1; refreshPage does not start a second
     * request while a handle is set.
     */
    private int                             urlReference = -1 ;
    private Bundle                          savedWebState = null;
    /**
     * Colour used in every placeholder page. refreshPage does nothing while it is null or empty,
     * but onCreate always assigns it.
     */
    private String                          fontColor = null;
    //Constructor(s)
    public MobileTopUpFragment()
    {
        this.m_eTabFragmentType = TabFragmentType.MobileTopUp;
        this.m_eBodyFragmentType = BodyFragmentType.MobileTopUp;
        this.mTitle = "Mobile Top Up";
        // Empty arguments are attached at construction so onPause can always store phonenumber and
        // LastUrlTime.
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
        Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");
        // A null WebView means the view was never built or failed to inflate, so the callback is
        // ignored.
        if ( webView == null )
        {
            return;
        }
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            urlReference = -1;
            // Forgetting the success time lets a later visible refresh request again instead of
            // waiting out the 30 seconds from that success.
            lastUrlTime = 0;
            if ( MainActivity.instance != null)
            {
                // WebView calls are posted to the activity's UI thread, because this callback is
                // not itself posted there.
                MainActivity.instance.runOnUiThread(new TopUpUrlFailedRunnable(MainActivity.instance));
            }
        }
        finally
        {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }
    class TopUpUrlFailedRunnable implements Runnable
    {
        final MainActivity mainActivity;
        TopUpUrlFailedRunnable(final MainActivity mainActivity)
        {
            this.mainActivity = mainActivity;
        }
        @Override
        public void run()
        {
            // The error string replaces the placeholder as inline red HTML.
            webView.loadData("<html><body><font color='red'>" + mainActivity.getResources().getString(R.string.VCCBError_default) + "</font></body></html>", "text/html", null);
        }
    }
    @Override
    public void IGetUrlSuccess(final String url)
    {
        Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);
        if ( webView == null )
        {
            return;
        }
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            urlReference = -1;
            // Opens the 30-second window in which a logged-on refreshPage only logs that no update
            // is needed.
            lastUrlTime = System.nanoTime();

            MainActivity.instance.runOnUiThread(new TopUpUrlSuccessRunnable(url) );
        }
        finally
        {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }
    class TopUpUrlSuccessRunnable implements Runnable
    {
        final String url;
        TopUpUrlSuccessRunnable(final String url)
        {
            this.url = url;
        }
        @Override
        public void run()
        {
            Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + this.url );
            // The case-insensitive comparison keeps a page that is already shown for the same URL
            // from reloading.
            if ( ( webView.getUrl() == null ) || ( webView.getUrl().equalsIgnoreCase( this.url) == false) )
            {
                webView.loadUrl(this.url);
            }
        }
    }
    //Methods
    public void applyPhoneNumber ( Bundle args )
    {
        // Only a non-empty number that differs from the current one is taken. Resetting
        // lastUrlTime lets the next refreshPage fetch a URL for it, while any request already
        // pending is left running.
        if ( args != null )
        {
            String phone = args.getString("phonenumber", null);
            if (( phone != null) && (phone.isEmpty() == false) && (!phone.equals(this.phoneNumber)))
            {
                this.phoneNumber = phone;
                this.lastUrlTime = 0;
            }
        }
    }
    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
    }
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        //Farbe für Text
        if(getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobilevoip")){
            fontColor = "white";
        }else if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobicalls")){
            fontColor = "gray";
        }else{
            fontColor = "white";
        }

        // Saved state wins over arguments; both carry the keys written by onSaveInstanceState and
        // onPause.
        Bundle arguments = savedInstanceState;
        if ( arguments == null)
        {
            arguments = getArguments();
        }
        if ( arguments != null )
        {
            String phone = arguments.getString("phonenumber");
            if (( phone != null) && (phone.isEmpty() == false) )
            {
                this.phoneNumber = phone;
            }
            this.lastUrlTime = arguments.getLong("LastUrlTime", 0);
        }
        // A number stored under TopUp_PhoneNumber overrides the earlier sources and is then
        // cleared, so it is applied once; the current number is passed as the lookup's default.
        String newPhoneNumber = MobileApplication.instance.configStorage.getGeneralString("TopUp_PhoneNumber", this.phoneNumber);
        if (( newPhoneNumber != null) && (newPhoneNumber.isEmpty() == false))
        {
            this.phoneNumber = newPhoneNumber;
            MobileApplication.instance.configStorage.setGeneralString("TopUp_PhoneNumber", "");
        }
    }
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view;
        // Any failure here, even an Error, is swallowed so that inflation still runs.
        try
        {
            // make sure the AsyncTask class is loaded
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore)
        {
            // ignored
        }
        try
        {
            view = inflater.inflate(getLayoutIds(), container, false);
        }
        catch (android.view.InflateException e
        )
        {
            CrashLogger.log(this.getClass().getName() + ".onCreateView() > Exception: " + e.getMessage());
            // A null view leaves webView null, so later callbacks and refreshPage return early.
            return null;
        }

        webView = (WebView)view.findViewById(R.id.WebView);
        if (webView != null)
        {
            webView.setWebChromeClient(new WebChromeClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(0x00000000);

            if (Build.VERSION.SDK_INT >= 11) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            this.webViewClient = new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The software layer type is applied again each time a page finishes.
                    if (Build.VERSION.SDK_INT >= 11) {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            };
            webView.setWebViewClient(webViewClient);

            if (savedInstanceState != null)
            {
                // A restored WebView that gets its URL back skips both the placeholder and the
                // request below.
                webView.restoreState(savedInstanceState);
            }
            CLock.getInstance().myLock();
            try
            {
                if ( this.getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
                {
                    Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] > GetMobileTopUpUrl()");
                    // With no URL yet, the waiting placeholder is shown and the top-up URL is
                    // requested for the current number; an empty URL only gets the placeholder.
                    if ( webView.getUrl() == null)
                    {
                        if (fontColor != null) {
                            if (!fontColor.isEmpty()) {
                                webView.loadData("<html><body><font color='" + fontColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                            }
                        }
                        urlReference = this.getApp().userAccountHandler.requestTopUpUrl ( this, this.phoneNumber);
                    }
                    else if ( webView.getUrl().isEmpty())
                    {
                        if (fontColor != null) {
                            if (!fontColor.isEmpty()) {
                                webView.loadData("<html><body><font color='" + fontColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                            }
                        }
                    }
                }
                else
                {
                    // A user who is not logged on sees the log-on prompt, and no request is made.
                    if (fontColor != null) {
                        if (!fontColor.isEmpty()) {
                            webView.loadData("<html><body><font color='" + fontColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
                        }
                    }
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
        return view;
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        CLock.getInstance().myLock();
        TraceLog.enter();
        try
        {
            // Cancelling the pending request and clearing its handle lets a later refreshPage
            // request again once the 30-second wait allows it.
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
            // Stored in the arguments bundle so that onCreate can read the values even when there
            // is no saved state.
            arguments.putString("phonenumber", this.phoneNumber);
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
        // Each resume refreshes as if visible, which requests a new URL when the 30-second window
        // has passed and no request is pending.
        refreshPage( true );
    }
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString ( "phonenumber", this.phoneNumber);
        outState.putLong ( "LastUrlTime", this.lastUrlTime);

        if ( webView != null)
        {
            // The WebView state goes into the same bundle that onCreateView later passes to
            // restoreState.
            webView.saveState ( outState);
        }
    }
    @Override
    public void refreshPage ( boolean isFragmentVisible )
    {
        Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] Refresh MobileTopUp -> visible: " + isFragmentVisible );
        if ( webView == null )
        {
            return;
        }
        // Nothing is loaded while the fragment is hidden or the font colour is unset, but
        // super.refreshPage runs in every case.
        if (( this.getApp() != null ) && (isFragmentVisible) && (fontColor != null) && (fontColor.isEmpty() == false))
        {
            // Example: if the last success was 40 s ago and nothing is pending, nanoTime minus
            // lastUrlTime is about 40,000,000,000, above the 30,000,000,000 limit, so the
            // placeholder shows and a new request starts. If the last success was 10 s ago, a
            // logged-on user gets only the log line below.
            if ((this.getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) && (urlReference == -1) && (System.nanoTime() - this.lastUrlTime > (30L * 1000L * 1000L * 1000L))) {
                webView.loadData("<html><body><font color='" + fontColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                urlReference = this.getApp().userAccountHandler.requestTopUpUrl ( this, this.phoneNumber);
            }
            else if (this.getApp().userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn)
            {
                webView.loadData("<html><body><font color='" + fontColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
            }
            else
            {
                Logger.debug("FRAGMENT" , "[" + this.getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
            }
        }
        super.refreshPage ( isFragmentVisible );
    }
    @Override
    protected void registerBroadcastReceivers ( BroadcastSubscription broadcastSubscription )
    {
        //register the broadcasts
        Logger.info("FRAGMENT", "[MobileTopUpFragment] - registerBroadcastReceivers: Register receivers");
        // Both subscriptions are added before the base class registers its own receivers.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new TopUpPhoneNumberReceiver() );
        broadcastSubscription.subscribe( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new CurrentUserStateChangedReceiver() );
        super.registerBroadcastReceivers( broadcastSubscription );
    }
    class TopUpPhoneNumberReceiver extends BroadcastHub.BroadcastListener
    {
        @Override
        public void receive ( Intent intent )
        {
            String phoneNumber = intent.getStringExtra ( "solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER" );
            Logger.debug( "FRAGMENT","[" + this.getClass().getName() + "] > receive(): " + phoneNumber );
            // Null, empty or unchanged numbers are ignored, so a repeated broadcast does not start
            // a new request.
            if (( phoneNumber != null) &&(phoneNumber.isEmpty() == false) && (!phoneNumber.equals(MobileTopUpFragment.this.phoneNumber)))
            {
                CLock.getInstance().myLock();
                try
                {
                    // A request still pending for the old number is cancelled so the new number is fetched.
                    if ( urlReference != -1)
                    {
                        MobileTopUpFragment.this.getApp().userAccountHandler.cancelUrlRequest( urlReference );
                        urlReference = -1;
                    }
                    // Clearing lastUrlTime along with urlReference means the 30-second wait no
                    // longer counts from the previous number's fetch.
                    MobileTopUpFragment.this.phoneNumber = phoneNumber;
                    MobileTopUpFragment.this.lastUrlTime = 0;
                    // refreshPage runs while CLock is still held.
                    MobileTopUpFragment.this.refreshPage( true);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        }
    }
    class CurrentUserStateChangedReceiver extends BroadcastHub.BroadcastListener
    {
        @Override
        public void receive ( Intent intent )
        {
            CLock.getInstance().myLock();
            try
            {
                Logger.debug( "FRAGMENT","[" + this.getClass().getName() + "] > receive(): Userstate changed");
                // Any user state change leads to a visible refresh. A logged-on user with no
                // pending request gets a new request, and a user who is not logged on gets the
                // log-on prompt.
                MobileTopUpFragment.this.lastUrlTime = 0;
                MobileTopUpFragment.this.refreshPage( true );
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
    }
    /**
     * Returns the layout resource that onCreateView inflates.
     */
    public static int getLayoutIds() //return the layout element ids for this fragment to be loaded
    {
        return R.layout.fragment_mobiletopup;
    }
}
