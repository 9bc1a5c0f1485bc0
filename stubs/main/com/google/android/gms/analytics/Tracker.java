// Stand-in for com.google.android.gms.analytics.Tracker of play-services-analytics-impl, which is
// not served. Only the members the app calls; nothing is sent: each hit is written to the log
// (tag GAv4, as the library's verbose logger does), with the screen name set last.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
    private String screenName;

    Tracker()
    {
    }

    public void enableAutoActivityTracking(boolean enabled)
    {
    }

    /**
     * Empty here; the library installs a handler that reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enabled)
    {
    }

    public boolean isInitialized()
    {
        return true;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params)
    {
        Map<String, String> hit = new TreeMap<String, String>(params);
        if (screenName != null)
        {
            hit.put("screen", screenName);
        }
        Log.v("GAv4", "Hit delivery requested: " + hit);
    }
}
