package com.quavefen.jenniesolosongs;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the gallery's photos as a grid of thumbnails and lets the user set one as wallpaper or share it.
 */
public class Gallery192842 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static so the view holders, which are static classes, can read it.
     */
    private static boolean canShare = true;
    // Wallpaper setting is turned off where restricted
    private static boolean canSetWallpaper = !WallpaperRestrictions.isRestricted();
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    // Variables used to inform user of successful wallpaper change
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;

    // Variables used to track selected photo for request-code activities
    private int selectedPosition;
    private int unusedIndex = -1;
    int permissionRequestCode;

    /**
     * -1 means the content source has not been looked up yet.
     */
    int contentSource = -1;

    // Used to size the thumbnails to fit the screen
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * Values other than 0 or 1 fall back to a list.
     */
    private int layoutMode = 1;	// 0 = list, 1 = grid

    /**
     * {@inheritDoc}
     */
    @Override
    public void openPhotoDetail(int position) {
        try {
            // Looked up by name. If the detail class is absent, a tap does nothing.
            Class<?> photoDetailClass = Class.forName("com.quavefen.jenniesolosongs.Gallery192842_Content");
            Intent intent = new Intent(Gallery192842.this, photoDetailClass);
            // CLEAR_TOP reuses a detail screen already on the back stack instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from "index_position".
            intent.putExtra("index_position", position);
            ActivityStarter.start(this, intent);
        } catch (ClassNotFoundException e) {
            // Do nothing
        }
    }

    /**
     * Copies the photo at the given index into the public pictures folder and returns the URI of the copy.
     */
    private  Uri prepareImageUri(int index, boolean fileBased) {
        String assetPath = getAssetPath(index);
        Uri assetUri = assetPath == "" ? null : Uri.parse(assetPath);
        Uri destinationUri = null;
        File outputFile = null;
        if (assetUri != null) {
            String fileName = assetUri.getLastPathSegment();
            // The extension keeps its dot, so "beach.png" gives ".png".
            String fileExtension = fileName.substring(fileName.lastIndexOf("."));

            if (fileBased) {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "wallpaper";
                    fileExtension = ".jpg";
                } else {
                    // In wallpaper mode the asset's own name is dropped and only its extension is
                    // kept, so "beach.png" is saved as wallpaper.png (or wallpaper1.png, and so
                    // on).
                    fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            } else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
            }

            File picturesFolder;
            // Save the file to the system's picture folder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Both branches give Pictures/JenniE - 'SoLo' SonGs. Before Froyo the public
                // pictures folder is built by hand from the storage root.
                picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "JenniE - 'SoLo' SonGs");
            } else {
                picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "JenniE - 'SoLo' SonGs");
            }

            if (picturesFolder.exists() == false) {
                picturesFolder.mkdirs();
            }

            String outputFileName = null;
            if (picturesFolder.getAbsolutePath() != null) {
                outputFileName = uniqueFileUri(picturesFolder.getAbsolutePath(), fileName, fileExtension);
            }

            if (outputFileName != null) {
                destinationUri = Uri.parse(outputFileName);
                if (destinationUri != null) {
                    outputFile = new File(destinationUri.getPath());
                }
            }

            if (outputFile != null) {
                try {
                    // If the copy throws, the scan broadcast is skipped and the partial copy is
                    // deleted, so the caller finds no file to offer.
                    copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
                    // Ask the media scanner to index the copy. This makes it visible to gallery
                    // apps and to the MediaStore lookup in setAsWallpaper.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    outputFile.delete();
                }
            }
        }
        return destinationUri;
    }

    /**
     * Closes an asset stream that was only read, so a failure to close loses nothing.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static String uniqueFileUri(String destinationFolder, String fileName, String fileExtension) {
        int newIndex = 0;
        String uniqueFileName = fileName + fileExtension;
        File newFile = new File(destinationFolder, uniqueFileName);
        while (newFile.exists() == true) {
            newIndex++;
            uniqueFileName = fileName + newIndex + fileExtension;
            newFile = new File(destinationFolder, uniqueFileName);
        }
        return "file://" + destinationFolder + File.separator + uniqueFileName;
    }

    /**
     * Streams the asset to the file in 8 KB chunks. Both streams are closed in finally, and errors
     * are rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor inputFile, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        // Transfer bytes from in to out
        try {
            in = new BufferedInputStream(inputFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Return the asset path of an image asset by its index
     * @param index the index of the asset in the category's asset array
     * @return a string representing the path to the asset, or empty if the index is invalid
     */
    private String getAssetPath(int index) {
        String assetPath = "";

        String[] fileNames = getResources().getStringArray(R.array.Gallery192842_photo_files);
        String category = "Gallery192842";
        // An empty entry leaves the path empty. Callers check for "" before using it.
        if (fileNames[index] != "") {
            assetPath = category + "/" + "gallery_922174_683406_192842" + "/" + fileNames[index];
        }

        return assetPath;
    }

    /**
     * Sets a photo from the specified category as the device wallpaper
     * 
     * @param index the index of the photo in the category's array list to use
     */
    private void setAsWallpaper(int index) {

        if (canSetWallpaper == false) {
            return;
        }

        // On versions before Gingerbread without a chooser, the asset stream goes straight to
        // WallpaperManager. No copy and no storage permission are needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && WallpaperCompat.canUseChooser() == false) {
            // Set the wallpaper straight from the asset stream
            String assetPath = getAssetPath(index);
            if (assetPath != "") {
                InputStream wallpaper = null;
                try {
                    // Set a flag to let the receiver know that there is a pending change to wallpaper
                    wallpaperPending = true;
                    wallpaper = getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(Gallery192842.this).setStream(wallpaper);
                    getActivityTitleForAnalytics();

                } catch (IOException e) {
                    // Fail silently, remove the pending change flag
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } finally {
                    closeQuietly(wallpaper);
                }
            }
            return;

        } else {
            String assetPath = getAssetPath(index);
            if (assetPath != "") {
                // Copy the asset into the system pictures folder for wallpaper setting
                Uri assetUri = prepareImageUri(index, canSetWallpaper);
                File assetFile = new File(assetUri.getPath());
                String filePath = assetFile.getAbsolutePath();

                // Obtain the MediaStore URI and launch the ACTION_ATTACH_DATA intent
                ContentResolver cr = getContentResolver();
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Look for an existing MediaStore row for the copied file by its path. If there is
                // one, its content URI is used. Otherwise a row is inserted if the file exists,
                // and with neither nothing is launched.
                Cursor c = cr.query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns._ID }, "_data=? ", new String[] { filePath }, null);
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (assetFile.exists() == true) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    uri = null;
                }
                if (c != null) {
                    c.close();
                }

                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grants let the app picked in the chooser read the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        // The chooser can fail to find any app. The fallbacks below are then a
                        // device-specific handler, or else setting the wallpaper directly from the
                        // asset stream.
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // Use the device-specific fallback when available
                        if (WallpaperCompat.hasFallback()) {
                            WallpaperCompat.openFallback(this);
                        } else {
                            try {
                                // If set_as activity is not available, fall back to setting the wallpaper from an input stream
                                if (assetPath != "") {
                                    InputStream wallpaper = null;
                                    try {
                                        // Set a flag to let the receiver know that there is a pending change to wallpaper
                                        wallpaperPending = true;
                                        wallpaper = getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(Gallery192842.this).setStream(wallpaper);
                                        getActivityTitleForAnalytics();

                                    } catch (IOException e) {
                                        // Fail silently, remove the pending change flag
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        closeQuietly(wallpaper);
                                    }
                                }
                            } catch (NullPointerException e) {
                                // Fail silently
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The receiver lives for the whole
        // activity, so a change that finishes while the screen is paused still gets its toast.
        registerReceiver(wallpaperReceiver, filter);

        if (contentSource == -1) {
            contentSource = ContentUtils.getContentSource(this);
        }

        setToolbarTitle(R.string.Gallery192842_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Square thumbnails sized so that at least three fit across the shorter screen side
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Together with the check below this is a ceiling: enough columns that none is wider
            // than the first size.
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < display.getWidth() / (double)thumbnailSize) {
                columnCount++;
            }

            // Resize so that columnCount thumbnails span the full width. Integer division can
            // leave a few spare pixels.
            thumbnailSize = display.getWidth() / columnCount;

            // Improve performance by indicating the list if fixed size
            recyclerView.setHasFixedSize(true);

            // Set the layout manager (default vertical orientation and no reverse)
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // Uses the column count computed above, so the grid fills the screen width.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // Specify a new adapter
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutMode == 1) {
                // Space the thumbnails apart in grid mode
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /*
     * A custom Adapter used to populate the RecyclerView.
     */
    public final static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private final LayoutInflater inflater;
        private ThumbnailCache imageLoader = null;
        private int thumbnailWidth;
        // Used to set the onClickListener on RecyclerView item rows
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context cxt, int thumbnailWidth, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(cxt);
            imageLoader = ThumbnailCache.getInstance(cxt);
            resources = cxt.getResources();
            fileNames = resources.getStringArray(photoFilesArrayId);
            this.thumbnailWidth = thumbnailWidth;
            this.clickListener = clickListener;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            // Used to set the onClickListener on RecyclerView item rows
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View v, int thumbnailWidth, PhotoClickListener clickListener) {
                super(v);
                // Store the onclick listener
                this.clickListener = clickListener;

                // Set the onclick listener
                v.setOnClickListener(this);

                // Show context menus on this cell if either sharing or wallpaper setting is enabled
                if (canSetWallpaper || canShare) {
                    // Without either action there is no context menu, so a long press does
                    // nothing.
                    v.setOnCreateContextMenuListener(this);
                }

                thumbnail = v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Set the thumbnail size before rendering to improve performance
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth);
                    thumbnail.setLayoutParams(params);
                }
            }


            /**
             *  Callback triggered when a view has been clicked
             *  Implementation of the View.OnClickListener callback
             */
            @Override
            public void onClick(View v) {
                // Attach a click listener to start the detail view on the thumbnail
                if (this.clickListener != null) {
                    // Obtain the position to which the view has been bound
                    int position = this.getAdapterPosition();
                    this.clickListener.openPhotoDetail(position);
                }
            }

            /**
             * Called when the context menu for this view is being built.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = this.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            // Create a ViewHolder instance and return it
            return new PhotoViewHolder(v, thumbnailWidth, clickListener);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            if (holder == null || holder.thumbnail == null)
                return;

            // This path must match the one getAssetPath builds. Adapter positions are also passed
            // to getAssetPath, which indexes Gallery192842_photo_files. That array must therefore
            // list the same photos in the same order as Gallery192842_photo_index_files and be at
            // least as long.
            String filename = "Gallery192842" + "/" + "gallery_922174_683406_192842" + "/" + fileNames[position];
            ThumbnailTask task = new ThumbnailTask(holder.thumbnail, filename);
            // The tag records which file this view now expects. It is cleared below when a cached
            // drawable is set directly.
            holder.thumbnail.setTag(filename);

            // If the photo is already in the cache, this will prevent it from being loaded again in the background
            BitmapDrawable d = imageLoader.getThumbnail(filename, task);
            if (d != null) {
                holder.thumbnail.setImageDrawable(d);
                holder.thumbnail.setTag(null);
            }
        }

        @Override
        public int getItemCount() {
            return fileNames.length;
        }

        Resources resources;
        String[] fileNames;
        int photoFilesArrayId = R.array.Gallery192842_photo_index_files;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        // Index views don't need to handle their own color scheme.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canNavigateToParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        int position = item.getItemId();
        // Item ids are the adapter positions from onCreateContextMenu. getAdapterPosition returns
        // -1 when the view is not bound, and such items go to the superclass.
        if (position != -1) {
            // Group ids must match the ones passed to menu.add: 1 is wallpaper and 3 is share.
            switch (group) {
                case 1:
                    if (canSetWallpaper) {
                        // The permission answer arrives later in onRequestPermissionsResult. The
                        // position is stored so that the same photo is used when the answer comes.
                        // Code 2 must match the case in that method.
                        permissionRequestCode = 2;
                        selectedPosition = position;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String textPrompt = getString(R.string.file_save_permission_request);

                                final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery192842.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                // The same listener is passed to both calls. It requests the
                                // permission only for BUTTON_POSITIVE, so any other button does
                                // nothing here.
                                builder.setMessage(textPrompt).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).create().show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }

                        } else {
                            setAsWallpaper(selectedPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (canShare == true) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            String assetPath = getAssetPath(position);
                            if (assetPath != "") {
                                // The photo is shared straight from the app's asset provider by
                                // asset path, so no copy is written and no storage permission is
                                // needed.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.quavefen.jenniesolosongs.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery192842_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the wallpaper action for the photo stored when the permission was
                    // requested.
                    setAsWallpaper(selectedPosition);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast shows only for a change this screen started, and clearing the flag limits
            // it to once per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }
}
