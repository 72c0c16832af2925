/*
 * Static checks of the platform API level decide which wallpaper routes a caller may offer.
 * openFallback starts the system's set-wallpaper chooser and shows a long toast when no activity
 * can take it.
 */
package com.quavefen.jenniesolosongs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * Ways to set the wallpaper that depend on the platform version.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /**
     * @return true where "Set as" apps can take a picture for the wallpaper (WallpaperManager came
     * with Eclair)
     */
    public static boolean canUseChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * @return true where the platform has its own wallpaper picker (since KitKat)
     */
    public static boolean hasFallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Opens the platform's wallpaper picker, from which the user picks the saved copy.
     */
    public static void openFallback(Activity activity) {
        try {
            // Wrapping ACTION_SET_WALLPAPER in createChooser lists every app that handles it under
            // the app's own title, instead of starting a single default handler.
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                    activity.getString(R.string.set_as_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
