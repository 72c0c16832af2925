/*
 * Handles each request on the IntentService worker thread, one request at a time. getFolder maps
 * the ringtone type to a public folder. copyTrack writes the file there. register finds or creates
 * the file's MediaStore row. RingtoneManager then makes that row the default, and reading it back
 * decides whether the broadcast is RINGTONE_SET or ERROR.
 */
package com.quavefen.jenniesolosongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm: copies it into the
 * public folder for that type, registers it with MediaStore and makes it the type's default.
 * Broadcasts (local) RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.quavefen.jenniesolosongs.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so any exception or failed check still produces exactly one broadcast,
        // and that broadcast reports failure.
        String result = ERROR;
        try {
            // A missing item makes copyTrack throw NullPointerException, which is caught below and
            // reported as ERROR.
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // Defaults to -1 when absent, which getFolder rejects.
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            // Arguments are evaluated before the call, so an invalid type throws in getFolder
            // before any file is written.
            File copy = copyTrack(item, intent.getStringExtra(AUDIO_FOLDER), getFolder(type));
            Uri row = register(copy, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
            // The platform skips, without an exception, a sound whose type it can't read.
            if (row.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                result = RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the result is broadcast whether or not a step failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private static File getFolder(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The folder may not exist yet; copyTrack creates it.
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /**
     * Copies a bundled asset (folder + "/" + uri) or a remote file (by URL) into the folder, under
     * the track's file name. A failed copy leaves no file behind.
     */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
        // Uses the last path segment, so a uri of "songs/a.mp3" is saved as "a.mp3". An existing
        // file of that name in the folder is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File copy = new File(dir, name);
        InputStream in;
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // A non-200 response fails before the output file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ?
                    folder + "/" + item.uri : item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            copy.delete();
            // The exception is rethrown so onHandleIntent broadcasts ERROR.
            throw e;
        } finally {
            // The input stream closes on success and on failure alike.
            in.close();
        }
        return copy;
    }

    /**
     * Inserts the copy into MediaStore with the type's flag, or updates the row it already has.
     */
    private Uri register(File copy, AudioItem item, int type) throws IOException {
        // The absolute path is also the key for finding an existing row, so repeating a request
        // for the same file updates its row instead of adding a second one.
        String path = copy.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : copy.getName());
        values.put(MediaStore.MediaColumns.SIZE, copy.length());
        // The guess is made from the file extension; if the extension is unknown, no MIME type is
        // written.
        String mimeType = URLConnection.guessContentTypeFromName(copy.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the flag for this type is written; update changes only the columns it is given, so
        // a row already flagged for another type keeps that flag. getFolder has already rejected
        // other types, so the final branch means alarm.
        values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE :
                type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION :
                MediaStore.Audio.Media.IS_ALARM, true);

        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        // -1 stands for "no row yet" because MediaStore ids are positive.
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id < 0) {
            Uri row = resolver.insert(table, values);
            if (row == null) {
                // A null insert result becomes an IOException, so the broadcast reports ERROR.
                throw new IOException("MediaStore refused " + path);
            }
            return row;
        }
        resolver.update(table, values, MediaStore.MediaColumns._ID + "=?",
                new String[] { String.valueOf(id) });
        // The update's row count is not checked; the returned uri is built from the id that was
        // found.
        return ContentUris.withAppendedId(table, id);
    }
}
