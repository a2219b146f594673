package com.solvira.waqiah.mp3.islamic;

import android.widget.Toast;

/**
 * Shows the track info dialog with the details that a {@link FetchTask} fetched for an item, or a
 * toast when the fetch failed.
 */
class LoadResultListener {

    private final Audio36253 activity;
    private final AudioItem item;

    LoadResultListener(Audio36253 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param result Title, artist, album, year and Shoutcast text, or null
     */
    void onResult(String[] result) {
        activity.fetchTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(Audio36253.DIALOG_PROGRESS);
        if (result == null) {
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            return;
        }
        activity.trackInfoTitle = result[0];
        activity.trackInfoArtist = result[1];
        activity.trackInfoAlbum = result[2];
        activity.trackInfoYear = result[3];
        activity.trackInfoShoutcast = result[4];
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio36253.DIALOG_TRACK_INFO);
    }
}
