package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery screen: grid, photo menu, wallpaper, share, Up.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder holding the photos named by the index array; photo() prepends it.
     */
    private static final String FOLDER = "Gallery192842/gallery_922174_683406_192842/";
    /**
     * Row positions in the long-press menu, in the order longPressOffersWallpaperAndShare asserts.
     */
    private static final int WALLPAPER = 0, SHARE = 1;

    private Gallery192842 activity;
    private String[] photos;
    /**
     * Kept so tests can read the rows the activity inserted.
     */
    private MediaStoreStandIn mediaStore;

    /**
     * The device's media store as an app of targetSdk 28 sees it: it takes rows naming a file by
     * path (Robolectric's own refuses those). Nothing is indexed before.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The values of every insert, in order; all other operations do nothing and return null or
         * zero.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id equals the row count, so the first insert yields id 1 and the second id 2,
            // which is why two wallpaper copies get different data URIs.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Each test starts with no thumbnail loaded, so the grid loads them
        Field cache = ThumbnailCache.class.getDeclaredField("instance");
        // The field is private and static, so reflection with setAccessible is needed and the
        // target object is null.
        cache.setAccessible(true);
        cache.set(null, null);
        // Thumbnails load at once; their results come with idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under the media store authority, so the activity's resolver calls for media
        // store URIs reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Gallery192842.class).setup().get();
        idle();
        // File names in the order the grid is checked against; photo(i) reads the i-th of them.
        photos = activity.getResources().getStringArray(R.array.Gallery192842_photo_index_files);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler);
    }

    /** Long-presses the photo's cell; returns the context menu shown. */
    private AlertDialog longPress(int position) {
        // Fails the test at once if the cell handles no long click; idling lets the dialog show.
        assertTrue(grid().getChildAt(position).performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int position, int menuRow) {
        shadowOf(longPress(position)).clickOnItem(menuRow);
        idle();
    }

    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The caller hands the stream over; try-with-resources closes it even when copying fails.
        try (InputStream stream = in) {
            stream.transferTo(out);
        }
        return out.toByteArray();
    }

    private byte[] photo(int position) throws IOException {
        return read(activity.getAssets().open(FOLDER + photos[position]));
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Returns the intent the started chooser offers, after checking it is a chooser. */
    private Intent chosen() {
        // Each call consumes one recorded start, so a second call sees the next one or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void gridShowsEveryPhotoInOrderUnderTheTitleAboveTheAd() throws IOException {
        // The launcher offers the gallery
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        // The activity must be among those answering the launcher intent for this package.
        assertTrue(activity.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(Gallery192842.class.getName())));
        assertEquals(activity.getString(R.string.Gallery192842_activity_title),
                activity.getSupportActionBar().getTitle());
        // The ad container holds exactly one child.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(photos.length, grid().getChildCount());
        for (int i = 0; i < photos.length; i++) {
            ImageView thumbnail = grid().getChildAt(i).findViewById(R.id.thumbnail);
            byte[] bytes = photo(i);
            // Pixel (48, 48) of the full photo is compared with pixel (1, 1) of the thumbnail
            // bitmap; a mismatch names the file.
            int expected = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(48, 48);
            assertEquals(photos[i], expected, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1));
        }
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        ListAdapter rows = longPress(0).getListView().getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), rows.getItem(WALLPAPER).toString());
        assertEquals(activity.getString(R.string.photo_context_menu_share), rows.getItem(SHARE).toString());
    }

    @Test
    public void wallpaperCopiesPhotoUnderUniqueNameAndOffersIt() throws IOException {
        grantStorage();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "JenniE - 'SoLo' SonGs");
        choose(2, WALLPAPER);
        // The first copy takes the plain name.
        File copy = new File(folder, "wallpaper.jpg");
        assertArrayEquals(photo(2), read(new FileInputStream(copy)));
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());

        // A second copy takes wallpaper1.jpg, leaves the first file as it was, and gets a new URI
        // with id 2.
        choose(1, WALLPAPER);
        assertArrayEquals(photo(1), read(new FileInputStream(new File(folder, "wallpaper1.jpg"))));
        assertArrayEquals(photo(2), read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
        assertNotEquals(attach.getData(), chosen().getData());
    }

    @Test
    public void wallpaperWithoutPermissionAsksThenGoesOn() {
        choose(0, WALLPAPER);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // The shadow records a permission request as a started activity; the null after it shows
        // no chooser starts until the result arrives.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        grantStorage();
        // Delivering the grant resumes the wallpaper flow, which then starts the chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void wallpaperExplainsBeforeAskingWhenDue() {
        // With a rationale due, the screen shows an explaining dialog first and requests nothing
        // yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, WALLPAPER);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button then issues the request, with code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareOffersPhotoStreamTheProviderServes() throws IOException {
        choose(3, SHARE);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI opens through the resolver to the same bytes as the asset and reports a
        // JPEG type.
        assertArrayEquals(photo(3), read(activity.getContentResolver().openInputStream(stream)));
        assertEquals("image/jpeg", activity.getContentResolver().getType(stream));
    }

    @Test
    public void wallpaperChangeToastOnlyOnceAfterARequest() throws Exception {
        // A wallpaper change with no wallpaper request pending shows no toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        grantStorage();
        // The user closes the chooser, and the wallpaper is changed elsewhere
        choose(0, WALLPAPER);
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // The screen sets the wallpaper itself only before KitKat, where it raises this flag
        // (Robolectric's WallpaperManager.setStream fails on SDK 35)
        Field pending = Gallery192842.class.getDeclaredField("wallpaperPending");
        pending.setAccessible(true);
        // Raising the private flag by reflection stands in for the screen setting the wallpaper
        // itself.
        pending.set(activity, true);
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Only the first of the two broadcasts shows a toast, so the flag is spent by one change.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWithNoAppForTheChooserTriesThePlatformPicker() {
        grantStorage();
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // chooser start fails here.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(0, WALLPAPER);
        // The platform's picker is a chooser too, which finds nothing here either
        assertEquals(activity.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAPhotoOpensNothing() {
        // The click is handled, yet no activity starts.
        assertTrue(grid().getChildAt(0).performClick());
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upInToolbarStartsParentScreen() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The Up button is the toolbar's ImageButton child; clicking it starts the parent
            // screen by class name and finishes this one.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.quavefen.jenniesolosongs.Audio488962", up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
