package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.core.log.Logger;

/**
 * The service the call screen binds while a call runs. AppCommunicationControl puts it in the
 * foreground with the active-call notification, so the call keeps running when the app is not on
 * screen.
 */
public class ActiveCallService extends Service
{
    /**
     * Hands the bound client this service.
     */
    public class ServiceBinder extends Binder
    {
        /**
         * Returns the instance itself, which a client can only use from the same process.
         */
        public ActiveCallService GetService()
        {
            return ActiveCallService.this;
        }
    }

    /**
     * One binder for all clients. Every bind gets this same object.
     */
    private final IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.debug("ACTIVECALLSERVICE", "[" + getClass().getName() + "] onBind()");
        return binder;
    }
}
