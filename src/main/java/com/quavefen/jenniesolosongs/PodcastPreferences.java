/*
 * Reads the user's chosen playback source from the app's default shared preferences.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "playback_source" preference; STREAM when unset.
     */
    public static PlaybackSource getPlaybackSource(Context context) {
        // The stored string must match a constant name exactly; any other value makes valueOf
        // throw IllegalArgumentException.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", PlaybackSource.STREAM.name()));
    }
}
