package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver implementation for the playlist manager.
 */
public class Audio36253$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Activity whose playlist this receiver replaces and whose views it updates.
     */
    final Audio36253 activity;

    public Audio36253$PlaylistManagerReceiver(Audio36253 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Update the service playlist too if it has none or plays this playlist
            final Audio36253 playerActivity = activity;
            // Decided before the playlist is replaced, so it compares against the old list. The
            // service takes the new list when it has none or was playing the old one.
            boolean updateService = false;
            if (playerActivity.audioService != null) {
                final Playlist pl = playerActivity.audioService.getPlaylist();
                updateService = pl == null || pl.isSamePlaylist(playerActivity.playlist);
            }

            // Get the settings before possibly creating a new playlist.
            final RepeatMode repeatMode = playerActivity.getRepeatMode();
            final ShuffleMode shuffleMode = playerActivity.getShuffleMode();

            // Update the playlist if available
            final Playlist playlist = intent.getParcelableExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                playerActivity.playlist = playlist;

                // Set playlist playback mode
                playlist.setRepeatMode(repeatMode);
                playlist.setShuffleMode(shuffleMode);
                playerActivity.updatePlaylistOnService(playerActivity.playlist);

                // Update the playlist list adapter with the new playlist
                playerActivity.updateListAdapter(playerActivity.getListView());
                playerActivity.updateModeIcons();

                // Save the loaded playlist.
                playerActivity.savePlaylist();

                // updateService is true only when audioService was non-null above, so no null
                // check is needed here.
                if (updateService) {
                    // Update the playlist in the service if it was playing this playlist
                    playerActivity.audioService.setPlaylist(playerActivity.playlist);
                    playerActivity.audioService.refreshPlaylist();
                }

                playerActivity.updateSeekBar();

                // Start the progress timer if paused
                if (playerActivity.audioService != null
                        && playerActivity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    // A paused service starts the progress timer, as the Paused state broadcast
                    // does.
                    playerActivity.startProgressTimer();
                }
            }
        } else if ("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Create the playlist by expanding it
            final Audio36253 playerActivity = activity;
            // No usable saved file, so the list is built by expanding; the result comes back to
            // the PLAYLIST_EXPANDED branch below.
            playerActivity.expandPlaylist();
        } else if ("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final Audio36253 playerActivity = activity;
            boolean updateService = false;
            if (playerActivity.audioService != null) {
                final Playlist pl = playerActivity.audioService.getPlaylist();
                updateService = pl == null || pl.isSamePlaylist(playerActivity.playlist);
            }

            // Get the settings before possibly creating a new playlist.
            final RepeatMode repeatMode = playerActivity.getRepeatMode();
            final ShuffleMode shuffleMode = playerActivity.getShuffleMode();

            // Update the playlist if available
            final Playlist playlist = intent.getParcelableExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                playerActivity.playlist = playlist;

                // Restore saved playback and shuffle mode. This needs done before
                // updating the service playlist
                playlist.setRepeatMode(repeatMode);
                playlist.setShuffleMode(shuffleMode);
                playerActivity.updatePlaylistOnService(playerActivity.playlist);

                // Update the playlist list adapter with the new playlist
                playerActivity.updateListAdapter(playerActivity.getListView());
                playerActivity.updateModeIcons();

                if (updateService) {
                    // Update the playlist in the service if it was playing this playlist
                    playerActivity.audioService.setPlaylist(playerActivity.playlist);
                    playerActivity.audioService.refreshPlaylist();
                }
            }

            // Hide the refresh progress now that expanding has finished.
            playerActivity.hideRefreshProgress();
        } else if ("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
        } else if ("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS holds a PlaylistStatus name. Unknown names are ignored, and only
            // ERROR_EXPANDING clears the spinner.
            String error = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.STATUS");
            if (error != null) {
                PlaylistStatus status;
                try {
                    status = PlaylistStatus.valueOf(error);
                } catch (IllegalArgumentException e) {
                    return;
                }
                final Audio36253 playerActivity = activity;
                switch (status) {
                case ERROR_EXPANDING:
                    // Clear the progress spinner
                    playerActivity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
