// Stand-in for com.google.android.gms.analytics.Tracker of play-services-analytics-impl, which is
// not served. Only the members the app calls; it records nothing and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
    Tracker()
    {
    }

    public void enableAutoActivityTracking(boolean enabled)
    {
    }

    public void enableExceptionReporting(boolean enabled)
    {
    }

    public boolean isInitialized()
    {
        return true;
    }

    public void setScreenName(String screenName)
    {
    }

    public void send(Map<String, String> params)
    {
    }
}
