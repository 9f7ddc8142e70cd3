/*
 * Turns activity pause and resume callbacks into background and foreground notifications on a
 * Tracker. A pause schedules a check 500 ms later, and a resume before then cancels it, so
 * switching activities is not reported as leaving the app. The shared resumed flag is cleared only
 * by that check, and foreground() is sent only on the first resume or on one after the check
 * fired.
 */
package com.jallario.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.jallario.device.Logger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final String CALLBACK_TAG = "com.jallario.Callbacks";
    private static final String NOT_INITIALIZED_MESSAGE = "Need to initialize with Tracker instance";

    /**
     * Stays null if the constructor gets null, and each lifecycle method then only logs an error.
     */
    private Tracker tracker = null;

    /**
     * Created during construction, so the delayed check runs on the looper of the constructing
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept so the next pause or resume can cancel the pending check.
     */
    private Runnable backgroundRunnable;

    private boolean resumed = false;
    private boolean active = true;
    public static final int BACKGROUND_DELAY_MS = 500; // in milliseconds

    public ActivityCallbacks(Tracker tracker) {
        if (tracker == null) {
            Logger.error(CALLBACK_TAG, NOT_INITIALIZED_MESSAGE);
            return;
        }

        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        if (tracker == null) {
            Logger.error(CALLBACK_TAG, NOT_INITIALIZED_MESSAGE);
            return;
        }

        active = true;

        if (backgroundRunnable != null) {
            handler.removeCallbacks(backgroundRunnable);
        }

        handler.postDelayed(
                (backgroundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (resumed && active) {  // 没有其他活动就是退到后台
                            resumed = false;
                            tracker.background();
                        }
                    }
                }), BACKGROUND_DELAY_MS
        );

        tracker.onBackgroundTime(now());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (tracker == null) {
            Logger.error(CALLBACK_TAG, NOT_INITIALIZED_MESSAGE);
            return;
        }

        active = true;
        // Example: A pauses at 0 ms and B resumes at 200 ms; resumed is still true, so no
        // foreground() is sent and the check is cancelled.
        boolean wasBackground = !resumed;
        resumed = true;

        if (backgroundRunnable != null) {
            handler.removeCallbacks(backgroundRunnable); // 又切换回前台
        }

        if (wasBackground) {
            tracker.foreground();
        }

        tracker.onForegroundTime(now());
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    protected long now() {
        return System.currentTimeMillis();
    }
}
