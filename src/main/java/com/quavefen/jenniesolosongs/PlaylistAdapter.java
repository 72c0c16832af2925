/*
 * Binds a Playlist to a RecyclerView list of track rows. onCreateViewHolder inflates a row, and
 * its holder sends taps and context-menu requests back to the two listeners along with the row's
 * adapter position. onBindViewHolder reads the item and the current index from the same playlist
 * at each position. setPlaylist swaps the data and refreshes every row.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track's
 * row is marked (activated). A tap selects the track, a long-press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder never runs against a null
     * playlist.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because both the row count and the current track may differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.track_row_title);
            description = v.findViewById(R.id.track_row_description);
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row is tapped
                // while its data is being changed; the listener receives that value as it is.
                itemListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row gets its layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item leaves the title blank and hides the description.
        holder.title.setText((item != null) ? item.title : null);
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE rather than INVISIBLE, so it takes no space and the
        // title stands alone.
        holder.description.setVisibility(((description != null) && (description.length() > 0)) ?
                View.VISIBLE : View.GONE);
        // This is set on every bind because a recycled holder still carries the activated state of
        // the row it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }
}
