/*
 * Drives the music screen's long-press row menu through MusicScreenHarness. Each test picks an
 * entry by its label with rowMenu, then lets queued work run with host.runUntil until a condition
 * holds. The checks cover dialogs, toasts, started activities, the MediaStore rows a test provider
 * records, and AudioCacheService's state. serve is overridden so the live stream's status page
 * returns fixed numbers, and so a test can hold every server answer on a latch to act while work
 * is still pending.
 */
package com.quavefen.jenniesolosongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The music screen's row menu: track info, sounds, share, playback and the download cache.
 */
public class Audio488962RowMenuTest extends MusicScreenHarness {
    /**
     * The status page body behind the live row's info. trackInfoOfBundledRemoteAndLiveTracks
     * expects 12 listeners, 9 unique, a peak of 30, a maximum of 100 and 128 kbps from it.
     */
    final String page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
    /**
     * Volatile because serve runs on server threads while the test thread sets and releases the
     * latch. While it is null, answers go out at once.
     */
    volatile CountDownLatch hold;

    @Override
    byte[] serve(String path) {
        try {
            if (hold != null) {
                // Waits at most ten seconds, so a test that never counts down still ends. await's
                // boolean result is ignored, so the answer is sent even after a timeout.
                hold.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            return null;
        }
        // Only /7.html is replaced; every other path gets the harness's own answer.
        return path.equals("/7.html") ? page.getBytes() : super.serve(path);
    }

    /**
     * Registers the given title and fixed album, artist and year for a data source, so
     * Robolectric's metadata retriever reports them when that source is read.
     */
    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
    }

    /** Opens the row's track info and returns the info dialog's fields (null: hidden). */
    private String[] info(int position) {
        // A fresh screen each time: Robolectric's showDialog prepares a managed dialog only when
        // it creates it, and its removeDialog does not dismiss it.
        open();
        // Counting the dialogs already shown lets shown + 1 find this call's progress dialog,
        // which comes just after the context menu, even when earlier dialogs are still in the
        // list.
        int shown = ShadowDialog.getShownDialogs().size();
        rowMenu(position, "Track info");
        // The context menu, the progress dialog, then (when the fetch ends) the info dialog
        Dialog progress = ShadowDialog.getShownDialogs().get(shown + 1);
        assertTrue(progress instanceof ProgressDialog);
        // The latest dialog stops being the progress dialog only once the fetch has ended and the
        // info dialog has been shown.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] fields = new String[6];
        int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text };
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // Fields that aren't VISIBLE become null, matching the nulls in the expected arrays.
            fields[i] = (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return fields;
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        // The metadata is registered under a data source built from this asset's descriptor,
        // offset and length, the same values that describe row 0's bundled file.
        try (AssetFileDescriptor fd = app.getAssets().openFd(PlaylistManagerTest.FOLDER + "/track1.wav")) {
            tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Tagged One");
        }
        tag(DataSource.toDataSource(remoteUrl), "Tagged Remote");

        // Rows 0 and 2 show their tag titles instead of the list's titles, and the shoutcast field
        // stays hidden for files.
        assertArrayEquals(new String[] { "Tagged One", "Artist", "Album", "2016", null, "A bundled track" },
                info(0));
        assertArrayEquals(new String[] { "Tagged Remote", "Artist", "Album", "2016", null,
                "A track fetched from the server" }, info(2));
        // The live info joins its lines with the platform line separator, so the expected text is
        // built with the same separator.
        String n = System.getProperty("line.separator");
        assertArrayEquals(new String[] { "Live Radio" + n + n + "Band - Song", null, null, null,
                "Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
                        + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", "The live stream" }, info(3));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        // Holding the status page keeps the fetch running while the progress dialog is cancelled.
        hold = new CountDownLatch(1);
        rowMenu(3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken while the fetch is still running, so this same task can be checked after it
        // finishes.
        InfoLoadTask<?, ?> task = screen.infoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel has been handled on the main looper, so the task is
        // already cancelled when its answer arrives.
        hold.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        // The progress dialog is still the latest one, so no info dialog followed the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void soundsAreSetAfterThePermissionsAndLiveStreamsRefused() throws Exception {
        // The test provider from SetRingtoneServiceTest is registered under MediaStore's
        // authority, and its db records the audio rows the screen inserts.
        SetRingtoneServiceTest.MediaProvider provider =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // WRITE_SETTINGS is refused through app ops, so the screen must first ask the user to
        // allow it.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        rowMenu(0, "Set as ringtone");
        // The write-settings question, then the system's settings screen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result. The op is then allowed and the result is
        // handed back, as when the user returns from that screen.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered straight to the activity's callback, and the ringtone work
        // continues from there.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so these two requests run without asking again and are
        // awaited together.
        rowMenu(1, "Set as notification sound");
        rowMenu(0, "Set as alarm sound");
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // Three rows, one per sound, although track1.wav is used twice: the ringtone and alarm
        // copies are in different folders and so have different paths.
        assertEquals(3, provider.db.compileStatement("SELECT COUNT(*) FROM audio").simpleQueryForLong());
        // Each is a whole copy in its type's folder, flagged as that type, and that type's default
        String[][] sounds = { { Environment.DIRECTORY_RINGTONES, "is_ringtone", "track1.wav" },
                { Environment.DIRECTORY_NOTIFICATIONS, "is_notification", "track2.wav" },
                { Environment.DIRECTORY_ALARMS, "is_alarm", "track1.wav" } };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(sounds[i][0]), sounds[i][2]);
            try (AssetFileDescriptor fd = app.getAssets().openFd(PlaylistManagerTest.FOLDER + "/" + sounds[i][2])) {
                assertEquals(fd.getLength(), copy.length());
            }
            // The type's flag column is part of the query, so a row that has the path but lacks
            // the flag finds no match, and longForQuery then throws.
            long id = DatabaseUtils.longForQuery(provider.db, "SELECT _id FROM audio WHERE _data=? AND "
                    + sounds[i][1] + "=1", new String[] { copy.getAbsolutePath() });
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }

        rowMenu(3, "Set as alarm sound");
        // A live stream has no file to copy, so the alarm request ends in a toast instead.
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        provider.db.close();
    }

    @Test
    public void noRingtoneWithoutAPhone() {
        rowMenu(0, "Set as ringtone");
        // The phone goes while the storage permission is asked
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Once the grant arrives the phone check runs again; with PHONE_TYPE_NONE the ringtone is
        // refused after the permission was already given.
        screen.onRequestPermissionsResult(request.requestCode, null, new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntil(() -> true);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The toast replaces the work entirely: SetRingtoneService is never started.
        assertFalse(host.ran.contains(".SetRingtoneService"));
        // Without a phone, the row menu no longer offers the ringtone entry.
        assertFalse(rowMenu(0).contains("Set as ringtone"));
    }

    @Test
    public void shareFromARow() {
        rowMenu(2, "Share");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Sharing a remote row puts its title and its URL into the text.
        assertEquals("Listening to Remote Song " + remoteUrl, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playPauseResumeAndStopFromARow() {
        // The live stream row offers no Download entry.
        assertFalse(rowMenu(3).contains("Download"));
        rowMenu(1, "Play");
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(1));
        rowMenu(1, "Pause");
        host.runUntil(audio::isPaused);
        rowMenu(1, "Resume");
        host.runUntil(audio::isPlaying);
        rowMenu(1, "Stop playback");
        host.runUntil(audio::isStopped);
        // After stopping, the play button is shown again in place of pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    @Test
    public void downloadThenDeleteTheDownload() throws Exception {
        rowMenu(2, "Download");
        // Waits until both the cache and the row's menu report the download before checking the
        // file.
        host.runUntil(() -> cache().isCached(remoteUrl) && rowMenu(2).contains("Delete download"));
        File file = new File(cache().getFilePath(remoteUrl));
        // song is the harness's body for the remote URL, so the cached file must match it byte for
        // byte.
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        rowMenu(2, "Delete download");
        // Deleting removes both the file and the cache's record of it.
        host.runUntil(() -> !file.exists() && !cache().isCached(remoteUrl));
        assertTrue(rowMenu(2).contains("Download"));
    }

    @Test
    public void aDownloadRemovedOutsideTheAppIsOfferedAgainOnTheNextStart() {
        rowMenu(2, "Download");
        host.runUntil(() -> cache().isCached(remoteUrl));
        // The file is deleted outside the app; the cache entry still reads as cached at this
        // point.
        assertTrue(new File(cache().getFilePath(remoteUrl)).delete());

        open();
        // Opening the screen again makes the cache notice the missing file and drop the entry.
        host.runUntil(() -> !cache().isCached(remoteUrl));
        assertTrue(rowMenu(2).contains("Download"));
    }

    @Test
    public void playAfterDownloadPlaysTheCopyAndResetClearsItsPosition() {
        rowMenu(2, "Play after download");
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(2));
        assertTrue(cache().isCached(remoteUrl));
        // The cached copy plays, not the stream.
        assertFalse(audio.isStreaming());

        audio.seekTo(1500);
        rowMenu(2, "Pause");
        host.runUntil(audio::isPaused);
        // Pausing records the player's position, at least the 1500 ms seek target, as the cache
        // item's progress.
        assertTrue(audio.getPosition() >= 1500);
        assertEquals(audio.getPosition(), cache().getCacheItem(remoteUrl).progress);
        rowMenu(2, "Reset track position");
        // Reset zeroes both the stored progress and the player's position.
        assertEquals(0, cache().getCacheItem(remoteUrl).progress);
        assertEquals(0, audio.getPosition());
    }

    @Test
    public void cancelADownload() {
        // The latch keeps the download waiting for the server's answer until after it has been
        // cancelled.
        hold = new CountDownLatch(1);
        rowMenu(2, "Download");
        host.runUntil(() -> rowMenu(2).contains("Cancel download"));
        rowMenu(2, "Cancel download");
        // The downloader gets the cancel (as Android hands it over at once) before the server answers
        host.runUntil(() -> true);
        hold.countDown();
        // Once the held answer arrives, the download ends CANCELLED, nothing is cached, and
        // Download is offered again.
        host.runUntil(() -> cache().getCacheItem(remoteUrl).status == CacheItem.Status.CANCELLED);
        assertFalse(cache().isCached(remoteUrl));
        assertTrue(rowMenu(2).contains("Download"));
    }
}
