package app.callcontrol;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.NonWidgets.AudioRoute;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.SmartVoip.R;

import shared.MobileVoip.MobileApplication;

/**
 * Singleton class for the application call control functionality
 */
public class CallController
{
    /**
     * The instance is created on the first getInstance call.
     */
    private static CallController             instance;
	private static PowerManager 			  powerManager = null;

    protected CallController() { }

    /**
     * currentActivity, wakeLock and activeCallCount are static, so every caller shares one copy.
     */
    private static BaseActivity currentActivity = null;
    private static PowerManager.WakeLock wakeLock=null;
    private static int activeCallCount=0;
    //////////////////////
    ///    accessors   ///
    //////////////////////

    /**
     * Retrieves the singleton instance
     *
     * @return The singleton instance
     */
    public static CallController getInstance()
    {
        if(instance==null)
            instance = new CallController();

        return instance;
    }

	// Releases the resources started by the call activity
    private void releaseActivity(final BaseActivity activity)
    {
    	// The entire release runs under CLock. The finally block exits the trace and unlocks even
    	// if a step throws.
    	CLock.getInstance().myLock();
    	TraceLog.enter();
			
    	try
    	 {
        	// The call service leaves the foreground only while it is bound; unbinding follows for
        	// any non-null activity.
        	if (activity != null && activity.getMobileVoipApplication().isServiceBound())
        	{
    			activity.getMobileVoipApplication().getCallService().stopForeground(true);
        	}
        	
        	if (activity != null)
        	{
        		activity.getMobileVoipApplication().unbindCallService();
        	}
        	
        	if ((activity!=null) && (activity instanceof CallActivity))
        	{
        		((CallActivity) activity).stopCallActivity();
    		}
        	
        	// This decrement runs even for a null activity; the count itself never drops below
        	// zero.
        	decrementActiveCallCount(activity);
        
    	 }
    	finally
    	{
	    	TraceLog.exit();
	    	CLock.getInstance().myUnlock();
    	}
    }
    // Switches off the screen while a call is going on and the proximity of the phone is detected.
    public void setProximityLock(BaseActivity activity, Boolean isCalLOnGoing) {
    	// Any failure in this method, including a missing field on the device, falls to the
    	// Throwable handler and is only logged.
    	String methodname="PROXIMITY_SCREEN_OFF_WAKE_LOCK";
    	try
    	{
    		
    		 // Obtain the proximity screen wake lock through reflection since this feature
    		 // it is not available on every phone.
    		    Class powerManagerClass = PowerManager.class;
           final int proximityScreenOffWakeLock = powerManagerClass.getField(methodname).
                            getInt(null);
    		
    		// The PowerManager and the wake lock are created once, from the first activity passed
    		// in, and reused for every later call.
    		if(powerManager==null)
    			powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    		if(wakeLock==null&&powerManager!=null) //create a new wake lock if not available yet
    		{
    			// if the name of the lock is null or empty set it as class name.
    			String lockname = activity.getResources().getString(R.string.hello);
    			if(lockname==null||lockname.isEmpty())
    				lockname = this.getClass().getName();
    			wakeLock=powerManager.newWakeLock(proximityScreenOffWakeLock, 
    					lockname);
    		}
    		if(wakeLock!=null&&powerManager!=null)
    		{
    			// Each branch checks isHeld first, so repeated calls with the same flag never
    			// stack acquisitions and never release a lock that is not held.
    			if(isCalLOnGoing)	//if call is going on
    			{
    				if(!wakeLock.isHeld())	//check if it is held already
    				{
    	    		wakeLock.acquire(); //switches off screen
    				}	
    			}
    			else	//if call is not going on
    			{
    				if(wakeLock.isHeld())	//check if the wake lock is held
    				{
    					wakeLock.release(); //release the lock and switches the screen.
    					
    				}	
    			}
    		} 
    		
    	} 
    	catch (Throwable ignore)
    	{ // NoSuchFieldException, IllegalAccessException, IllegalAccessException
    		Logger.error("MobileVoip","",ignore);
    	}
    }

    ////////////////////////
    ///    operations	 ///
    ////////////////////////

    /**
     * Starts a voip or gathers information about called number to do a callback decision.
     *
     * @param dest The phone number to call
     * @param displayName The display name for the call
     * @param activity the baseActivity
     */
    public boolean startCall(String accid, String dest, String displayName, BaseActivity activity)
    {
    	MobileApplication app = (MobileVoipApplication)((BaseActivity) activity).getApplication();
    	// The activity is recorded before placing the call so that stopCallActivity and count
    	// broadcasts can reach it later.
    	currentActivity = activity;
    	return app.callManager.tryStartCallBack(activity, accid, dest, displayName);
    }
    
    /**
     * Starts a voip which has been requested by a direct dialer app
     *
     * @param dest The phone number to call
     * @param activity the baseActivity
     */
    
    public  boolean startDirectCall(String accid,String dest,BaseActivity activity)
    {
    	final MobileApplication app = (MobileVoipApplication)((BaseActivity) activity).getApplication();
    	currentActivity = activity;
    	return app.callManager.startCall(accid, dest, activity);
    }

    public void stopCallActivity (BaseActivity activity)
    {
    	Logger.info("CALLCONTROL",
                 "@@@@@@@@@@@@@ StopCallActivity @@@@@@"+activity+"("+currentActivity+")");
        
        if (activity != null)
        {
            releaseActivity(activity);
        }
        
        // Also release currentActivity if it is not the same
        if (currentActivity != null && currentActivity != activity)
        {
            releaseActivity(currentActivity);
        }
    }
    

    public void decrementActiveCallCount(BaseActivity activity )
    {
    	// The count floors at 0, so a stop without a matching increment leaves it at 0 rather than
    	// going negative.
    	if (activeCallCount  >  0)
    	{
    		activeCallCount -- ;
    	}
    	
    	Intent broadcast = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
    	broadcast.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT",activeCallCount);
    	Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {"+ Integer.toString(activeCallCount) + "}");
    	
    	// The broadcast goes out through currentActivity. If none is recorded, the count still
    	// changes but no broadcast is sent.
    	Activity broadcaster = currentActivity;
    	if (broadcaster != null)
    	{
    		broadcaster.sendBroadcast(broadcast);
    	}
    }
    
    public int getActiveCallCount ()
    {
    	return activeCallCount;
    }
    
    public void incrementActiveCallCount(BaseActivity activity )
    {    	
    	activeCallCount ++ ;
    	Intent broadcast = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
    	broadcast.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT",activeCallCount);
    	Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {"+ Integer.toString(activeCallCount) + "}");

    	// The activity passed in must be non-null, since it sends the broadcast.
    	activity.sendBroadcast(broadcast);
    	
    }

    /**
     * Places a call with the given number and display name
     * @param type The type to use for the call
     * @param phoneNumber The phone number to call
     * @param displayName The displayname for the number
     * @param activity the activity
     */
    public void placeCall(String accid,int type, String phoneNumber, String displayName, BaseActivity activity)
    {
    	final MobileApplication app = (MobileVoipApplication) activity.getApplication();
    	currentActivity = activity;
        // Emergency numbers never reach the audio route or the call-type switch below.
        if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {

            Intent callIntent = new Intent(Intent.ACTION_CALL);

            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            activity.startActivity(callIntent);
        }
        else {
        	
        	// An empty number does nothing at all.
        	if (phoneNumber.length() > 0)
	        {
        		// The audio route is applied for every type, including top-up and messages, which
        		// only navigate.
        		AudioRoute.getInstance().apply();

	            // Each matched branch records one analytics event with a count of 1 after its
	            // action. An unmatched type does nothing beyond the audio route.
	            switch (type) {
	                case R.id.fab_local_access_type:
	                	app.callManager.startLocalAccessCall(activity,phoneNumber, displayName);                    
	                	app.getServiceManager().sendEventWithValue(accid, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	                    break;
	                case R.id.fab_call_back_type:
	                	app.callManager.startCallBackNoCallerId(activity,phoneNumber, displayName);
	                	app.getServiceManager().sendEventWithValue(accid, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	                    break;
	                case R.id.fab_topup_type:
	                    Bundle bundle = new Bundle();
	                    bundle.putString("phonenumber", phoneNumber);
	                    activity.navigateToTab(R.id.nav_topup, bundle);
	                    app.getServiceManager().sendEventWithValue(accid, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	                    break;
	                case R.id.fab_voip_type:
                        // The call manager gets the first chance to handle the call;
                        // activity.startCall runs only when it returns false.
                        if (!app.callManager.checkCallerIdRequired(type, phoneNumber,displayName))
                        {
                            activity.startCall(type,phoneNumber, displayName);
                        }
	                	app.getServiceManager().sendEventWithValue(accid, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	                    break;
	                case R.id.fab_sms_type:
	                	Bundle smsBundle = new Bundle();
	                	smsBundle.putBoolean("new", true);
	                	smsBundle.putString("number", phoneNumber);
	                	smsBundle.putString("name", displayName!=null?displayName:"");
	                	activity.navigateToTab(R.id.nav_messages, smsBundle);
					    app.getServiceManager().sendEventWithValue(accid, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
	                    break;
	            }
	        }
        }
    }
 
}
