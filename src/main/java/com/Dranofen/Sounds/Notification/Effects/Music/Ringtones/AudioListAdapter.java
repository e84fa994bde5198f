/*
 * Binds a Playlist to a RecyclerView with one text row per track and paints the playlist's current
 * index with a fixed tint. setPlaylist swaps the playlist and redraws every row, and with no
 * playlist the list is empty. Clicks and context-menu requests report the row's adapter position
 * to listeners given at construction, leaving the meaning of that position to the caller.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track's row is highlighted. A click hands the
 * row to OnItemClickListener, a long press opens the context menu that ContextMenuBuilder fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuBuilder {
        void buildContextMenu(ContextMenu menu, int selectedPosition);
    }

    /**
     * Every other row is reset to transparent, because recycled views keep their old background.
     */
    private static final int CURRENT_ROW_COLOR = Color.rgb(0xC5, 0xCA, 0xE9);

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private Playlist playlist;

    AudioListAdapter(Context context, OnItemClickListener clickListener,
            ContextMenuBuilder menuBuilder, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reached only while getItemCount is positive, so playlist is set; the cast expects
        // audio_list_item's root to be a TextView, and a null item shows an empty title.
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView).setText(item == null ? "" : item.title);
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ?
                CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    final class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                    // removed or the data has changed since layout, so the listener has to check
                    // the value.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    // The position is read when the menu is being built, so it names the row that
                    // was long-pressed.
                    menuBuilder.buildContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
