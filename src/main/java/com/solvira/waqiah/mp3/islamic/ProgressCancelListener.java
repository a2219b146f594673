/*
 * Handles cancelling the progress dialog by cancelling the activity's running fetch and clearing
 * the item whose info it was fetching.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.DialogInterface;

/**
 * Cancels the track info fetch when its progress dialog is cancelled.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {

    private final Audio36253 activity;

    ProgressCancelListener(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.fetchTask != null) {
            activity.fetchTask.cancel(true);
            // Nulling the field leaves the activity with no fetch recorded as pending.
            activity.fetchTask = null;
        }
        // Cleared even when no fetch was running.
        activity.trackInfoItem = null;
    }
}
