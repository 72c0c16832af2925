/*
 * Shows a playlist of audio tracks with transport controls and per-track context actions, while
 * AudioService does the playback and AudioCacheService keeps the downloads. At creation the
 * playlist comes from one of two places: if it is expandable, Audio488962_PlaylistManager loads it
 * from a saved file, and otherwise it is built directly from four parallel string-array resources.
 * The result reaches the screen through the playlist field and refreshList. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so service
 * callbacks and status broadcasts only arrive between those two calls. Most UI updates first ask
 * isServicePlayingOurPlaylist whether the service holds this screen's list. Repeat and shuffle
 * modes are written to and re-read from shared preferences on every use.
 */
package com.quavefen.jenniesolosongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus. Each context-menu entry stores the track position as its item id and
 * an action code as its group id, and onContextItemSelected dispatches on that pair.
 */
public class Audio488962 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Builds the string "audio_event" by lowercasing the activity type and appending a fixed
     * suffix; nothing here depends on the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the outcome of load, expand, save and error requests sent to
     * Audio488962_PlaylistManager. It is only registered between onStart and onStop, so results
     * that arrive while the activity is stopped are not handled here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying must be computed before the playlist field is replaced, because afterwards
            // isSameAs would compare against the new list. A service with no playlist at all
            // counts as playing ours, so it is handed the loaded list below.
            if ("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The saved playlist has been loaded

                // Check to see if the service is currently playing our list
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Preserve the repeat and shuffle modes as they are currently set
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat and shuffle modes come from shared preferences, so whatever modes
                // were saved inside the loaded file are overwritten with the user's current
                // choice.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded list is read from the manager's static current-playlist slot, which
                // savePlaylist and expandPlaylist also write to. A null result leaves the screen
                // as it was.
                Playlist loadedPlaylist = Audio488962_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current list with the loaded one, keeping
                    // the repeat and shuffle modes the same
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncing before refreshList lets the new list take over the service's current
                    // index and player state before the adapter draws the rows, so the playing
                    // track is highlighted at once.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Immediately re-save the playlist
                    savePlaylist();

                    // This is only done when the service was on our list (or had none). A service
                    // playing another screen's list keeps that list.
                    if (isPlaying) {
                        // The service was playing our playlist, so give it the loaded one
                        audioService.setPlaylist(playlist);
                        // Every place in this class that hands the service a list also resets
                        // errorCount to 0, so the failure count starts fresh for that list.
                        audioService.errorCount = 0;
                    }

                    // Refresh the UI because everything may have changed
                    refreshPlaybackState();

                    // refreshPlaybackState stops the blinker on its idle path, so a paused state
                    // has to restart blinking explicitly.
                    if ((audioService != null) && isServicePlayingOurPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        // Restart blinking if we’re in the paused state
                        startBlinking();
                    }
                }

            } else if ("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();

            } else if ("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist has just been expanded

                // Check to see if the service is currently playing our list
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Preserve the repeat and shuffle modes as they are currently set
                Playlist.RepeatMode repeat = getRepeatMode();
                // Same handling as a loaded list, except there is no immediate re-save, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // When expansion produced no list, only the progress spinner is cleared below; the
                // current playlist stays.
                Playlist loadedPlaylist = Audio488962_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same hand-over rule as the loaded case: only a service already on this list,
                    // or with no list, receives the expanded one.
                    if (isPlaying) {
                        // The service was playing our playlist, so give it the expanded one
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // This runs even when no list came back, so the spinner started by expandPlaylist
                // or onCreate is always removed once expansion finishes.
                hideRefreshMenu();

            } else if ("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Handle errors
                String statusString = intent.getStringExtra(
                        "com.quavefen.jenniesolosongs.PlaylistManager.extra.STATUS");
                // A broadcast without a status extra is ignored.
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
                    // constant, so the extra must be an exact enum name.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion changes the UI: it clears the refresh spinner
                        // that expandPlaylist turned on. Load and save errors are absorbed
                        // silently.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions. Both branches take no action,
     * so the outcome of SetRingtoneService is not shown on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavefen.jenniesolosongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We’ve set the phone ringtone
            } else if ("com.quavefen.jenniesolosongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time label, title and button updates. Every
     * action is dropped while the service holds some other list, so one screen never shows
     * another's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the service isn’t playing from our list,
            // then we want to ignore all status updates

            if (!isServicePlayingOurPlaylist()) {
                return;
            }

            // STATE_CHANGED is the only action that also redraws the list rows (below the switch),
            // so row state icons follow the player state.
            if ("com.quavefen.jenniesolosongs.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state of a track changed

                String stateString = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.STATE");
                intent.getIntExtra("com.quavefen.jenniesolosongs.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // While preparing, the pause button is shown and the position is reset to
                    // zero, because no duration or position is known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset to zero while preparing
                        if (seekBar != null) {
                            // seekBar may be null here, since onStop clears it and only
                            // refreshPlaybackState or the Stopped case look it up again.
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped is the one state that looks the seek bar up itself, so the bar is
                    // reset even if no refresh has run since the last onStop.
                    case Stopped:
                        // Make sure we’re not showing any progress and not
                        // blinking

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows a real track. If it already
                        // reads the no-track text, that text is kept.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackState re-reads the duration and position from the service
                    // and, while the service is playing, schedules progressUpdater to keep the bar
                    // moving.
                    case Playing:
                        // Initialize the progress bar back to where it last was
                        refreshPlaybackState();

                        // Make sure the proper play/pause image is showing
                        updatePlayPauseButtons(true);

                        // Stop blinking since we are playing
                        stopBlinking();
                        break;

                    // Pausing starts the blinker, and the next Playing, Preparing or Stopped state
                    // stops it again.
                    case Paused:
                        // Make sure the proper play/pause image is showing
                        updatePlayPauseButtons(false);

                        // Start blinking the position text
                        startBlinking();
                        break;
                }

                // recyclerView is set in onCreate before any receiver is registered, so it is not
                // null by the time a broadcast arrives.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quavefen.jenniesolosongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position changed

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0. The same number drives the bar's
                    // progress and the formatted current-time label.
                    int position = intent.getIntExtra("com.quavefen.jenniesolosongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.quavefen.jenniesolosongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The metadata or status description changed
                String statusText = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.NOW_PLAYING_TEXT");

                // The local statusText here shadows the field of the same name; the field is
                // reached below through Audio488962.this.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    // This mirrors the Stopped state change: once playback has stopped, new text
                    // for a track that was showing is blanked rather than displayed, while a
                    // no-track title stays as is.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (Audio488962.this.statusText != null) &&
                            !Audio488962.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);

            } else if ("com.quavefen.jenniesolosongs.broadcast.TRACK_CHANGED".equals(action)) {
                // The current playing track changed

            } else if ("com.quavefen.jenniesolosongs.broadcast.ERROR".equals(action)) {
                // Handle errors
                String errorMessage = intent.getStringExtra("com.quavefen.jenniesolosongs.extra.ERROR_MESSAGE");

                // Error messages replace the title line. A broadcast without a message leaves the
                // title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Each run of the task flips the current-time label between visible and invisible.
     * startBlinking posts the task and stopBlinking removes it.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
        @Override
        public void run() {
            // Blink the “Current Time” label to indicate a paused state

            if (currentTimeView != null) {
                // Nothing happens until currentTimeView has been found, which occurs the first
                // time setCurrentTimeText runs.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stays -1 until onCreate reads the display's rotation.
     */
    private int displayRotation  = -1;
    private View trackInfoView;

    /**
     * Both colours are replaced in onCreate by applyThemeColors. controlColor tints the active
     * controls, and indicatorColor tints the shuffle and repeat indicators when they are off.
     */
    private int controlColor     = 0xdfffffff;
    private int indicatorColor   = 0xdfffffff;
    /**
     * -1 means not computed yet; onCreate fills it from ContentUtils once and the share fallback
     * text uses it.
     */
    int accentColor              = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * The track-info fields back the info dialog (id 2). onPrepareDialog reads them, and they are
     * saved and restored through the instance-state bundle so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is saved
     * as a parcelable, and onCreate treats a restored one as a pending info request.
     */
    AudioItem pendingTrack;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound         = false;
    private boolean serviceBindRequested = false;
    /**
     * The task currently fetching track details. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * True while the info dialog is showing. It is cleared by the dialog's OK and cancel handlers
     * and decides whether onSaveInstanceState records the scroll position.
     */
    boolean showingTrackInfo;
    private int toolbarColor;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread. The
     * info-task callbacks use it to change dialogs.
     */
    private final Handler    handler   = new Handler();

    private static boolean defaultEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together these hold a ringtone request across the permission dialogs; -1 means none is
     * pending. The type codes 1, 2 and 3 equal the context-menu group ids and are also used as the
     * storage-permission request codes.
     */
    private int pendingRingtoneType                     = -1;
    private int pendingTrackPosition                    = -1;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in the instance state and
     * compared against the no-track string to decide when a title may be replaced.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlaybackSource playbackSource          = PlaybackSource.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast created lazily by showToast and reused, so a new message replaces the text of
     * the previous one.
     */
    private Toast toast                            = null;
    /**
     * Non-null from the first startPlaybackSync of a start until onStop cancels and clears it,
     * which limits the cache reconciliation to one run per start.
     */
    private PlaybackSyncTask playbackSyncTask;
    private boolean ringtoneMenuEnabled            = true;
    private boolean notificationMenuEnabled        = true;
    private boolean alarmMenuEnabled               = true;
    private boolean shareMenuEnabled               = true;
    private boolean shareMenuVisible               = true;
    /**
     * True when the playlist comes from the manager's load or expand rather than from resources
     * built in onCreate. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean retainedForConfigChange;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once, by whichever of refreshList and onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack                      = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and also null when the refresh item was removed from
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu then
     * replays showRefreshMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * May be swapped for the service's own Playlist instance in onServiceConnected, so that both
     * sides then share one current index.
     */
    private Playlist playlist;
    private CacheEventListener cacheBinding;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. A disconnect keeps
     * the reference.
     */
    private AudioService audioService;
    /**
     * Needed, together with playlist, before startPlaybackSync will run. The context actions fall
     * back to intents sent to the service when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // Used for blinking the “current time” label
    private boolean blinkOn = false;

    // The last unparsable HTML received
    volatile String lastBadHtml;

    /**
     * Applies the mode to the service, to the local list and to the indicator, then stores its
     * enum name under REPEAT_MODE, which getRepeatMode reads back. A null or empty message means
     * no toast, as used by the options-menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // The preference is what later reads rely on: getRepeatMode returns it before it ever
        // looks at the playlist or the service.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage synchronously; its success flag is not checked.
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the local list and then brings the service's list to the same order when the
     * sizes allow it. The name is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object than ours, even for the same list, so
        // its mode and order are set separately.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean done = false;
                // The local order is reused when the service list is empty or has the same size.
                // For example, a local order of 10 positions is copied onto a 10-item service
                // list, but a 12-item service list is reshuffled on its own.
                if ((playlist != null) && (playlist.shuffleOrder != null) &&
                           ((servicePlaylist.items       == null) ||
                                   (servicePlaylist.items.size() == 0) ||
                                   (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // The order is copied into a new ArrayList, so later changes to one list's
                    // order do not affect the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    done = true;
                }
                if (!done) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Written even when neither list exists, so the next getShuffleMode, and any later
        // expansion, uses the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button appears only when a pause is requested and the service holds our list;
     * otherwise the play button is shown. Exactly one of the two is visible whenever both views
     * are found.
     */
    private void updatePlayPauseButtons(boolean forceShowPause) {
        // Using isServicePlayingOurPlaylist keeps a track playing from another screen from
        // switching this screen's buttons to pause.
        boolean showPause = forceShowPause && isServicePlayingOurPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text from whichever metadata is non-empty. A title with album "Live" and
     * artist "Band" gives "Song (Live, Band)", and a title with only a year gives "Song (year)". A
     * track with a link appends its URI after a space. Without a title only the URI is used. A
     * null item puts an empty string into the listening_to template.
     */
    private String buildListeningText(AudioItem audioItem) {
        String msgTrackTitle = "";

        if (audioItem != null) {
            String trackName     = audioItem.title;
            String album         = audioItem.album;
            String artist        = audioItem.artist;
            String year          = audioItem.year;

            boolean hasTrackName = (trackName != null) && (trackName.length() > 0);
            boolean hasAlbum     = (album != null) && (album.length() > 0);
            boolean hasArtist    = (artist != null) && (artist.length() > 0);
            boolean hasYear      = (year != null) && (year.length() > 0);

            // The parenthesised part is only added after a title, and the album, artist and year
            // keep that order with comma separators.
            if (hasTrackName) {
                msgTrackTitle = trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    msgTrackTitle += " (";
                    if (hasAlbum) {
                        msgTrackTitle += album;
                        if (hasArtist) {
                            msgTrackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            msgTrackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            msgTrackTitle += artist;
                            if (hasYear) {
                                msgTrackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                msgTrackTitle += year;
                            }
                        }
                    }
                    msgTrackTitle += ")";
                }
                // The link is added only on the titled path; the untitled branch below already
                // uses the URI as the whole text.
                if (audioItem.hasLink()) {
                    if (msgTrackTitle.length() > 0) {
                        msgTrackTitle += " ";
                    }
                    msgTrackTitle += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    msgTrackTitle = audioItem.uri;
                }
            }
        }

        // listening_to is a format string taking one argument, so an empty msgTrackTitle still
        // returns non-empty template text.
        return getString(R.string.listening_to, msgTrackTitle);
    }

    /**
     * True for any non-null string other than lastBadHtml. onPrepareDialog uses it to skip
     * fetching stream metadata for a URI stored as lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Runs in the background to reconcile AudioCacheService's records for every playlist item with
     * the files actually on storage and with what the service is playing. It returns a Boolean
     * saying whether any record changed, and only then does onPostExecute redraw the list.
     */
    final class PlaybackSyncTask extends AsyncTask {
        /**
         * Set by startPlaybackSync before execute. The task reads playlist, audioService and
         * audioCacheService through this reference.
         */
        Audio488962 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // With no playlist or no cache service the task returns false and the list is not
            // redrawn.
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                String externalState = Environment.getExternalStorageState();

                // Read-only media counts as mounted, because these checks only need the files to
                // exist and be readable.
                boolean mediaMounted = (Environment.MEDIA_MOUNTED.equals(externalState)) ||
                            (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState));

                // Read once per run, so changing the setting during a run does not affect the
                // items still to be processed.
                boolean cachingEnabled        = CacheSettings.isEnabled();

                if (activity.audioService != null) {
                    // Determine whether the service is playing this playlist
                    boolean serviceIsPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the currently playing item from the service (if any)
                    AudioItem currentAudioItem = null;
                    // When the service is on another list, a placeholder item stands in, and
                    // serviceIsPlayingThisPlaylist, which is false, already excludes every row
                    // from the playing-state update.
                    if (serviceIsPlayingThisPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    // Reconcile the cache state with the playlist
                    for (int i = 0, limit = activity.playlist.size(); i < limit; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Rows are matched to the service's current item by normalized URI,
                            // ignoring case, not by object identity. This works across the
                            // separate Playlist instances.
                            String sourceUri = audioItem.uri;

                            // Determine whether this item is the current one being
                            // played in this playlist

                            boolean matchesServicePlaylistCurrentItem =
                                    ((currentAudioItem != null) &&
                                            (audioItem.uri != null) &&
                                            (currentAudioItem.uri != null)) &&
                                            (AudioItem.normalizeUri(
                                                    audioItem.uri).equalsIgnoreCase(
                                                            AudioItem.normalizeUri(
                                                                    currentAudioItem.uri)));

                            // Make sure the cache status isn’t stale

                            if (activity.audioCacheService.hasFile(sourceUri)) {
                                // Only items that already have a cache record are reconciled; the
                                // others can still receive a playing status further down.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                                // A cached record loses its cached flag when storage is not
                                // mounted, when the record has no file name, or when the file at
                                // getFilePath no longer exists.
                                if (cacheItem.isCached) {

                                    // Clear the cached flag if the file no longer exists
                                    if (!(mediaMounted &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(sourceUri))).exists())) {
                                        activity.audioCacheService.markCached(sourceUri, false);
                                        result = true;
                                    }

                                } else {

                                    // Set the status to downloaded or none
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // A DOWNLOADED record that is not yet marked cached is
                                        // promoted to cached if its file exists, and otherwise
                                        // reset to NONE. Either way the row changes, so result is
                                        // set.
                                        if (mediaMounted &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(sourceUri)).exists())) {
                                            activity.audioCacheService.markCached(sourceUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                // The status is taken from the record fetched above, so it decides
                                // both the queued-download case and the stale-playback case below.
                                CacheItem.Status cacheStatus = cacheItem.status;

                                // Start queued downloads when caching is enabled

                                if (cachingEnabled &&
                                        (cacheStatus == CacheItem.Status.QUEUED)) {
                                    // Queued downloads are only requested for remote items that
                                    // are not live streams, since a live stream has no file to
                                    // download.
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                } else {
                                    // Stop items that are no longer being played
                                    if (((cacheStatus == CacheItem.Status.PLAYING) ||
                                            (cacheStatus == CacheItem.Status.STREAMING)) &&
                                            (!(serviceIsPlayingThisPlaylist &&
                                                    matchesServicePlaylistCurrentItem))) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current item on this list is reset to STOPPED,
                                        // which removes stale indicators left by earlier playback.
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update the state of the item the service is playing

                            if (serviceIsPlayingThisPlaylist && matchesServicePlaylistCurrentItem) {
                                // The current item gets STREAMING or PLAYING according to
                                // isStreaming, or PAUSED. A stopped service leaves its status as
                                // it is.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(sourceUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.Status.STREAMING :
                                                    CacheItem.Status.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Reconcile the cache state with the items in the playlist
                    for (int i = 0, limit = activity.playlist.size(); i < limit; i++) {
                        // Without a bound audio service nothing can be playing, so this pass only
                        // repeats the file-existence checks and never touches playing states.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;

                            if (activity.audioCacheService.hasFile(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);

                                if (cacheItem.isCached) {

                                    // Clear the cached flag if the file no longer exists
                                    if (!(mediaMounted &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(sourceUri)).exists()))) {
                                        activity.audioCacheService.markCached(sourceUri, false);
                                        result = true;
                                    }

                                } else {

                                    // Set the status to downloaded or none

                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (mediaMounted &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(sourceUri)).exists())) {
                                            activity.audioCacheService.markCached(sourceUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast gets a Boolean.
            boolean update = ((Boolean) result).booleanValue();
            // A cancelled task does not redraw, and neither does an unchanged result or a missing
            // list.
            if (!isCancelled() && update && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the sync task once a start, as soon as both the playlist and the cache service are
     * there.
     */
    private void startPlaybackSync() {
        // The playbackSyncTask check limits the sync to one run per start, even though both
        // refreshList and the cache-service connection call this; onStop clears the field.
        if ((playlist != null) && (audioCacheService != null) && (playbackSyncTask == null)) {
            playbackSyncTask = new PlaybackSyncTask();
            playbackSyncTask.activity = this;
            playbackSyncTask.execute();
        }
    }

    /**
     * Second step of setting a ringtone, after WRITE_SETTINGS: it makes sure external-storage
     * write permission is granted, then starts SetRingtoneService. The type code (1 ringtone, 2
     * notification, 3 alarm) is also the permission request code, so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        // Stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all pick the request up later.
        pendingRingtoneType  = ringtoneType;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first, and
            // only OK leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title       = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener ringtonePermissionConfirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read when OK is pressed; it still
                                        // holds the type unless the request was cleared in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(
                                                Audio488962.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending request,
                                        // so a later permission result finds nothing to act on.
                                        pendingRingtoneType  = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener ringtonePermissionCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType  = -1;
                                pendingTrackPosition = -1;
                            }
                        };

                showConfirmDialog(title,
                        ringtonePermissionConfirmListener,
                        ringtonePermissionCancelListener);
            } else {
                // No rationale needed: request directly, using the type code as the request code.
                ActivityCompat.requestPermissions(
                        Audio488962.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Maps the 1/2/3 codes to RingtoneManager type constants. Any other code starts
            // nothing but still clears the pending request.
            switch (ringtoneType) {
                case 1:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request has been served synchronously; no permission callback
            // follows on this path.
            pendingRingtoneType  = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Called by the adapter when a row is tapped. Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488962_activity_title);
    }

    /**
     * A named preferences file that holds the repeat and shuffle modes. It is separate from the
     * per-activity getPreferences file, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavefen.jenniesolosongs.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or OFF when nothing has been stored. The playlist and service
     * fallbacks below are only used when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // The playlist's own mode wins over the service's when both exist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row, the player state and the current track index in the
     * activity's private preferences. It is called from onPause and before a refresh, and does
     * nothing until the layout manager exists.
     */
    private void savePlaylistState() {
        // Save the index of the top list item and the state of the playlist

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example when one tall row fills the screen, so 0 is stored instead.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            // refreshList reads listIndex back from the same getPreferences store to restore the
            // scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        // Only written when a playlist exists. Without one, just the scroll index
                        // is saved.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the RecyclerView, restores the saved scroll position and,
     * once both the playlist and the service are present, performs any pending auto-play. It
     * returns early if onCreate has not set up the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Refreshing the list is one of the two triggers for the cache sync; the other is the
        // cache-service connection.
        startPlaybackSync();

        // The first call creates the adapter, and later calls swap its playlist, so each load or
        // expansion replaces the rows without creating a new adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so a first launch starts at the top.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Start auto play if requested
        if ((playlist != null) &&
                (audioService != null)) {
            // An explicit track from the launching intent takes priority over needsAutoPlay.
            if (autoPlayTrack >= 0) {
                boolean isPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another list. For
                // example, launching with AutoPlayTrack 3 while the service is paused on this list
                // does not start track 3, but the request is still used up.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Reset whether or not playback started, so a later refresh does not replay the
                // request.
                autoPlayTrack = -1;

            } else {
                // Without an auto-play request nothing more happens, and needsAutoPlay is left as
                // it is.
                if (!needsAutoPlay) {
                    return;
                }
                boolean isPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    /**
     * Asks Audio488962_PlaylistManager to rebuild the list from the track resource arrays and save
     * it afterwards. The finished list arrives through a PLAYLIST_EXPANDED broadcast. The current
     * repeat and shuffle modes go into the placeholder list stored in the manager's static slot.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488962_PlaylistManager.class);
        // The expander is given the same path, expand mode and owner class as the inline build in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio488962/playlist_922174_683406_488962";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored before the service starts, so the manager begins from this placeholder list.
        Audio488962_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays are passed by id, so the manager reads the files, titles,
        // descriptions and types from the same arrays onCreate uses.
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488962_track_files);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488962_track_titles);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488962_track_descriptions);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488962_track_types);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.FILENAME",
                "Audio488962_playlist.json");
        // Because of this flag the expanded branch of PlaylistManagerReceiver does not call
        // savePlaylist itself.
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error, both
        // of which call hideRefreshMenu.
        showRefreshMenu();
    }

    /**
     * Makes the given row current and asks AudioService to play it, handing the service our
     * playlist first. It requires recyclerView to be set. If the adapter has no item at that
     * position, or the service is not connected yet, only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get an audio item from the selected index and play it
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter's playlist, which after onServiceConnected may
        // be the service's own list.
        AudioItem audioItem = (adapter != null) ?
                ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;

        if ((audioItem != null) && (audioService != null)) {
            // Handing over our list here makes a track picked on this screen take over the
            // service, even if it was playing another screen's list.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Auto-resume is turned off each time the user explicitly starts a track; the other
            // explicit play, pause, stop and seek requests in this class do the same.
            audioService.setAutoResume(false);

            // The play action name comes from the service instance, and the intent is addressed to
            // the service's runtime class.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.quavefen.jenniesolosongs.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached view makes the next setTrackTitle look up the title view again.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected later refreshes the UI. When it is bound, the UI is refreshed
            // now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Takes RingtoneManager type constants, not the 1/2/3 codes, and returns the matching display
     * name used in error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException; callers only pass the three
            // RingtoneManager constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Decides whether the phone ringtone option applies to this device.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        boolean result = (tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Checks that the request can be served, then hands the item, its folder and the type to
     * SetRingtoneService. Every refusal is explained with a long toast, and the outcome comes back
     * through SetRingtoneReceiver.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        // Only fully writable storage (MEDIA_MOUNTED) is accepted, because setting a sound needs
        // to write a file.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream has no finite file to use as a sound, so it is refused for all
                    // three types.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder is passed along with the item so the service can locate
                    // asset-based tracks.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavefen.jenniesolosongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.quavefen.jenniesolosongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quavefen.jenniesolosongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored, which lets setRepeatMode and setShuffleMode pass null
     * for silent changes.
     */
    private void showToast(String txtMsg) {
        if ((txtMsg != null) && (txtMsg.length() > 0)) {
            // Created once with empty text, then updated with setText on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txtMsg);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so saved state and the no-track
     * comparisons always see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; the same cached view is what the blinker toggles.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks Audio488962_PlaylistManager to write the current playlist to its JSON file. The list is
     * handed over through the static slot, and the PLAYLIST_SAVED reply has no handler here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.action.SAVE", null,
                this, Audio488962_PlaylistManager.class);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.FILENAME", "Audio488962_playlist.json");
        // Set before startService so the manager saves this list rather than an older one.
        Audio488962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Turns the refresh menu item into a progress indicator, or defers that until the menu exists.
     */
    private void showRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startWhenReady = false;
        } else {
            // The menu item does not exist yet, so onCreateOptionsMenu applies the spinner when it
            // is built.
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also cancels a deferred request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the loaded playlist into the service, taking over the service's current
     * track and state when the service is playing a compatible list.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Lets the loaded list take over the service's current track and player state, then gives
        // the list to the service. If the service holds a different list, this returns without
        // changing the service. If the service holds no list, the loaded one is handed over
        // directly.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a service playlist there is nothing to take over, and control goes straight
            // to setPlaylist below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares the service's list with the playlist field, which in both callers has
                // already been set to loadedPlaylist, field by field through ObjectUtils.equal,
                // including items and shuffle order.
                boolean propertiesMatch = (playlist == servicePlaylist) ||
                        (playlist instanceof Playlist) &&
                                (ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
                                        ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                                        ObjectUtils.equal(servicePlaylist.source, playlist.source) &&
                                        ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                                        ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                        ObjectUtils.equal(servicePlaylist.expandMode, playlist.expandMode) &&
                                        ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                        ObjectUtils.equal(servicePlaylist.lastUpdated, playlist.lastUpdated) &&
                                        ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                                        ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));

                // When every compared field matches, the index search is skipped; the player state
                // is still taken over below.
                if (!propertiesMatch) {
                    // A different list means the service is playing something else, and it keeps
                    // its own playlist.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service list's saved index is used when it still points at the item the
                    // service reports as current. Otherwise the track is searched for in the
                    // loaded list.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {

                        // The track at the position saved in the service playlist
                        // doesn’t match the currently playing track, so search for it.

                        AudioItem trackToFind = audioService.getCurrentItem();
                        // Starts at -1 so that a failed search leaves the loaded list's index
                        // unchanged, because isValidIndex(-1) is false.
                        index = -1;

                        if (trackToFind != null) {
                            // First search by reference, then by URI
                            if (loadedPlaylist.items != null) {
                                for (int i = 0, limit = loadedPlaylist.items.size();
                                     i < limit; ++i) {
                                    // The first pass matches with equals. The second pass matches
                                    // URIs ignoring case, which finds the track even if the
                                    // reloaded list holds new item objects.
                                    if (trackToFind.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String trackUriToFind = trackToFind.uri;

                                if ((loadedPlaylist.items != null) &&
                                        (trackUriToFind != null)) {
                                    for (int i = 0, limit = loadedPlaylist.items.size();
                                         i < limit; ++i) {
                                        // equalsIgnoreCase returns false for a null URI, so items
                                        // without one never match.
                                        String trackUri = loadedPlaylist.items.get(i).uri;
                                        if (trackUriToFind.equalsIgnoreCase(trackUri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For example, if the service's index is 4 but its current track now sits at
                    // position 6 of the reloaded list, the search finds 6 and the loaded list is
                    // made current there.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Take over the service’s state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached both after alignment and when the service had no list. The early return
            // above is the only path that skips this.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the binding to AudioService. On connect it refreshes the controls, decides which
     * Playlist object the two sides share, carries out any pending auto-play, and restores both
     * indicators. serviceBound is the flag onStop checks before unbinding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder, and the service instance is read from
            // its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the UI now that the service is up and running
            refreshPlaybackState();

            if ((audioService != null) && isServicePlayingOurPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                // Restart blinking if we’re in the paused state
                startBlinking();
            }

            // Playlist reconciliation needs both our playlist and the service; before the playlist
            // is loaded, only the UI refresh above takes place.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing list is given ours. A service with a
                // non-empty list keeps it, and if that list is a different one, playback of it
                // continues.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // For the same list, the service's instance is adopted so that the current
                    // index and state follow what the service is really doing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // Highlight what the service is currently playing
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service now holds this screen's list, so isServicePlayingOurPlaylist
                    // becomes true even though nothing is playing yet.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Now either auto play the selected track or start playing from the beginning
                if (autoPlayTrack >= 0) {
                    // This runs playTrack even when the service was already playing, unlike the
                    // stopped-or-paused check in refreshList.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Restore the shuffle indicator
            updateShuffleIndicator(getShuffleMode());

            // Restore the repeat indicator
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Handles the binding to AudioCacheService. It moves the service onto this screen's cache
     * file, merges in an older per-activity cache file if one is found, then starts the playback
     * sync now that the cache is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is read from the binder's serviceRef, in the same way as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    // Nothing is switched when the service already uses this file.
                    if (!fileName.equals(audioCacheService.currentFileName)) {
                        // With no current file name there is nothing to save first, so the switch
                        // happens directly.
                        if ((audioCacheService.currentFileName == null) ||
                                (audioCacheService.currentFileName.length() <= 0)) {
                            // There is no current file
                            audioCacheService.switchToFile(fileName, true);
                        } else {
                            // Save the current map to its file

                            AudioCacheService.registerCacheMap(audioCacheService.currentFileName,
                                    audioCacheService.cacheMap);
                            // The old map is registered and saved under its own file name before
                            // switching, so its entries are kept in that file.
                            audioCacheService.saveCache(audioCacheService.currentFileName);

                            // Now switch to the new file
                            audioCacheService.switchToFile(fileName, false);
                        }
                    }
                } else {
                    // With no map loaded yet, the switch happens without saving anything.
                    audioCacheService.switchToFile(fileName, false);
                }
            }

            // The older file is merged into the current one by AudioCacheLoader and then deleted.
            // The call is skipped when the file is not found or is already the current file.
            String legacy = "Audio488962_cache.dat";
            // isNotFound is asked for the legacy name before the loader is started, so a missing
            // file causes no service call.
            if ((legacy.length() > 0) &&
                    !AudioCacheService.isNotFound(audioCacheService, legacy) &&
                    !(legacy.equals(audioCacheService.currentFileName))) {
                // Merge and delete the legacy cache file into this new file
                Intent svcIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.FILENAME",
                        legacy);
                svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(svcIntent);
            }
            // The cache service was the missing piece for startPlaybackSync; the task still runs
            // only once per start.
            startPlaybackSync();
        }

        // Clears the bound flag so onStop does not unbind again. audioCacheService itself keeps
        // its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound    = false;
            cacheBinding         = null;
        }
    };

    // Updates the seekbar with the audio service’s current position while the service is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops quietly once onStop has cleared seekBar or the service is gone, which ends the
            // one-second chain.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            int seekPosition = audioService.getPosition();
            // -1 from getPosition means no position is known; the label then shows "0:00", and
            // ProgressBar clamps the -1 progress to its minimum.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // Reposted only while the service reports playing, so pausing or stopping ends the
            // updates after at most one more tick.
            if (audioService.isPlaying()) {
                // Schedule the next update
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Loads the playlist from persistent storage.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.action.LOAD", null,
                this, Audio488962_PlaylistManager.class);
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.FILENAME", "Audio488962_playlist.json");
        // maxAgeMillis is passed through to the manager; onCreate sends 0 when track info is
        // showing or pending. A missing or rejected file comes back as PLAYLIST_NOT_LOADED, which
        // makes the receiver expand the list instead.
        intent.putExtra("com.quavefen.jenniesolosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL shows the shuffle icon in indicatorColor, and
     * SHUFFLE keeps the current icon but tints it with controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // Only two modes are named, and any other value takes the default branch, which resets
            // the indicator to the off look.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                // The icon is not set here, so the shuffle icon from an earlier SEQUENTIAL or
                // default call stays in place.
                case SHUFFLE:
                    color = controlColor;
                    break;

                // The default case applies its own tint and returns, skipping the common
                // setColorFilter at the end.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat icon and its tint: OFF uses the plain repeat icon in indicatorColor,
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain icon, both in
     * controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // onClick cycles through these in order: OFF, then ONE_TRACK, then ALL_TRACKS, then
            // OFF again.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                // ONE_TRACK is the only mode with a separate icon; the other modes differ from
                // each other only by tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The running flag keeps a second call from posting the task again while one is already
     * scheduled.
     */
    private void startBlinking() {
        if (blinker != null) {
            // The first toggle happens after the blinker's delayMillis, not immediately.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, and in that case the running flag
     * stays as it was.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            // The label is made visible again, so it is not left hidden partway through a blink.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares list identity with isSameAs, not playback state, so it returns true even while the
     * service is paused or stopped on our list.
     */
    private boolean isServicePlayingOurPlaylist() {
        return ((audioService != null) &&
                (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so the check only runs on newer
     * systems.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // From API 23 the permission is granted by the user on a system settings screen and is
        // checked here with Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of setting a sound on API 23 and above: explains the need, then opens the system
     * screen where the user allows this app to modify settings. onActivityResult with request code
     * 50 continues the flow.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType  = ringtoneType;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener writeSettingsConfirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the
                                // settings page for this app only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavefen.jenniesolosongs"));
                                // 50 is the request code that onActivityResult checks to resume
                                // the ringtone request.
                                Audio488962.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType  = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

        // Dismissing the dialog forgets the pending request, so the flow ends here.
        DialogInterface.OnCancelListener writeSettingsCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType  = -1;
                        pendingTrackPosition = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                writeSettingsConfirmListener,
                writeSettingsCancelListener);
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. If the service
     * holds our list, it shows live values and wires user seeking; otherwise it resets everything
     * to the idle look. If no seek bar view is found, nothing changes.
     */
    private void refreshPlaybackState() {
        // Looked up on every call because onStop clears the field and views may have been
        // recreated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is only enabled for our own list, so dragging the bar cannot move another
            // screen's track.
            if ((audioService != null) && isServicePlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track, only the progress is reset, and the labels keep their last
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when it is unset or shows the no-track text, so a
                    // more specific message such as an error stays visible.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A -1 position shows as zero, as in progressUpdater.
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 (unknown) shows as "0:00" instead of a formatted negative
                    // time.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // This starts the one-second progressUpdater chain, which keeps reposting
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only changes made by the user (fromUser)
                // seek the service, so setProgress calls from the updater do not loop back into
                // seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // The label follows the drag even if the service has moved to another
                        // list, but a seek is sent only for our list.
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons match the service's actual playing state here, not the forced value
                // that the Preparing broadcast uses.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle path: the service is missing or on another list, so the bar is disabled and
            // every label is reset to its empty value.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn so no row stays highlighted as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed as class names in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up button can reach a parent is decided by the shared static helper.
        return navigationHelper.canNavigateToParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the return from the write-settings screen. If permission was granted there, the
     * ringtone request continues to its storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a dialog that was cancelled in the
                // meantime leaves -1 and stops the flow.
                if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType  = -1;
                pendingTrackPosition = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport buttons and the two mode indicators. Prev and next move the service
     * when it holds our list; otherwise they only move the local selection, and nothing plays.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play always hands our list to the service, taking over from another list, and starts
            // at the list's current index, or at 0 when there is no list.
            case R.id.play:
                if (audioService != null) {
                    // Without a connected service the tap does nothing and gives no feedback.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.quavefen.jenniesolosongs.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause and stop send their actions without checking whose list the service holds.
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // When the service is not on our list, previous only moves the local current index and
            // redraws the rows, so the highlighted row changes without playback.
            case R.id.prev:
                if (isServicePlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // previous on the local list changes only which row is current; no playback
                    // starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isServicePlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between the two shuffle modes using the stored mode, not the playlist's
            // field, and shows a toast for the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;

        }
    }

    /**
     * Builds the controls and the list, restores dialog and menu state from the bundle, then gets
     * a playlist. It either asks the manager to load it, waits for a load or expansion already
     * running, or builds it inline from resources. Finally it sets the volume stream, the ad
     * banner, the rotation and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, where all three receivers are registered through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488962_activity_title);

        // The control bar is inflated from a ViewStub, so the lookups below only find the buttons
        // after inflate.
        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout declares, rather than
            // taking the stub's id.
            stubView.setInflatedId(View.NO_ID);
            View content = stubView.inflate();
            if (content == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required: later code such as refreshPlaybackState and playTrack
        // uses it without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter changes do not trigger a new layout pass for the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once; it stays for the life of this instance.
        if (accentColor == -1) {
            accentColor = ContentUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState, and the two must use the same
        // spelling.
        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" matches the one used when saving, so it must be changed in
            // both places or not at all.
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // A track whose details were being fetched at recreation counts as pending info; this
            // is what makes loadPlaylist below use a max age of 0.
            pendingTrack =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored right away, so the screen does not flash the no-track text
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the menu state: a spinner waiting for the menu, whether the refresh
            // item exists, and whether the list is expandable.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent activityStartIntent = getIntent();
        if (activityStartIntent != null) {
            // -1 when the extra is missing, which means no auto-play request.
            autoPlayTrack = activityStartIntent.getIntExtra("AutoPlayTrack", -1);
            activityStartIntent.getBooleanExtra("fromNotification", false);
        }

        // Always false here, so only an explicit AutoPlayTrack can start playback on its own.
        needsAutoPlay = false;
        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the broadcast from the running work updates the list.
        if (!Audio488962_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable lists are loaded from the manager's saved JSON file, and the
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast finishes the setup.
            if (playlistExpandable) {
                // Load the saved playlist
                refreshActionNeeded = true;
                // The saved list may be up to a day old. While the track info dialog is showing or
                // being fetched, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ?
                        Audio488962_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio488962/playlist_922174_683406_488962";
                expander.state = Playlist.PlaylistExpander.State.EXPANDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio488962_track_files);
                String[] titles = resources.getStringArray(R.array.Audio488962_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio488962_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio488962_track_types);
                // Starts as null, so a mismatch in the resource arrays leaves a playlist with no
                // items.
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.EXPANDING;
                // The labelled block lets a cancelled expander skip the expandedAt timestamp and
                // the EXPANDED state.
                expand: {
                    // All four arrays must be non-null and the same length, because item i is
                    // built from element i of each. For example, 5 files and 5 titles but only 4
                    // descriptions gives no items.
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == types.length)) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0, limit = files.length; i < limit; i++) {
                            // The state was set to EXPANDING just above and the loop does not
                            // change it, so this check only matters if something outside changes
                            // the state.
                            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break expand;
                            }
                            // valueOf throws IllegalArgumentException if a types entry is not an
                            // AudioItem.Type name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            expander.items.add(itemBuilder.build());
                        }
                    }
                    // Reached after a complete loop and also when the arrays did not match, so an
                    // empty list is still marked as expanded.
                    expander.expandedAt = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.EXPANDED;
                }
                // The same mode settings as expandPlaylist, so the built list and an expanded one
                // agree.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The inline-built list is shown at once through refreshList; no manager broadcast
                // is involved.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When recreated, playlistExpandable and refreshActionNeeded keep their restored
            // values; a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshActionNeeded = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a running load does not.
            if (Audio488962_PlaylistManager.isExpanding(this)) {
                // We’re expanding the playlist, display the progress in
                // the options menu
                showRefreshMenu();
            }
        }

        // In case the user hits a volume button, make sure to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control colour from the toolbar theme until a palette
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list menu. Share is made an always-visible action, and the refresh item is kept
     * only for expandable lists. A spinner requested earlier is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuVisible decides whether share is promoted to the toolbar or removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered here so later showRefreshMenu and hideRefreshMenu calls
        // can change its action view.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dispatches a row context-menu choice. The item id is the track position, and the group id is
     * one of the action codes added in onCreateTrackContextMenu. Every handled group returns true,
     * even when its checks stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items whose id is -1 carry no track position and are passed to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Codes 1, 2 and 3 are the sound types, 4 is share, 6 is track info, 11 to 19 are the
        // cache and playback actions.
        switch (item.getGroupId()) {
            // Setting a sound first needs WRITE_SETTINGS and then storage permission. Each step
            // remembers the type and position so the flow can continue after a system dialog.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            // Shares the row's track as plain text through the system chooser flow of ACTION_SEND.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msgText = buildListeningText(audioItem);
                            // buildListeningText always wraps the text in the listening_to
                            // template, so it returns non-empty text and this fallback does not
                            // replace it.
                            if (msgText.length() == 0) {
                                msgText = getString(R.string.listening_to,
                                        ContentUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 6:
                // Track info handler
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;

                        // Opening the progress dialog (id 3) starts the fetch, because
                        // onPrepareDialog for that id begins the info task for pendingTrack.
                        showDialog(3);
                    }
                }
                return true;

            // Download and play: only remote, non-live items qualify. Playback is set up as a
            // PendingIntent to AudioService that the cache service fires after the download.
            case 11: {
                // “Play”
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem == null) ||
                        !audioItem.isRemote() ||
                        audioItem.type.isLiveStream()) {
                    return true;
                }

                // Two separate codes from RequestCodes.next are used, so the play and load
                // PendingIntents are distinct and one does not replace the other.
                int requestCode = RequestCodes.next();

                String title = audioItem.title;

                Intent playIntent = new Intent("com.quavefen.jenniesolosongs.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.quavefen.jenniesolosongs.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYER_TYPE", 0);
                // The playlist id and the manager's action prefix let the service find this
                // screen's list when the PendingIntent fires.
                playIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio488962_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra("com.quavefen.jenniesolosongs.extra.TITLE", title);
                }
                // A PendingIntent that reloads the saved playlist file is attached, so the service
                // can rebuild the list when it fires.
                Intent loadIntent = Audio488962_PlaylistManager.createLoadIntent(this,
                        "Audio488962_playlist.json");
                playIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // Flags 0 means an existing PendingIntent with the same request code and intent is
                // reused.
                PendingIntent backgroundPlay = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                // A null PendingIntent is reported with a toast instead of starting a download.
                if (backgroundPlay != null) {
                    if (audioCacheService != null) {
                        // When bound, the download is requested directly. Otherwise the same
                        // request goes as a DOWNLOAD intent with AUTOPLAY set and the
                        // PendingIntent attached.
                        audioCacheService.download(audioItem.uri, false, true, backgroundPlay);
                    } else {
                        Intent svcIntent = new Intent("com.quavefen.jenniesolosongs.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI",
                                audioItem.uri);
                        svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", true);
                        svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY_INTENT",
                                backgroundPlay);
                        startService(svcIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            } return true;

            // Download only: same eligibility as download-and-play, with AUTOPLAY false on the
            // intent path.
            case 12: {
                // “Download”
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem == null) ||
                        !audioItem.isRemote() ||
                        audioItem.type.isLiveStream()) {
                    return true;
                }

                // A bound cache service queues the request directly; otherwise a DOWNLOAD intent
                // starts the service.
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(audioItem.uri);
                } else {
                    Intent svcIntent = new Intent("com.quavefen.jenniesolosongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI",
                            audioItem.uri);
                    svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.AUTOPLAY", false);
                    startService(svcIntent);
                }
            } return true;

            // Cancel download needs the bound cache service, because the status check reads its
            // cacheMap.
            case 13: {
                // “Cancel Download”
                if ((playlist == null) || (audioCacheService == null)) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                String sourceUri = audioItem.uri;
                if ((audioCacheService.cacheMap != null) && (sourceUri != null) && (sourceUri.length() > 0)) {
                    // Only queued or active downloads are cancelled; the cancel request goes to
                    // FileDownloader.
                    CacheItem.Status status = audioCacheService.cacheMap.getStatus(sourceUri);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        // The cancel intent carries the source URI, the current time and the cache
                        // file name, so the downloader can match the request.
                        Intent cancelIntent = new Intent("com.quavefen.jenniesolosongs.FileDownloader.action.CANCEL",
                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", sourceUri);
                        cancelIntent.putExtra("com.quavefen.jenniesolosongs.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        cancelIntent.putExtra("com.quavefen.jenniesolosongs.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFileName);
                        audioCacheService.startService(cancelIntent);
                    }
                }
            } return true;

            // Play and resume both go through playTrack. For a paused current track, this asks the
            // service to play that index again.
            case 14:
            case 15:
                // Play the selected track
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause applies only when the row is the service's current item on our list.
            case 16: {
                // “Pause”
                boolean playingSelectedTrack = (audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);

                // A pause chosen for a row that is not playing is ignored.
                if (playingSelectedTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, Audio488962.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } return true;

            case 17: {
                // “Stop Playback”
                boolean playingSelectedTrack = (audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);

                if (playingSelectedTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio488962.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } return true;

            // Sets the row's stored position back to 0. For the playing track the service also
            // seeks to 0. With no cache service, only that seek happens.
            case 18: {
                // “Reset Track Position”
                if ((audioService == null) || (playlist == null)) {
                    return true;
                }

                boolean playingSelectedTrack =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                boolean updateRequired = false;

                // updateProgress is keyed by playlist.getItemKey, not by the raw URI.
                if (playingSelectedTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    // Save the updated position to the cache map
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getItemKey(index), 0);
                    }
                    updateRequired = true;
                } else {
                    // For a row that is not playing, the reset only updates the cache record, so
                    // the list is redrawn only when the cache service exists.
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getItemKey(index), 0);
                        updateRequired = true;
                    }
                }

                if (updateRequired) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } return true;

            // Delete download: removes the cached file, directly when the cache service is bound
            // or through a DELETE intent otherwise.
            case 19: {
                // “Delete Download”
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                // The item's source URI identifies the cache entry to delete.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(audioItem.uri);
                } else {
                    Intent svcIntent = new Intent("com.quavefen.jenniesolosongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.quavefen.jenniesolosongs.extra.FROM_URI", audioItem.uri);
                    startService(svcIntent);
                }
            } return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the options menu. Actions that are blocked still count as handled where handled is
     * set. Share always starts a send intent. The shuffle items leave handled false, so their
     * return value comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This action only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position and player state are saved before re-expanding, so refreshList
            // can restore the position when the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The three repeat items act only when a playlist exists, and they change the mode
            // without a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text is chosen in order: the service's now-playing text plus the track
            // link, then the selected track's metadata, then the app name.
            case R.id.share: {
                String msgText = "";

                // hasTrack is true when the service has any track, even one from another screen's
                // list, so that track is what gets shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Handle the case of a playing track
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is appended only for items that report a link.
                    if ((audioItem != null) && audioItem.hasLink()) {
                        if (msgText.length() > 0) {
                            msgText += " ";
                        }
                        msgText += audioItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    // Handle the case of a selected track
                    msgText = buildListeningText(playlist.getCurrentItem());
                }

                // The fallback fills the listening_to template with the app name.
                if (msgText.length() == 0) {
                    msgText = getString(R.string.listening_to,
                            ContentUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(intent);

                handled = true;

                break;
            }

            // Silent mode change, with no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        // A request is false only if neither this method nor the superclass handled it.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Receives the storage-permission result for a sound request. Codes 1, 2 and 3 are the types
     * from requestRingtonePermission, and the track comes from pendingTrackPosition. The pending
     * request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Only a non-empty grant array whose first result is PERMISSION_GRANTED starts
                    // the service; a denial ends the flow quietly.
                    startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even for request codes handled by the superclass, which also drops a sound
        // request still pending.
        pendingRingtoneType  = -1;
        pendingTrackPosition = -1;
    }

    /**
     * When the activity comes back from being stopped, an expandable list is refreshed according
     * to the manager's last status. EXPANDED re-expands it and SAVED reloads it with the default
     * max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // Refresh the playlist according to its saved status
            LoadStatus status = Audio488962_PlaylistManager.getStatus(this);
            // Statuses other than EXPANDED and SAVED, such as errors, start nothing.
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(Audio488962_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }

        }
    }

    /**
     * Binds AudioService (unless already bound or requested) and starts and binds
     * AudioCacheService. It then registers the three receivers once each and shows the current
     * playback state, which stays idle until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a change in the preferences applies after the screen returns.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // serviceBindRequested keeps a second bind from starting while the first connection is
        // still pending.
        if ((!serviceBound) && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                "com.quavefen.jenniesolosongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.quavefen.jenniesolosongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Starting the service before binding keeps it running after unbindService in onStop.
        if (!cacheServiceBound) {
            // Started as well as bound, so that downloads outlive the screen
            startService(new Intent("com.quavefen.jenniesolosongs.AudioCache.action.START", null,
                    this, AudioCacheService.class));
            // The bind intent has no action, unlike the START intent used to start the service.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop clears each field
        // when it unregisters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.broadcast.STATE_CHANGED");
            filter.addAction("com.quavefen.jenniesolosongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavefen.jenniesolosongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavefen.jenniesolosongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavefen.jenniesolosongs.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so senders either add that category or
            // none at all.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavefen.jenniesolosongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavefen.jenniesolosongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavefen.jenniesolosongs.Audio488962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI shows the idle state until onServiceConnected refreshes it again.
        refreshPlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync, unbinds both services, unregisters all receivers and clears the cached views. Work
     * started here resumes only through the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The busy check keeps a second save from overlapping a save or expansion that is still
        // running.
        if (playlistExpandable) {
            if (!Audio488962_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling and clearing the task lets the next start run a fresh sync.
        if (playbackSyncTask != null) {
            playbackSyncTask.cancel(true);
            playbackSyncTask = null;
        }

        // Unbinding only when bound avoids IllegalArgumentException from unbindService for a
        // connection that never completed.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Cleared so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so the next lookups find the current ones, and progressUpdater
        // stops at its null check.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred spinner request.
        hideRefreshMenu();
    }

    /**
     * Cancels a running info fetch and drops the references it used before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        // A background callback that reaches this activity later sees no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the two managed dialogs before they are shown. Id 2 copies the track-info fields into
     * the info view. Id 3, the progress dialog, starts the fetch for pendingTrack, which opens
     * dialog 2 when it finishes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is only filled while showingTrackInfo is set and its view was inflated by
            // onCreateDialog.
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line    = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field is shown with its heading and divider only when it is
                    // non-empty, and all three are hidden otherwise. Album, year,
                    // trackInfoShoutcast and description follow the same pattern below.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line    = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line    = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line    = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line    = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll position is restored in a posted runnable, after the
                                // dialog has laid out the description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the detail fetch that matches the item. Live streams read stream metadata,
            // asset tracks read their tag data from the bundled file, and other tracks are read
            // remotely. Each path ends by opening dialog 2.
            case 3:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Metadata is fetched only when the stream URI is not the stored
                        // lastBadHtml; otherwise the dialog opens at once with empty metadata.
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            // The listener passes the result to showTrackInfo, which posts to the
                            // handler before it changes any dialog.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfoLoaded(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });

                        } else {
                            // StreamMetadata.empty() selects the branch in showTrackInfo that
                            // shows only the title and description.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        // One listener serves both the local and the remote task. It closes the
                        // progress dialog and copies the results into the trackInfo fields before
                        // showing dialog 2.
                        InfoLoadTask.Listener progressListener = new InfoLoadTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album,
                                    String artist, String year) {
                                infoTask = null;
                                pendingTrack = null;
                                // removeDialog discards the managed progress dialog, so the next
                                // request for id 3 creates a new one.
                                removeDialog(3);

                                // An empty tag title falls back to the playlist's title for the
                                // item.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                        title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset tracks are opened with openFd, using the playlist folder as a path
                        // prefix when it is set.
                        if (audioItem.isAsset()) {
                            LocalInfoTask localTask = new LocalInfoTask(progressListener);
                            infoTask = localTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                String absPath = ((folder != null) && !"".equals(folder)) ?
                                        folder + "/" + fileName : fileName;
                                // AssetManager.openFd throws an IOException for assets stored
                                // compressed, and the catch below then shows what is already known
                                // about the track.
                                localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(absPath) });

                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // The fallback dialog is posted, so it runs after
                                    // onPrepareDialog has finished showing the progress dialog.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show what is known about the track
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Remote tracks are read from their URI by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(progressListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable, after its own show has completed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio488962.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes, so the menu always
     * shows the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shufflePlayMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = subMenu.findItem(
                        (shufflePlayMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatPlayMode = getRepeatMode();
                // Starts at the off item, which stays selected for OFF and for any mode without
                // its own item.
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatPlayMode) {
                case ONE_TRACK:
                    repeatModeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatModeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog built around an inflated view,
     * and id 3 is the indeterminate progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // dismissed dialog is not recorded as open.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }})
                        .create();

            // The progress dialog is created plainly; the work starts in onPrepareDialog.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and forgets the track, so a late
                        // result finds no pending item.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }});

                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info fields from a live stream's item and metadata, then shows dialog 2. The
     * field updates and dialog calls are posted to the handler, so this method can be called from
     * the task's callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrack = null;
        // infoTask and pendingTrack are cleared at once, while the dialog work waits for the
        // posted runnable.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Only real metadata adds the song line and the status block.
                    // StreamMetadata.empty() is compared by identity and gives just the title.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // The current song is placed after a blank line under the item title,
                        // using the platform line separator.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator +
                                        metadata.getSongTitle() :
                                        item.title;

                        String description = "";
                        // A non-zero streamStatus is shown as online. After that line come the
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        if (metadata.streamStatus != 0) {
                            description += getString(R.string.metadata_status_online);
                        } else {
                            description += getString(R.string.metadata_status_offline);
                        }
                        description += lineSeparator;
                        description += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        description += lineSeparator;
                        description += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        description += lineSeparator;
                        description += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        description += lineSeparator;
                        description += getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so those sections of dialog 2 are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds a row's context menu. Every entry carries the row position as its item id and the
     * action code as its group id, which onContextItemSelected reads back. An invalid position
     * gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No entries are added for a position outside the playlist.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The phone ringtone entry appears only on devices that hasTelephony reports as having
            // a phone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback entries for the row's track, and cache entries for remote tracks that are
            // not live streams.
            boolean currentTrack = isServicePlayingOurPlaylist() && playlist.isCurrentIndex(position);
            // Only the service's current track on our list can offer pause (16) or resume (15).
            // Every other row offers play (14).
            if (currentTrack && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (currentTrack && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Stop is offered for the current track unless the service is already stopped.
            if (currentTrack && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Cache entries apply only to remote tracks that are not live streams; local assets
            // and streams get none.
            if ((audioItem != null) && !audioItem.type.isLiveStream()) {
                if (audioItem.isRemote()) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    // CacheItem.empty() stands in when there is no cache service or no record, and
                    // it leads to the download entries below.
                    CacheItem cacheItem = ((audioCacheService != null) &&
                            audioCacheService.hasFile(audioItem.uri)) ?
                            audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                    // A cached track offers delete, a queued or downloading one offers cancel, and
                    // anything else offers download-and-play plus download.
                    if (cacheItem.isCached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if ((cacheItem.status == CacheItem.Status.QUEUED) ||
                            (cacheItem.status == CacheItem.Status.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Saves the scroll position and player state on every pause, so the values are current even if
     * the process is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list state
        savePlaylistState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration-change teardown.
        retainedForConfigChange = false;
    }

    /**
     * Writes the values that onCreate restores: the pending info fetch, lastBadHtml, the
     * track-info dialog state and fields, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; otherwise the key is left out, and onCreate reads
        // null for it.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Remember whether the track information dialog is being displayed
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, and only while it is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track information
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        // Save whether the options menu should be showing a progress indicator
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        // These three flags let a recreated activity rebuild the refresh menu and its spinner
        // exactly as they were.
        outState.putBoolean("NeedRefreshAction",
                refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Save the current status
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gets palette colours taken from the toolbar. A vibrant colour other than -1 becomes the
     * background of the control bar, and the dark variant, which may be -1, is passed on to
     * recolour the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        // -1 means the palette gave no vibrant colour, so the background is left unchanged.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Change the music controls background
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the vibrant colour is missing; with -1, applyThemeColors falls back to
        // the toolbar theme.
        applyThemeColors(vibrantDarkColor);
    }

    /**
     * Called when the activity is being destroyed to be recreated for a configuration change, so
     * retainedForConfigChange is true only during that teardown.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets controlColor from the argument, or from the toolbar theme when the argument is -1. It
     * derives indicatorColor by blending the theme with controlColor, then tints the controls, the
     * labels and the two indicators.
     */
    private void applyThemeColors(int color) {
        TextView textView;

        // If the theme attribute is missing while color is -1, controlColor keeps its earlier
        // value.
        if (color == -1) {
            // Use the color from the toolbar theme
            int attrResID = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (attrResID != 0) {
                color = ThemeAttributes.getControlColor(ThemeAttributes.obtainTheme(this, attrResID));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // indicatorColor starts as controlColor and is replaced by the blend when a toolbar theme
        // exists, giving the off-state indicators their own tint.
        indicatorColor = controlColor;

        // The theme id is looked up again here because the else branch above skipped the first
        // lookup.
        int attrResID = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (attrResID != 0) {
            indicatorColor = ThemeAttributes.blendColor(
                    ThemeAttributes.obtainTheme(this, attrResID), controlColor);
        }

        // Play, pause, prev, next and the two time labels use controlColor.
        ImageView viewToColor = findViewById(R.id.play);
        if (viewToColor != null) {
            viewToColor.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        viewToColor = findViewById(R.id.pause);
        if (viewToColor != null) {
            viewToColor.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        viewToColor = findViewById(R.id.prev);
        if (viewToColor != null) {
            viewToColor.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        viewToColor = findViewById(R.id.next);
        if (viewToColor != null) {
            viewToColor.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get indicatorColor here; the next updateShuffleIndicator and
        // updateRepeatIndicator calls retint them according to the current mode.
        viewToColor = findViewById(R.id.indicator_shuffle);
        if (viewToColor != null) {
            viewToColor.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        viewToColor = findViewById(R.id.indicator_repeat);
        if (viewToColor != null) {
            viewToColor.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

    }

    /**
     * Delegates to the default back handling, which finishes the activity and runs onPause, onStop
     * and onDestroy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
