/*
 * Launches an activity for the caller; when no installed activity matches the intent, it logs a
 * warning and returns instead of letting ActivityNotFoundException reach the caller.
 */
package com.quavefen.jenniesolosongs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * Starts a screen, leaving the caller where it is when nothing takes the intent.
 */
public final class ActivityStarter {
    private ActivityStarter() {
    }

    public static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ActivityStarter", "No activity for " + intent, e);
        }
    }
}
