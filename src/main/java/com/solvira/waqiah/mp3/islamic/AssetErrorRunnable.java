package com.solvira.waqiah.mp3.islamic;

import android.widget.Toast;

/**
 * Closes the track info progress dialog when the item's asset cannot be opened.
 */
class AssetErrorRunnable implements Runnable {

    private final Audio36253 activity;
    private final AudioItem item;

    AssetErrorRunnable(Audio36253 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio36253.DIALOG_PROGRESS);
        Toast.makeText(activity, activity.getString(R.string.asset_not_found, item.getLocation()), Toast.LENGTH_LONG).show();
    }
}
