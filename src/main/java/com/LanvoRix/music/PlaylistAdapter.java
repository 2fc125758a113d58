/*
 * Shows a Playlist's tracks in a RecyclerView, one row per track with its title and description.
 * The row whose index is the playlist's current index is drawn in bold on the highlight color.
 * Clicks and context-menu requests are forwarded to the two listeners with the row's adapter
 * position. setPlaylist swaps the list and redraws every row.
 */
package com.LanvoRix.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold on a highlight.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's current index, but it is RecyclerView.NO_POSITION
            // (-1) while the data is changing, and that value is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int highlightColor;
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        // The color is resolved once here, so binding does not look it up for every row.
        highlightColor = ContextCompat.getColor(context, R.color.current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The highlight is computed only when a row is bound, so rows change only after this call
        // or another notify.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set the typeface and background because holders are recycled: a holder
        // that showed the current track must be reset when it is bound to another row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }
}
