package com.solvira.waqiah.mp3.islamic;

import android.content.DialogInterface;

/**
 * Closes the track info dialog with its OK button.
 */
class TrackInfoOkListener implements DialogInterface.OnClickListener {

    private final Audio36253 activity;

    TrackInfoOkListener(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
