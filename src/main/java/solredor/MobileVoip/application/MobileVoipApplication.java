/*
 * Configures the shared mobile platform for this app and manages the binding to ActiveCallService
 * that carries a live call. initPlatform picks an ApplicationType from the app_name string and
 * passes it, with layout, id, string and drawable resources and the MainActivity and
 * SplashScreenActivity classes, to configure. bindCallService starts an auto-creating bind, and
 * the ServiceConnection callback stores the service, marks it bound and tells
 * CallActivity.instance to start the call. unbindCallService releases the binding. The three state
 * fields are changed while the CLock lock is held, which every callback and bind method releases
 * in a finally block.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.ConfigurationStorage.IConfigurationStorage.Platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.SmartVoip.R;

import shared.MobileVoip.MobileApplication;

public class MobileVoipApplication extends MobileApplication
{
    private ActiveCallService activeCallService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so
     * unbindCallService can release a binding that never connected or was ignored during shutdown.
     */
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() 
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CLock.getInstance().myLock();
            
            TraceLog.enter();
            try 
            {
                // While the application shuts down, the binder is dropped, serviceBound stays
                // false and no call is started; bindRequested stays true so a later unbind still
                // releases the binding.
                if (!MobileVoipApplication.this.isShuttingDown())
                {
                    ActiveCallService.ServiceBinder binder = (ActiveCallService.ServiceBinder)service;

                    activeCallService = binder.GetService();

                    serviceBound = true;

                    // CallActivity.instance must already be set here; CallActivity.onCreate
                    // assigns it before it calls bindCallService.
                    CallActivity.instance.startCall();
                }
            }
            finally
            {
                TraceLog.exit();

                CLock.getInstance().myUnlock();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            CLock.getInstance().myLock();
            
            TraceLog.enter();
            try 
            {
                // The system reports a lost service process here; the binding itself remains
                // requested until unbindCallService runs.
                activeCallService = null;
                serviceBound = false;
            } 
            finally 
            {
                TraceLog.exit();

                CLock.getInstance().myUnlock();
            }
        }
    };
    
    public MobileVoipApplication()
    {
        Logger.info("MOBILEVOIPAPPLICATION", "[" + getClass().getName() + "] Constructing MobileVoipApplication");
    }
    
    @Override
    protected void initPlatform()
    {
        // Stays MobileVoip when app_name is null or matches no prefix. The prefixes are checked in
        // order on the lower-cased name and the first match wins, so the match ignores case and
        // anything after the prefix.
        ApplicationType applicationType = ApplicationType.MobileVoip;
        
        String appName = getAppName();
        if (appName != null)
        {
            if (appName.toLowerCase().startsWith("sipgo"))
            {
                applicationType = ApplicationType.SipGo;
            }
            else if (appName.toLowerCase().startsWith("yourdialer"))
            {
                applicationType = ApplicationType.YourDialer;
            }
            else if (appName.toLowerCase().startsWith("softdialer"))
            {
                applicationType = ApplicationType.SoftDialer;
            }
            else if (appName.toLowerCase().startsWith("mobicalls"))
            {
                applicationType = ApplicationType.MobiCalls;
            }
            else if (appName.toLowerCase().startsWith("callmi"))
            {
                applicationType = ApplicationType.Callmi;
            }
        }
        
        Logger.info("MV_APPLICATION", "[" + getClass().getName() + "] init()");
        
        Class className = MainActivity.class;
        
        // appName is passed for two parameters.
        configure(0, applicationType, Platform.platformAndroid, appName, appName, className, R.layout.listview_row_events_item, R.id.event_row, R.id.event_when, R.id.event_type, R.id.event_info, -1, -1, -1, R.string.app_name, R.drawable.icon, SplashScreenActivity.class);
    }

    public void bindCallService()
    {
        CLock.getInstance().myLock();
        
        TraceLog.enter();
        
        try 
        {
            // Only an already connected service blocks a new bind; that case is logged as an error
            // and nothing else happens.
            if (!serviceBound)
            {
                Logger.verbose("APPLICATION", "Bind service");

                Intent intent = new Intent(this, ActiveCallService.class);
                // BIND_AUTO_CREATE creates the service if it is not running; the result arrives
                // later on serviceConnection, not here.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
            }
            else
            {
                Logger.error("APPLICATION", "Service already bound");
            }
        }
        finally
        {
            TraceLog.exit();
            
            CLock.getInstance().myUnlock();
        }
    }

    public String getAppName()
    {
        return getResources().getString(R.string.app_name);
    }

    public ActiveCallService getCallService()
    {
        return activeCallService;
    }

    public boolean isServiceBound()
    {
        // Reads without the lock. A null service also clears the flag, so callers get false after
        // a disconnect even if serviceBound was left true.
        if (activeCallService == null)
        {
            serviceBound = false;
        }
        
        return serviceBound;
    }

    public void unbindCallService()
    {
        CLock.getInstance().myLock();
        
        TraceLog.enter();
        
        try 
        {
            Logger.verbose("APPLICATION", "Unbind service");

            // Skipped when no bind was requested, so unbinding twice or without a bind does not
            // reach unbindService.
            if (bindRequested)
            {
                unbindService(serviceConnection);
                bindRequested = false;

                serviceBound = false;
            }
        }
        finally
        {
            TraceLog.exit();
            
            CLock.getInstance().myUnlock();
        }
    }
    
}
