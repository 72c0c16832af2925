/*
 * A Playlist holds its items, the current index and the shuffle order. next and previous walk a
 * play order that is either the plain index sequence or shuffleOrder, and shuffleOrder is rebuilt
 * whenever its length no longer matches the items. PlaylistExpander builds a new playlist from
 * parallel arrays and can be cancelled from another thread through its volatile state.
 * PlaylistFile writes the playlist as JSON through toJson, and read() must finish before the file
 * constructor turns its JSON back into a Playlist.
 */
package com.quavefen.jenniesolosongs;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order (in sequence or shuffled), its repeat mode and its current
 * track. {@link PlaylistExpander} builds one; {@link PlaylistFile} saves it and reads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the tracks were listed: AUTOMATIC means expanded from the track resources.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked (MANUAL), the track ended (COMPLETED) or could not
     * be played (ERROR).
     */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /**
     * Shared by all playlists and created lazily; it is only assigned inside the synchronized
     * prepare.
     */
    private static Random random;

    public String id;
    public String title;
    /**
     * Class name of the screen the playlist belongs to.
     */
    public String source;
    /**
     * Asset folder of the bundled tracks.
     */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode, as indexes into items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    public long lastUpdated;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track; setCurrentIndex does not check the range, so getCurrentItem returns null
     * for any index outside items.
     */
    private int currentIndex = -1;

    /**
     * Only the expander builds a playlist from scratch; the public constructor needs a file that
     * has been read.
     */
    private Playlist() {
    }

    /**
     * The playlist a {@link PlaylistFile} has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is filled only by PlaylistFile.read, so the read must have completed first.
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        // Missing keys fall back to the field defaults SEQUENTIAL and OFF; a name that is not a
        // constant makes valueOf throw IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        // expandMode stays null when the file has none, matching toJson, which writes it only when
        // it is set.
        if (json.has("expandMode")) {
            expandMode = ExpandMode.valueOf(json.optString("expandMode"));
        }
        lastUpdated = json.optLong("lastUpdated");
        // The stored index is taken as it is, without a check against the item count.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject object = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            // Each absent field becomes null through the fallback given to optString, and type
            // falls back to the type a new AudioItem already has.
            item.uri = object.optString("uri", null);
            item.title = object.optString("title", null);
            item.description = object.optString("description", null);
            item.album = object.optString("album", null);
            item.artist = object.optString("artist", null);
            item.year = object.optString("year", null);
            item.type = AudioItem.Type.valueOf(object.optString("type", item.type.name()));
            items.add(item);
        }
        // In SHUFFLE mode, a stored order whose length no longer matches the items is replaced on
        // first use by playOrder.
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            shuffleOrder.add(array.optInt(i));
        }
    }

    /**
     * Writes every field the file constructor reads, under the same keys; put leaves out a null
     * string, and the reader's null fallback restores it. savedTimeMillis is added by
     * PlaylistFile.write.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("source", source);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        if (expandMode != null) {
            json.put("expandMode", expandMode.name());
        }
        json.put("lastUpdated", lastUpdated);
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        // The Integer indexes are written as JSON numbers, which optInt reads back.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    public int size() {
        // items is a public field and may be null; every index check goes through size and treats
        // that case as empty.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key of the item in the audio cache: its URI.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Both are the same list (their ids match), whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        // Playlists with a null id never match, not even a playlist compared with itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Makes the shared random source of {@link #shuffle()} ready.
     */
    public static synchronized void prepare() {
        // Synchronized so that two threads calling at the same time cannot each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A new shuffle order of all the items, the current one first so that all the others follow it.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // remove(Integer) removes the value, not the element at that position; for example,
        // [2,0,1] with current track 1 becomes [1,2,0]. With no current track (-1) nothing is
        // removed, and the order stays fully random.
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
        // A new list is assigned rather than the old one changed, so an order someone already
        // holds is left as it was.
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left over from a different item count, is rebuilt so that
            // every index appears exactly once.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The SEQUENTIAL order is simply 0 to size-1, built afresh on each call.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the previous track in play order; from the first one to the last.
     *
     * @return the new current index, -1 when the list is empty
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and position is -2, which wraps to the last
        // track; for example, with order [0,1,2] and current 0, position -1 also wraps to track 2.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get((position < 0) ? order.size() - 1 : position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again in ONE_TRACK mode.
     * Past the last track the list starts over in ALL_TRACKS mode or when the user asked;
     * otherwise it has ended.
     *
     * @return the new current index, -1 when there is no next track (the index is left as it was)
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // In ONE_TRACK mode a track that finished is returned again, while a MANUAL or ERROR
        // advance still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) &&
                isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf is -1, so position 0 starts at the first track of the
        // play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // For example, with three tracks, the last one current and repeat OFF, COMPLETED or
            // ERROR returns -1 and leaves currentIndex on the last track, while MANUAL wraps to
            // the first.
            if ((repeatMode != RepeatMode.ALL_TRACKS) && (reason != AdvanceReason.MANUAL)) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * The setting that says whether the playlist is expanded from the track resources and saved
     * (then loaded from the saved file), rather than built afresh each time.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Builds a playlist, from the track arrays (addTracks) or from items the caller lists.
     * Another thread may cancel it while it expands.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * volatile so that a cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.PENDING;
        /**
         * Without an id the playlist is known by its path.
         */
        public String id;
        public String title;
        public String path;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<AudioItem> items;
        public long expandedAt;
        /**
         * build uses it only if it falls inside the built items; otherwise the playlist has no
         * current track.
         */
        public int currentIndex = -1;

        /**
         * A playlist titled as the screen that lists it.
         */
        public PlaylistExpander(Context context) {
            // Any other kind of context leaves the title null.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Lists one track per entry of the parallel arrays: file (asset name or URL), title,
         * description and AudioItem.Type name. Arrays of different lengths give no tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // An expander cancelled before the call does no work and keeps its CANCELLED state.
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            // Cleared first so that a failed length check leaves no items from an earlier call;
            // build then keeps the playlist's own empty list.
            items = null;
            if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                    && (files.length == titles.length) && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked for each track; a cancel partway through leaves items partly filled,
                    // the state CANCELLED and expandedAt unset.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant, which ends the whole expansion.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            expandedAt = System.currentTimeMillis();
            state = State.EXPANDED;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The asset folder path serves as the id when none was given.
            playlist.id = (id != null) ? id : path;
            playlist.title = title;
            playlist.source = ownerClassName;
            playlist.folder = path;
            if (items != null) {
                playlist.items = items;
            }
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastUpdated = expandedAt;
            if (playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = currentIndex;
            }
            // The order is made even in SEQUENTIAL mode, so a later switch to SHUFFLE already has
            // an order with the current track first.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist's file in the app's private files: the playlist as JSON with the time it was
     * saved. Its state tells another thread what it is doing and lets that thread cancel a read.
     */
    public static class PlaylistFile {

        public enum State { READING, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * volatile so that a cancel from another thread and this thread's progress are seen across
         * threads; it is null until read starts, and write never changes it.
         */
        public volatile State state;
        public long savedTimeMillis;
        private final Playlist playlist;
        /**
         * Filled only by read(), and the Playlist file constructor takes its fields from it.
         */
        private JSONObject json;

        /**
         * A file to read.
         */
        public PlaylistFile() {
            // A file made this way is for reading only; write needs the playlist that the other
            // constructor takes.
            this(null);
        }

        /**
         * A file to save the playlist in, stamped with the time now.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // The stamp is taken when the object is made, not when write runs, and read replaces
            // it with the stored value.
            savedTimeMillis = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                json.put("savedTimeMillis", savedTimeMillis);
                // Written as one UTF-8 JSON text, which read decodes the same way.
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSONException is wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the file, stopping early when cancelled. Unreadable content is an IOException.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String fileName) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    // Checked for each buffer; a cancelled read returns with json unset and the
                    // state left CANCELLED, and throws nothing.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing, so a file without a save time counts as
                // unreadable.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel that arrives after the loop keeps the state CANCELLED even though json is
            // already set.
            if (state == State.READING) {
                // The object now holds what the file holds
                state = State.WRITTEN;
            }
        }
    }
}
