/*
 * Shared base for the app's screens that fixes the order of setup. onCreate calls the subclass's
 * setContentView hook, then installs the toolbar as the action bar, showing Up only when a parent
 * is reachable. onPostCreate passes the theme's primary colour to onToolbarSwatchReady unless the
 * subclass colours its window itself. onResume compares the screen's ad generation with
 * AdManager's. The toolbar's Up is resolved by NavigationHelper.findParent, which walks the
 * subclass's parent class names.
 */
package com.quavefen.jenniesolosongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view through the {@link #setContentView()}
 * hook, makes its toolbar the action bar, and takes the toolbar's Up button to the parent screen
 * when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // Ads are loaded again when AdManager.reset() was called since this screen loaded them
    private int adGeneration = AdManager.getGeneration();

    protected abstract boolean isParentReachable();

    /**
     * @return the class names of the screens that may be this screen's parent, in order of preference
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true when the screen colours its window itself; otherwise the toolbar's theme colours
     * are handed to {@link #onToolbarSwatchReady(int, int)}
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the toolbar lookup, because findViewById can only find R.id.toolbar
        // once the subclass's layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views the swatch colours exist. The theme gives the
        // toolbar's colour only; with no dark variant the screens keep the toolbar theme's colours.
        if (getSupportActionBar() != null && !getHandleCustomWindowColor()) {
            int toolbarColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
            // When getColor yields 0, read here as no colour, the subclass receives (-1, -1); the
            // dark variant is always passed as -1 here.
            onToolbarSwatchReady((toolbarColor != 0) ? toolbarColor : -1, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adGeneration is captured when the instance is built, so a screen created after a reset
        // does not reload at its first resume; only a reset since then gets here.
        if (adGeneration != AdManager.getGeneration()) {
            onDelayedAdLoad();
        }
    }

    /**
     * Called when the ads were reset while this screen was away; subclasses load theirs again and
     * call through.
     */
    public void onDelayedAdLoad() {
        // Overrides must call through, or adGeneration stays behind and every later resume reloads
        // the ads again.
        adGeneration = AdManager.getGeneration();
    }

    /**
     * The toolbar's colours are known.
     *
     * @param vibrantColor the toolbar's colour, -1 when none
     * @param vibrantDarkColor its dark variant, -1 when none
     */
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
    }

    protected void setToolbarTitle(int resId) {
        // Before onCreate installs a toolbar, or when the layout has none, the activity's own
        // title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes an options menu the subclass has inflated.
     *
     * @param keepIconColors false tints the items' icons to the toolbar's control colour
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean keepIconColors) {
        ActionBar actionBar = getSupportActionBar();
        // With keepIconColors true, or with no action bar to take a themed context from, the icons
        // keep their drawn colours.
        if (!keepIconColors && actionBar != null) {
            // 0 (transparent) marks a missing colour: -1 is white, the dark toolbar's control colour
            int color = ThemeAttributes.getColor(actionBar.getThemedContext(), R.attr.colorControlNormal);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null && color != 0) {
                    // mutate() gives this icon its own drawable state, so the tint does not spill
                    // into other uses of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is taken here only while a parent is reachable; otherwise the superclass handles the
        // home item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // The target is the first parent class name, other than this screen's own, that the
            // package manager knows as an activity of this app.
            intent.setClassName(this, NavigationHelper.findParent(this));
            // Return to the parent already on the back stack rather than stacking another one
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // When the parent was not on the back stack, CLEAR_TOP has nothing to clear, so
            // finish() is what removes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds where Up leads.
     */
    public static class NavigationHelper {
        // The navigation style whose toolbar offers Up
        private static final String STYLE_MATERIAL = "material";

        /**
         * @return true when the navigation style offers Up and one of the activity's parent class
         * names, other than its own, is a screen of this app
         */
        public boolean canNavigateToParent(AndromoActivity activity, String navigationStyle) {
            // Example: style "material" with parents {this class, a declared screen} gives true,
            // because findParent skips the first; any other style gives false without looking at
            // the parents.
            return STYLE_MATERIAL.equals(navigationStyle) && findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            // The first declared name wins, so the array acts as a preference list; an empty array
            // returns null.
            for (String className : activity.getParentClassNamesArray()) {
                // A screen is not its own parent
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo with flags 0 serves only as an existence check; the returned
                    // info is discarded.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in the manifest
                }
            }
            return null;
        }
    }
}
