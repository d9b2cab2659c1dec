package com.dalvator.songs;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen later, once an interstitial ad is done.
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}
