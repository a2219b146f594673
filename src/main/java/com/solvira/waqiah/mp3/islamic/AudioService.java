/*
 * Owns one MediaPlayer and plays the current track of the Playlist that a bound client sets.
 * Commands arrive as start intents or binder calls, and cache broadcasts come in through a
 * receiver registered for the service's lifetime. Every track start goes through playCurrent,
 * which resets the player, picks a data source and prepares asynchronously. onPrepared then starts
 * playback, and onCompletion advances the playlist. State changes go through setState, which
 * copies them into the playlist and broadcasts them.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of its {@link Playlist} with {@link MediaPlayer}: asset tracks from the
 * playlist's asset folder, other tracks by URL. It is bound through {@link ServiceBinder}, takes
 * the START, PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and broadcasts its state changes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PREFIX = "com.solvira.waqiah.mp3.islamic.audio.action.";
    private static final String BROADCAST_PREFIX = "com.solvira.waqiah.mp3.islamic.broadcast.";
    private static final String EXTRA_PREFIX = "com.solvira.waqiah.mp3.islamic.extra.";

    /**
     * There is one player for the service's whole life. It is reset for each track and released in
     * onDestroy.
     */
    private final MediaPlayer player = new MediaPlayer();
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next reset. It guards duration, position and seeking,
     * which need a prepared player.
     */
    private boolean prepared;
    /**
     * On by default; when false, playDownloaded ignores finished downloads.
     */
    private boolean autoPlay = true;
    private AudioService$AudioCacheReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        IntentFilter filter = new IntentFilter("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioService$AudioCacheReceiver(this);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // service.
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so no branch runs.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index is -1 when the extra is absent, and play treats that as "keep the current
            // track".
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless the state is Playing, so a pause during Preparing does not
            // stop the pending start.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // playCurrent then restarts whatever item is current after the move.
                playlist.moveToPrevious();
                playCurrent(null);
            }
        } else if (getNextAction().equals(action)) {
            // When moveToNext returns false for a manual skip, playback carries on unchanged.
            if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
                playCurrent(null);
            }
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Play the track at the index, or the current track when the index is not valid. A paused
     * track resumes; the track already playing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // A valid index selects that track. Otherwise, when there is no current item, the playlist
        // is advanced once manually; if even that fails, there is nothing to play.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (playlist.getCurrentItem() == null && !playlist.moveToNext(AdvanceMode.MANUAL)) {
            return;
        }
        // Cases: same track and Paused resumes in place. A different track, or the same track
        // while Stopped, restarts through playCurrent. The same track while Playing or Preparing
        // does nothing.
        final boolean sameTrack = currentItem != null && currentItem.equals(playlist.getCurrentItem());
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playCurrent(null);
        }
    }

    /**
     * Start the playlist's current track.
     * @param path Downloaded copy of the track to play, or null
     */
    void playCurrent(String path) {
        final AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // Cleared before reset, so getDuration and getPosition report -1 until the new track's
        // onPrepared.
        prepared = false;
        // reset returns the player to idle, which lets setDataSource run even if a track was
        // playing.
        player.reset();
        // TRACK_CHANGED and the now-playing text go out before opening, so listeners see the new
        // track even if opening it fails.
        sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                // The asset path joins the playlist folder and the item location. For example,
                // folder "surah" and location "a.mp3" give "surah/a.mp3". The descriptor is closed
                // as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getLocation())) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // Stream and live tracks are handed to the player as their URL string.
                player.setDataSource(item.getLocation());
            }
            // Preparing is set only after a data source was accepted; any failure goes straight to
            // fail instead.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the source stops playback and broadcasts the location with the
            // exception message.
            fail(item.getLocation() + ": " + e.getMessage());
        }
    }

    /**
     * Resets rather than stops the player, so the next track can set a new source. The playlist
     * keeps its position.
     */
    private void stop() {
        player.reset();
        prepared = false;
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private void fail(String message) {
        // stop runs first, so the ERROR broadcast comes after the STATE_CHANGED to Stopped.
        stop();
        sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer calls this after prepareAsync, and playback starts here with no separate
        // play step.
        prepared = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat mode and play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When moveToNext finds no further track under the playlist's rules, the service stops and
        // clears the current item.
        if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
            playCurrent(null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail(getString(R.string.unable_to_play, currentItem != null ? currentItem.getLocation() : ""));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Every state is also given to the playlist, keeping its view of the player in step.
            playlist.setPlayerState(newState);
        }
        // PLAYER_TYPE is always 0 from this service.
        sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcastNowPlayingText() {
        sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Play a downloaded track of this playlist from its cached copy, unless autoplay is off.
     */
    void playDownloaded(String location, String path) {
        // Matches the downloaded file to a track by its original location. The index is -1 when no
        // playlist is set or the location is not in it.
        final int index = playlist != null ? playlist.indexOfLocation(location) : -1;
        if (autoPlay && index != -1) {
            playlist.setCurrentIndex(index);
            playCurrent(path);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Apply the shuffle and repeat modes stored by the screen, which take precedence over the
     * playlist's own.
     */
    public void refreshPlaylist() {
        if (playlist != null) {
            // Reads the screen's settings file. A missing key keeps the playlist's current mode,
            // and a stored name that is not a constant makes valueOf throw.
            final SharedPreferences settings = getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", Context.MODE_PRIVATE);
            playlist.setShuffleMode(ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", playlist.getShuffleMode().name())));
            playlist.setRepeatMode(RepeatMode.valueOf(settings.getString("REPEAT_MODE", playlist.getRepeatMode().name())));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * @return The title of the track, its location when it has none, or the no-track text
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        final String title = currentItem.getTitle();
        // A null or empty title falls back to the location; for example, a live stream without a
        // title shows its URL.
        return title != null && title.length() > 0 ? title : currentItem.getLocation();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * @return Duration of the track in milliseconds, or -1 when not known
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return Position in the track in milliseconds, or -1 when not known
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // POSITION_CHANGED carries the requested position and is sent only when a prepared player
        // received the seek.
        if (prepared) {
            player.seekTo(millis);
            sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist, the repeat mode reads as OFF and the shuffle mode as SEQUENTIAL.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * @param autoPlay Whether a track downloaded for autoplay starts playing
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
