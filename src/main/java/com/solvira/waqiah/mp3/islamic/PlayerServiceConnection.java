/*
 * Keeps the activity's audioService and bound fields in step with the binding. On connect it also
 * pushes the activity's playlist to the service and refreshes the seek bar, play/pause button and
 * mode icons.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of {@link Audio36253} to {@link AudioService}.
 */
class PlayerServiceConnection implements ServiceConnection {

    private final Audio36253 activity;

    PlayerServiceConnection(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any other type is ignored, so bound stays false.
        if (binder instanceof ServiceBinder) {
            activity.audioService = (AudioService)((ServiceBinder)binder).getService();
            activity.bound = true;
            // Bring the screen up to date with the service.
            activity.updatePlaylistOnService(activity.playlist);
            activity.updateSeekBar();
            activity.updatePlayPauseVisibility(activity.audioService.isPlaying());
            activity.updateModeIcons();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.bound = false;
    }
}
