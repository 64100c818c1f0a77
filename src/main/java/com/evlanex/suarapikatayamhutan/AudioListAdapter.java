/*
 * RecyclerView adapter over a Playlist: getItemCount and onBindViewHolder read the playlist
 * directly, and each RowHolder turns row taps and long presses into position callbacks for the
 * screen. The playlist's current row shows playerState by name, and updatePlaylist swaps the
 * playlist and rebinds every row.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist with the row layout given. A tap on a row plays it through the
 * ItemClickListener; a long press opens the row's context menu built by the ContextMenuCreator.
 * The current row shows the player state of the playlist.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Called with the adapter position of the row that was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at the position given. */
    public interface ContextMenuCreator {
        void createContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Returns the AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        // Typed as Object, but the value is the playlist's AudioItem for that position.
        return (this.playlist != null) ? this.playlist.get(position) : null;
    }

    /**
     * Shows another playlist, or the same one after it changed.
     */
    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, since the adapter is not told which tracks
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are read.
        return new RowHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.get(position);
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        setText(holder.description, item.description);
        if (holder.state != null) {
            // Non-current rows clear and hide the state view because holders are recycled; without
            // this, a row reused from the current track would keep its state text.
            if (this.playlist.isCurrent(position)) {
                // The state shows the enum constant's name as it is.
                holder.state.setText(this.playlist.playerState.name());
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setText("");
                holder.state.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null-safe because findViewById returns null when the row layout has no view with that id, so
     * layouts may leave out the description or state.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Not static, so it can reach the adapter's click listener and menu creator.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            this.title = row.findViewById(R.id.title);
            this.description = row.findViewById(R.id.description);
            this.state = row.findViewById(R.id.state);
            // The whole row is the target of both the tap and the long press.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's position at tap time, which stays right after
                // items move without a rebind.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (menuCreator != null) {
                menuCreator.createContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
