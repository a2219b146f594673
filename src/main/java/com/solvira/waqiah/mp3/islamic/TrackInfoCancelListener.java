package com.solvira.waqiah.mp3.islamic;

import android.content.DialogInterface;

/**
 * Ends the track info dialog when it is cancelled.
 */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    private final Audio36253 activity;

    TrackInfoCancelListener(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
