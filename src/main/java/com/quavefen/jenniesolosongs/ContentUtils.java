/*
 * Static helpers that read from a Context where the installed app lives, the theme's accent colour
 * and the launcher label.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the app's content and look that the screens read once.
 */
public final class ContentUtils {
    /** The app, and so its bundled content, is installed in internal storage. */
    public static final int SOURCE_INTERNAL = 0;
    /** The app, and so its bundled content, is installed on external storage. */
    public static final int SOURCE_EXTERNAL = 1;

    /**
     * The class holds only static helpers, so it has no instances.
     */
    private ContentUtils() {
    }

    /**
     * @return where the app's bundled content is read from, {@link #SOURCE_INTERNAL} or {@link #SOURCE_EXTERNAL}
     */
    public static int getContentSource(Context context) {
        // FLAG_EXTERNAL_STORAGE is one bit of the flags mask; other bits set in flags do not
        // change the answer.
        boolean external = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        return external ? SOURCE_EXTERNAL : SOURCE_INTERNAL;
    }

    /**
     * @return the theme's accent colour, 0 when the theme has none
     */
    public static int getAccentColor(Context context) {
        return ThemeAttributes.getColor(context, R.attr.colorAccent);
    }

    /**
     * @param accentColor the caller's accent colour; the name is plain text, so it carries no colour
     * @return the app's name as the launcher shows it
     */
    public static String getAppName(Context context, int accentColor) {
        // The label comes from the package manager, so it follows the app's localized label rather
        // than a fixed string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
