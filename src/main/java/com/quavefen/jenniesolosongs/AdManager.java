/*
 * Fills a screen's ad area with a newly built ad view of the requested format. It also keeps a
 * global generation counter that screens compare with their own copy on resume, to tell when their
 * ads must be built again.
 */
package com.quavefen.jenniesolosongs;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import adnetwork.AdView;

/**
 * Puts the ad network's ads into the screens' ad areas.
 */
public final class AdManager {
    // Bumped by reset(); screens holding ads of an older generation load them again when resumed
    private static int generation = 0;

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        load(activity, layout, AdView.Format.CONTENT);
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        load(activity, layout, AdView.Format.BANNER);
    }

    /**
     * Marks every ad shown so far as stale.
     */
    public static void reset() {
        // Any change counts, because screens test for inequality and not for a larger value; an
        // int that wraps past Integer.MAX_VALUE still differs.
        generation++;
    }

    static int getGeneration() {
        return generation;
    }

    private static void load(Activity activity, LinearLayout layout, AdView.Format format) {
        // Screens whose layout has no ad area pass null and are skipped without error.
        if (layout == null) {
            return;
        }
        // A new ad replaces the one shown before
        layout.removeAllViews();
        layout.addView(new AdView(activity, format),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
