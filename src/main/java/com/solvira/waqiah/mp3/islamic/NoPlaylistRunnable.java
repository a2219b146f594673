package com.solvira.waqiah.mp3.islamic;

import android.widget.Toast;

/**
 * Closes the track info progress dialog when there is no item to show.
 */
class NoPlaylistRunnable implements Runnable {

    private final Audio36253 activity;

    NoPlaylistRunnable(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio36253.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
}
