package com.minevia.journeyplanner;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker that the views report to.
 */
public class MineViaApp extends Application
{
    private Tracker tracker;

    public synchronized Tracker getTracker()
    {
        if(tracker == null)
        {
            tracker = new Tracker();
        }
        return tracker;
    }
}
