/*
 * Resolves the launcher activity named by the "screen" property, starts it under Robolectric and,
 * for the music screen only, waits until its list has items. It then measures, lays out and draws
 * the window's decor view into a bitmap saved as a PNG. Order matters: the AsyncTask executor is
 * replaced before the activity is built, and the main looper is idled before each layout pass so
 * that posted work shows in the picture.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts one screen as the device would and writes a screenshot of it to target/&lt;screen&gt;.png:
 * mvn -B -q test -Dtest=Start -Dscreen=Gallery192842 (or Audio488962), each by its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio488962");
        Context context = RuntimeEnvironment.getApplication();
        // The launcher entry whose activity is the named screen
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = null;
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // Only an exact fully qualified name in the app's own package matches, so a screen
            // name with a subpackage prefix or a wrong case leaves info null.
            if (entry.activityInfo.name.equals(context.getPackageName() + "." + screen)) {
                info = entry;
            }
        }
        assertNotNull("No launcher entry for " + screen + " in the manifest", info);
        // An explicit component makes the built activity receive the same launcher intent it would
        // get from the device.
        intent.setClassName(context, info.activityInfo.name);

        // Background loads (thumbnails) run on the main thread, their results are delivered by idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This throws ClassCastException if the launcher entry names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The music screen binds its services and shows the list its playlist manager sends
        ServiceHost host = screen.equals("Audio488962") ? ServiceHost.forMusicScreen() : null;
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (host != null) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Both checks are needed, because the adapter may still be null when the loop starts.
            host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0));
        }

        View decor = activity.getWindow().getDecorView();
        // With xhdpi's density of 2, the 360x640dp qualifiers give 720 by 1280 pixels here.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // A second pass runs the work posted during the first layout and lays out again any views
        // it changed.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the stream fails if target does not
        // exist, and an existing file is overwritten.
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
