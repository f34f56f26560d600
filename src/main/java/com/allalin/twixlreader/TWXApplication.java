/*
 * Starts analytics when the process starts, then counts started activities to tell when the app as
 * a whole comes to the front or leaves it. The two lifecycle callbacks share the counter: the
 * first start fires the foreground tasks and the last stop fires the shutdown tasks. The other
 * lifecycle callbacks do nothing.
 */
package com.allalin.twixlreader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.allalin.twixlreader.shared.analytics.TWXAnalytics;

/**
 * Starts analytics, and opens or closes its session as the app comes to the front or leaves it.
 */
public class TWXApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities between onStart and onStop; zero means no screen of the app is visible.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        TWXAnalytics.performStartupTasks(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the 0→1 step fires; when screen A opens
        // screen B, B starts (count 2) before A stops (count 1), so no session is closed and
        // reopened.
        if (startedActivities++ == 0) {
            TWXAnalytics.performEnterForegroundTasks(this);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new value, so only the 1→0 step ends the session.
        if (--startedActivities == 0) {
            TWXAnalytics.performShutdownTasks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
