/*
 * Sends every analytics call to two backends, a Google Analytics Tracker and FirebaseAnalytics,
 * built once by the constructor through initTrackers. Each send method checks each client for null
 * on its own, so one backend still reports when the other is missing. Tracker hits carry category,
 * action, label and value as separate fields. Firebase receives the category as the event name and
 * the rest as bundle parameters. Screen views become a Firebase VIEW_ITEM event with item category
 * "screen".
 */
package solredor.MobileVoip.services;

import android.content.res.Resources;
import android.os.Bundle;

import app.core.log.Logger;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import solredor.SmartVoip.R;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker
{
    private FirebaseAnalytics firebaseAnalytics;
    private MobileApplication application;
    private Tracker tracker;

    public AnalyticsTracker(MobileApplication app)
    {
        Logger.info("ANALYTICSTRACKER","[" + AnalyticsTracker.class.getName() + "] Constructing AnalyticTracker Support");
        
        this.application = app;
        
        initTrackers();
    }
    
    /**
     * Each client is created only when its field is null, so a second call keeps the existing
     * instances and only logs their state again.
     */
    private synchronized void initTrackers()
    {
        Logger.info("ANALYTICSTRACKER", "[" + getClass().getName() + "] Client is ALLOWED to start AnalyticsTracker");
        
        // Initialize Tracker.
        if (tracker == null) 
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            // Dry run off means hits are really dispatched rather than only processed locally.
            analytics.setDryRun(false);
            
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            // Activity screens and uncaught exceptions are then reported by the tracker without
            // explicit calls.
            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
        }

        // isInitialized only decides what is logged; the send methods use the tracker whenever it
        // is non-null.
        if ((tracker != null) && tracker.isInitialized())
        {
            Logger.info("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mTracker Initialized");
        }
        else
        {
            Logger.error("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mTracker NOT Initialized");
        }
        
        if (firebaseAnalytics == null)
        {
            // Obtain the FirebaseAnalytics instance.
            firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        }

        if (firebaseAnalytics != null)
        {
            Logger.info("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mFirebaseAnalytics Initialized");
        }
        else
        {
            Logger.error("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mFirebaseAnalytics NOT Initialized");
        }
    }

    public void sendEvent(String category, String action)
    {
        if (tracker != null)
        {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action);
            
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setAction(action).setCategory(category);
            
            tracker.send(eventBuilder.build());
        }
        
        if (firebaseAnalytics != null)
        {
            Resources r = application.getResources();
            
            String id = r.getString(R.string.hello);
            
            Bundle params = new Bundle();
            params.putString("action", action);
            
            // The category becomes the Firebase event name, so it must fit Firebase event-name
            // rules, while the action travels as the "action" parameter.
            firebaseAnalytics.logEvent(category, params);
        }
    }
    
    public void sendEventWithLabel(String category, String action, String label)
    {
        if (tracker != null)
        {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label);
            
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // Same as sendEvent with a label added: the label is a Tracker field and a "label"
            // bundle parameter.
            eventBuilder.setAction(action).setCategory(category).setLabel(label);
            
            tracker.send(eventBuilder.build());
        }
        
        if (firebaseAnalytics != null)
        {
            Resources r = application.getResources();
            
            String id = r.getString(R.string.hello);
            
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            
            firebaseAnalytics.logEvent(category, params);
        }
    }

    /**
     * value is unboxed by setValue and putLong, so a null value throws NullPointerException in the
     * Tracker branch, or in the Firebase branch when there is no tracker.
     */
    public void sendEventWithValue(String category, String action, String label, Long value)
    {
        if (tracker != null)
        {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
            
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setAction(action).setCategory(category).setLabel(label).setValue(value);
            
            tracker.send(eventBuilder.build());
        }
        
        if (firebaseAnalytics != null)
        {
            Resources r = application.getResources();
            
            String id = r.getString(R.string.hello);
            
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            params.putLong("value", value);
            
            firebaseAnalytics.logEvent(category, params);
        }
    }

    public void sendScreenView(String screenName)
    {
        if (tracker != null)
        {
            Logger.debug("ANALYTICSTRACKER", "screenName: " + screenName);
            
            // The screen name is set on the tracker itself, so later hits from this tracker also
            // carry it until it is changed.
            tracker.setScreenName(screenName);
            
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        
        if (firebaseAnalytics != null)
        {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }


}
