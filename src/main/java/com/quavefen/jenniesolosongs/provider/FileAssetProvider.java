/*
 * Maps a content URI's path to an asset name and answers the provider calls made by other apps.
 * openAssetFile returns a descriptor into the packaged asset, and getType takes the MIME type from
 * the file extension. query opens that same descriptor to build a one-row cursor with the name and
 * size. All write calls throw.
 */
package com.quavefen.jenniesolosongs.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps:
 * content://com.quavefen.jenniesolosongs.provider.FileAssetProvider/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String assetPath(Uri uri) {
        // Drops the leading slash: a URI path of /music/a.mp3 names the asset music/a.mp3.
        return uri.getPath().substring(1);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // AssetManager.openFd only opens assets stored uncompressed in the package. Any
            // IOException becomes the FileNotFoundException that this method declares.
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // The extension is taken from the whole URI string. Lower-casing it lets an upper-case
        // extension such as MP3 match MimeTypeMap's table.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Gives the name and size receiving apps ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try (AssetFileDescriptor fd = openAssetFile(uri, "r")) {
            // The display name is the URI's decoded last segment, and the size is the descriptor's
            // length. try-with-resources closes the descriptor right after this row is added.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), fd.getLength() });
        } catch (IOException e) {
            // No such asset: no row
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
