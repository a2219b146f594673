/*
 * Adapts a Playlist for a ListView. The rows come from the playlist, which setPlaylist may replace
 * or clear.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows of a {@link Playlist}: each track's title and description, the current track in bold.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no playlist the list is empty, so getView is never called with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, instead of inflating a new one.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        final AudioItem item = getItem(position);
        final TextView titleView = (TextView)row.findViewById(android.R.id.text1);
        titleView.setText(item.getTitle());
        // The typeface is set in both cases because a recycled row may still be bold from the row
        // it showed before.
        titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView)row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}
