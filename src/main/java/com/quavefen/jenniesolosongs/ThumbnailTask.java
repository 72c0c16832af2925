/*
 * Decodes one asset image off the main thread at a reduced sample size, stores it in
 * ThumbnailCache, and then shows it on the main thread. The target size is the view's layout
 * width, read once in the constructor. The view is held through a WeakReference, so a running task
 * does not keep a discarded view reachable. The tag check in onPostExecute drops the result when
 * the view has meanwhile been bound to another path.
 */
package com.quavefen.jenniesolosongs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads an asset photo scaled down to about the thumbnail's size, caches it, and shows it in the
 * view if the view's tag still names that photo (a recycled view may show another one by then).
 */
public class ThumbnailTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final WeakReference<ImageView> viewRef;
    private final String assetPath;
    private final Resources resources;
    private final ThumbnailCache cache;
    private final int size;

    public ThumbnailTask(ImageView view, String assetPath) {
        viewRef = new WeakReference<ImageView>(view);
        this.assetPath = assetPath;
        resources = view.getResources();
        cache = ThumbnailCache.getInstance(view.getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Missing layout params, or a non-positive width such as MATCH_PARENT's -1, leave size at
        // 0 or below. That skips the sampling loop, so the image is decoded at full size.
        size = params != null ? params.width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. decode
            // opens a fresh stream on each call, so the real decode below reads the asset again
            // from its start.
            decode(options);
            // The largest power-of-two step that keeps both sides at least the thumbnail's size
            options.inSampleSize = 1;
            // With a 1000x800 photo and size 200, the sample size doubles to 2 (500x400) and then
            // to 4 (250x200). It stops there because 1000 / 8 = 125 < 200, so the bitmap decodes
            // at 250x200.
            while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            // decodeStream returns null for data it cannot decode. Nothing is cached then, and
            // onPostExecute leaves the view as it is.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // The entry is stored here on the background thread, so it is cached even when the
            // view has gone by the time onPostExecute runs.
            cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            Log.w("ThumbnailTask", "Cannot read " + assetPath, e);
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = resources.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally, so a decode that throws still releases the asset stream.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView view = viewRef.get();
        if (drawable != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
