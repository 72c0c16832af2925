/*
 * Looks up a framework boolean resource through Resources.getSystem, which needs no Context.
 */
package com.quavefen.jenniesolosongs;

import android.content.res.Resources;

/**
 * Whether this device lets apps set the wallpaper at all.
 */
public final class WallpaperRestrictions {
    private WallpaperRestrictions() {
    }

    /**
     * @return true on builds that turn the platform's wallpaper service off (the framework's
     * config_enableWallpaperService); readable without a context, so static initializers can use it
     */
    public static boolean isRestricted() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
        // An id of 0 means this build lacks the resource, and that counts as not restricted.
        return id != 0 && !system.getBoolean(id);
    }
}
