// Stand-in for com.google.android.gms.analytics.GoogleAnalytics of play-services-analytics-impl,
// which is not served. Only the members the app calls; it records nothing and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun)
    {
    }

    /**
     * The tracking id is ignored here, unlike the library.
     */
    public Tracker newTracker(String trackingId)
    {
        return new Tracker();
    }
}
