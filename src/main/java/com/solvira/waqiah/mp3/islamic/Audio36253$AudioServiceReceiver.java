/*
 * Mirrors AudioService broadcasts onto the Audio36253 screen. State changes toggle the play/pause
 * buttons, the progress timer and the title. Position updates move the seek bar and clock, and
 * now-playing text or error messages replace the title. Nothing runs unless the service's playlist
 * is the one this screen shows, so broadcasts about another playlist leave the screen untouched.
 * Handled state changes end by refreshing the list adapter so the rows redraw.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * BroadcastReceiver implementation for {@link AudioService}.
 */
public class Audio36253$AudioServiceReceiver extends BroadcastReceiver {

    final Audio36253 activity;

    /**
     * The activity registers this receiver in onStart and unregisters it in onStop, so the
     * handlers only touch its views between those calls.
     */
    public Audio36253$AudioServiceReceiver(Audio36253 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final Audio36253 playerActivity = activity;
        // isPlayingCurrentPlaylist is false when audioService or playlist is null, so no broadcast
        // is handled until the service is bound and plays this screen's playlist.
        if (playerActivity.isPlayingCurrentPlaylist()) {
            // Update the status text and the play/pause/stop buttons when the player state changes
            if ("com.solvira.waqiah.mp3.islamic.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.STATE");
                // A missing state extra ends handling without touching the UI or refreshing the
                // adapter.
                if (stateText == null) {
                    return;
                }
                final PlaybackState state;
                // valueOf needs the exact constant name, such as "Paused"; any other string
                // throws, and the broadcast is dropped before the adapter refresh.
                try {
                    state = PlaybackState.valueOf(stateText);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                // The pause-time timer is stopped because updateSeekBar posts its own seekUpdater
                // while the service reports playing.
                case Playing:
                    // If playing, update the title and the play/pause/stop button visibility
                    playerActivity.updateSeekBar();
                    playerActivity.updatePlayPauseVisibility(true);
                    playerActivity.stopProgressTimer();
                    break;
                // A track is starting, so the seek bar and clock are zeroed before any position
                // broadcast arrives.
                case Preparing:
                    // Update the title if available
                	if (playerActivity.audioService != null) {
                        final String nowPlayingText = playerActivity.audioService.getNowPlayingText();
                		playerActivity.setTrackTitle(nowPlayingText);
                	}

                	playerActivity.updatePlayPauseVisibility(true);
                    playerActivity.stopProgressTimer();

          	        if (playerActivity.seekBar != null) {
                    	playerActivity.seekBar.setProgress(0);
          	        }
                    playerActivity.setCurrentTimeText("0:00");
                	break;
                case Paused:
                	playerActivity.updatePlayPauseVisibility(false);
                    // startProgressTimer posts only when the timer is not already running, so
                    // repeated Paused broadcasts add no duplicate tasks.
                    playerActivity.startProgressTimer();
                	break;
                case Stopped:
                	// resetProgress looks up the seek bar itself if the field is null, then sets
                	// it to 0 and the clock to 0:00.
                	playerActivity.resetProgress();
                	playerActivity.updatePlayPauseVisibility(false);
                    playerActivity.stopProgressTimer();

                	// Only clear the title if it doesn't say "No Song Playing"
                    if (playerActivity.statusText != null && !playerActivity.statusText.equals(playerActivity.getString(R.string.no_track))) {
                    	// The title is cleared only when it holds something other than the
                    	// no_track text; a null statusText leaves the title as it is.
                    	playerActivity.setTrackTitle("");
                    }
                    break;
                default:
                	// Do nothing
                	break;
                }

                // Reached after every parsed state, including those falling to default, so list
                // rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter)playerActivity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvira.waqiah.mp3.islamic.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar position
                if (playerActivity.seekBar != null) {
                    // A missing extra defaults to 0 and shows 0:00; the same value feeds both the
                    // bar and TimeFormat.
                    int progress = intent.getIntExtra("com.solvira.waqiah.mp3.islamic.extra.SEEK_POSITION", 0);
                    playerActivity.seekBar.setProgress(progress);
                    playerActivity.setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.solvira.waqiah.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {// Update the stream and track titles
                String nowPlayingText = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Null or empty text falls back to the no_track string resource.
                    nowPlayingText = playerActivity.getString(R.string.no_track);
                } else if (playerActivity.audioService != null &&
                		   playerActivity.audioService.getPlaybackState() == PlaybackState.Stopped &&
                		   playerActivity.statusText != null && !playerActivity.statusText.equals(playerActivity.getString(R.string.no_track))) {
                    // If the service is stopped and the title shows something other than no_track,
                    // the title is blanked rather than set, matching the Stopped case.
                    nowPlayingText = "";
                }
                playerActivity.setTrackTitle(nowPlayingText);
            } else if ("com.solvira.waqiah.mp3.islamic.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.solvira.waqiah.mp3.islamic.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (error != null) {
                	playerActivity.setTrackTitle(error);
                }
            }
        }
    }
}
