/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist held in
 * a field, and setPlaylist replaces that playlist and redraws every row. Each row is inflated from
 * the layout resource given to the constructor. onCreateViewHolder attaches its click and
 * context-menu listeners once per holder, and they report the holder's adapter position at event
 * time rather than the position it was bound with. The bold title marks the track the playlist
 * reports as current, so a change of current track shows only after the rows are rebound.
 */
package com.melmevel.song;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row layout (with the TextViews row_title and
 * row_description) per track; the current track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1) when
     * the row is being removed or the data was changed and not yet laid out.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills a row's context menu; the items it adds come back through the activity's
     * onContextItemSelected.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The two views are looked up once per holder, so binding a recycled row does not
            // search the row's view tree again.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row and must contain row_title and row_description, because the holder
     * stores whatever findViewById returns and binding calls setText on it.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0, so no row is
     * ever bound against a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in length, in tracks and in
        // which track is current.
        notifyDataSetChanged();
    }

    /**
     * @return the track at the index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView adds the row itself, while parent still supplies the
        // layout parameters.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so a holder recycled for another
                // track reports that track and not the one it was created for.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
