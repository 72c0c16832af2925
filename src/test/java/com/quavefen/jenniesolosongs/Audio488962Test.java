/*
 * Checks the music screen's list, transport controls and options menu through MusicScreenHarness,
 * which supplies the activity, the audio service and a host whose runUntil lets queued work run
 * until a condition holds. titles reads each row's title, and saved waits for the playlist manager
 * to report SAVED. recreate rebuilds the activity and waits until its list is filled again.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The music screen's list, controls and options menu.
 */
public class Audio488962Test extends MusicScreenHarness {
    /**
     * Prefix of the playlist manager's intent actions. host.ran lists the ones that were started,
     * so tests can tell expanding from loading.
     */
    static final String PM = "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.action.";

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private void saved() {
        // Polls until the playlist manager reports SAVED, after which its playlist file exists for
        // the next start.
        host.runUntil(() -> Audio488962_PlaylistManager.getStatus(app) == LoadStatus.SAVED);
    }

    @Test
    public void listIsExpandedAndSavedOnFirstStartAndLoadedFromTheFileOnTheNext() {
        saved();
        List<String> expected = List.of("First Song", "Second Song", "Remote Song", "Live Radio");
        assertEquals(expected, titles());
        assertTrue(host.ran.contains(PM + "EXPAND"));
        // The first start must both expand the list and write the playlist file.
        assertTrue(app.getFileStreamPath("Audio488962_playlist.json").isFile());

        // Cleared so that only the second start's actions are checked.
        host.ran.clear();
        open();
        assertEquals(expected, titles());
        assertTrue(host.ran.contains(PM + "LOAD"));
        assertFalse(host.ran.contains(PM + "EXPAND"));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        play(1);
        assertEquals("Second Song", text(R.id.track_title));
        // The total time and the seek bar's maximum both follow the track's duration.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // The position updates each second while playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of main-looper time moves the shown position to 0:01.
        assertEquals("0:01", text(R.id.time_current));

        // The last track fails: playback ends and its error stays in the title
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                app.getString(R.string.Audio488962_live_stream_url)), new IOException("404"));
        row(3).performClick();
        host.runUntil(audio::isStopped);
        assertEquals("Could not play Live Radio", text(R.id.track_title));
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        // Play with no track chosen starts the first one
        click(R.id.play);
        // Play with nothing chosen starts index 0.
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));
        click(R.id.pause);
        host.runUntil(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the paused time's blink has hidden it; resuming makes it visible again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        host.runUntil(audio::isPlaying);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(1));
        assertEquals("Second Song", text(R.id.track_title));
        click(R.id.prev);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));
        assertEquals("First Song", text(R.id.track_title));

        // The user drags the seek bar
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag. 1500 ms shows as 0:01 because
        // TimeFormatter truncates to whole seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherListPlays() {
        // Another playlist is loaded in the service, so next and prev here only move the
        // highlighted row: two nexts reach row 1, and prev goes back to row 0.
        audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        // runUntil with a condition that is already true just runs the queued work, so any play
        // that had been sent would show by now.
        host.runUntil(() -> true);
        assertFalse(audio.isPlaying());
        assertEquals("other", audio.getPlaylist().id);
    }

    @Test
    public void shuffleAndRepeatCycleFromIndicatorsAndMenuAndPersist() {
        // Each click on the repeat indicator moves to the next mode, ONE_TRACK, ALL_TRACKS, OFF in
        // turn, and shows that mode's toast.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The shuffle order covers all four tracks.
        assertEquals(4, audio.getPlaylist().shuffleOrder.size());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A new screen shows the kept modes as checked menu items, and the later change to
        // sequential is also kept.
        open();
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        open();
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuNamesTheSelectedOrPlayingTrack() {
        menu(R.id.share);
        // With no track selected or playing, the shared text names the app.
        assertEquals("Listening to " + app.getString(R.string.app_name), shared());
        play(2);
        menu(R.id.share);
        assertEquals("Listening to Remote Song " + remoteUrl, shared());
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressInTheMenu() {
        saved();
        host.ran.clear();
        menu(R.id.refresh);
        // The refresh item carries an action view while the list is being expanded, and it returns
        // to null when that work ends.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        host.runUntil(() -> menuItem(R.id.refresh).getActionView() == null);
        assertTrue(host.ran.contains(PM + "EXPAND"));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAndStop() {
        menu(R.id.goto_current_track);
        // With no track playing, the menu entry only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(0);
        menu(R.id.stop);
        host.runUntil(audio::isStopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    private void recreate() {
        controller.recreate();
        // recreate produces a new activity, so screen must point to it.
        screen = controller.get();
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    private TextView infoTitle() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    }

    @Test
    public void statusAndTrackInfoDialogAreKeptAcrossRecreation() {
        play(1);
        rowMenu(0, "Track info");
        host.runUntil(() -> infoTitle() != null);
        assertEquals("First Song", infoTitle().getText().toString());

        recreate();
        // After recreation the info dialog is shown again with the same title, and the status
        // still names the playing track.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("First Song", infoTitle().getText().toString());
        assertEquals("Second Song", text(R.id.track_title));
    }
}
