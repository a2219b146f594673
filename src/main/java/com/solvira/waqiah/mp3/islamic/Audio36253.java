package com.solvira.waqiah.mp3.islamic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

/**
 * Playlist screen for one bundled audio collection. It shows the playlist in a list and binds to
 * AudioService for playback. It loads, expands and saves the playlist through
 * Audio36253_PlaylistManager. Shuffle and repeat modes live in the
 * "com.solvira.waqiah.mp3.islamic.AudioActivity" shared preferences, and those take precedence over
 * the modes held by any playlist object.
 */
public class Audio36253 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog ID used when creating an alert dialog to show track information.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ID for the progress dialog shown while getting track information.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * Index of this activity in the activity list, or -1 if not looked up yet.
     */
    int activityIndex = -1;

    /**
     * Type of audio player.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Pending asynchronous task or null
     */
    private PendingTask pendingTask;

    PlaylistLoader playlistLoader;

    /**
     * Track information fetch task or null.
     */
    FetchTask fetchTask;

    /**
     * Toast displayed when the shuffle or repeat mode is changed.
     */
    private Toast toast = null;

    /**
     * View shown for the track info dialog.
     */
    private View trackInfoView;

    /**
     * AudioItem whose track information is being fetched.
     */
    AudioItem trackInfoItem;

    /**
     * Whether showing the track info dialog or not.
     */
    boolean showingTrackInfo;

    /**
     * Saved scroll position of the scroll view shown for the track information.
     * Used for both orientation changes and reopening the dialog.
     */
    int trackInfoScrollY;

    /**
     * Saved title of the track shown for track info dialogs.
     */
    String trackInfoTitle;

    /**
     * Saved album of the track shown for track info dialogs.
     */
    String trackInfoAlbum;

    /**
     * Saved artist of the track shown for track info dialogs.
     */
    String trackInfoArtist;

    /**
     * Saved year of the track shown for track info dialogs.
     */
    String trackInfoYear;

    /**
     * Saved shoutcast data of the track shown for track info dialogs.
     */
    String trackInfoShoutcast;

    /**
     * Saved description of the track shown for track info dialogs.
     */
    String trackInfoDescription;

    /**
     * Whether enclosed {@link AudioService} is bound to this Activity.
     */
    boolean bound = false;

    /**
     * Indicates when bindService has been called.
     */
    private boolean bindRequested = false;

    /**
     * Whether enclosed ringtone menu item is enabled or not.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether enclosed notification menu item is enabled or not.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether enclosed alarm menu item is enabled or not.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether share menu item in long-click item menu is enabled or not.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether enclosed action bar Share menu item is enabled or not.
     */
    private boolean shareActionEnabled = true;

    /**
     * Current playlist or null.
     */
    Playlist playlist;

    /**
     * ImageView where the background image is shown or null.
     */
    private ImageView backgroundImage;

    /**
     * Play button image or null.
     */
    private ImageButton playButton;

    /**
     * Pause button image or null.
     */
    private ImageButton pauseButton;

    /**
     * SeekBar used to show playback progress or null.
     */
    SeekBar seekBar;

    /**
     * Refresh action item or null.
     */
    private MenuItem refreshItem;

    /**
     * TextView for the total track time or null.
     */
    private TextView totalTimeView;

    /**
     * TextView for the current track time or null.
     */
    TextView currentTimeView;

    /**
     * TextView showing the track title or a status message, or null.
     */
    private TextView trackTitleView;

    /**
     * Text last shown in the track title view.
     */
    String statusText;

    /**
     * Receiver for broadcasts related to the playlist manager.
     */
    private Audio36253$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver for broadcasts related to {@link SetRingtoneService}.
     */
    private Audio36253$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Enclosed playlist "play" service.
     */
    AudioService audioService;

    /**
     * Receiver for broadcasts related to the enclosed {@link AudioService} playlist "play" service.
     */
    private Audio36253$AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether the audio cache service is bound.
     */
    boolean cacheBound;

    /**
     * Audio cache service or null.
     */
    AudioCacheService cacheService;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int listOffset;

    /**
     * Saved state of the list view.
     */
    private Parcelable listState;

    /**
     * Whether the refresh action is shown in the options menu
     */
    private boolean refreshNeeded;

    /**
     * Whether the refresh progress is shown once the refresh action is ready
     */
    private boolean progressPending;

    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;

    boolean ready = false;

    /**
     * {@link ProgressTimer} started when playback is paused.
     */
    ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerTask(this));

    /**
     * Handler of the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * {@link Runnable} used to update progress while playing.
     */
    Runnable seekUpdater = new SeekUpdater(this);

    /**
     * {@link ServiceConnection} implementation used to bind to the enclosed {@link AudioService} playlist "play" service.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Whether the activity is being recreated for a configuration change.
     */
    private boolean recreating;

    /**
     * Request playlist load.
     * @param maxAgeMillis Maximum age of the file in milliseconds before it should be considered
     *   outdated and reloaded
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Must match the file name used in expandPlaylist and savePlaylist, because the load reads
        // the file those two write.
        String filename = "Audio36253_playlist.json";

        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // Audio36253$PlaylistManagerReceiver; a NOT_LOADED answer leads to expandPlaylist.
        final Intent intent = new Intent("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio36253_PlaylistManager.class);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME", filename);
        // Sent as a long extra. onCreate passes one day (86,400,000 ms), or 0 while a track info
        // dialog or its fetch is being restored; onRestart passes one day.
        intent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Update the playlist UI list adapter.
     * This method is only called by the UI thread.
     * @param listView {@link ListView} used by the adapter
     */
    void updateListAdapter(ListView listView) {
        // With a null list view nothing changes: neither the adapter nor the scroll position.
        if (listView != null) {
            // The adapter is created once; later loads hand the new playlist to the same adapter
            // instead of replacing it.
            if (getListAdapter() == null) {
                // Create an adapter to bind the items from the playlist to the ListView
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the named
            // "AudioActivity" file that holds the modes. savePlaybackPosition writes these keys;
            // the 0/0 defaults scroll to the top of the list.
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                final int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Update the shuffle mode icon.
     * @param shuffleMode Shuffle mode
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // Looked up on every call; when the controls layout is absent the icon update is skipped.
        final ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            Resources res = getResources();
            // shuffleMode must not be null, since a switch on a null enum throws
            // NullPointerException.
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Apply the specified shuffle mode.
     * @param mode Shuffle mode to apply
     * @param message Message to show after applying, or null to skip
     */
    private void applyShuffleMode(ShuffleMode mode, String message) {
        // The local playlist is reshuffled on every switch to SHUFFLE, even when the mode was
        // already SHUFFLE.
        if (playlist != null) {
            playlist.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist object from this activity's, so its mode is
        // set separately.
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            // Update the service playlist as well
            pl.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE) {
                // Re-shuffle unless the service playlist matches this one
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        // Update the indicator icon
        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE as the enum name. getShuffleMode reads it back with valueOf,
        // so the value written here must stay a ShuffleMode constant name. commit writes
        // synchronously on the calling thread.
        SharedPreferences settings = getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only a tap on the on-screen indicator shows a toast.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Update the repeat mode icon.
     * @param mode Repeat mode
     */
    private void updateRepeatIcon(RepeatMode mode) {
        final ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            Resources res = getResources();
            // Same rule as updateShuffleIcon: mode must not be null.
            switch (mode) {
            case OFF:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicatorView.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Apply the specified repeat mode.
     * @param mode Repeat mode to apply
     * @param message Message to show after applying, or null to skip
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        // Unlike shuffle, repeat mode is set on the service without checking which playlist the
        // service holds.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Update the indicator icon
        updateRepeatIcon(mode);

        // Stored under REPEAT_MODE as the enum name and read back with valueOf by getRepeatMode.
        SharedPreferences settings = getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Show a message in the form of a toast.
     * @param message Message to show
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and then reused. A fast series of mode changes
            // therefore updates one toast instead of adding a new one per tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Update the play/pause button visibility.
     * @param playing Whether the player is running
     */
    void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while playing and while the service plays this activity's playlist.
        // Otherwise play shows, even if the service is playing another list. Exactly one of the
        // two buttons is visible.
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        // Cached after the first lookup; onCreate fills it as well.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return whether the specified track has been stored by the cache service.
     * @param location Location of the track
     * @return True if the cached file exists
     */
    boolean isTrackCached(String location) {
        // Returns false while the cache service is unbound, even if the file exists on disk. It
        // also returns false for a null or empty location.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getPath(location)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // "Play" can be used to start over or resume from paused.
                // this is done with an Android play Intent to the service
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service first, so it moves
                    // the service off any other list it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                                                         null,
                                                         Audio36253.this,
                                                         audioService.getClass());
                    // Without a playlist, track index 0 is requested.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                          null,
                                                          Audio36253.this,
                                                          audioService.getClass());
        	        startService(pauseIntent);
                }
    		} else if (viewId == R.id.stop) {
    		    if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                         null,
                                                         Audio36253.this,
                                                         audioService.getClass());
        	        startService(stopIntent);
    		    }
    		} else if (viewId == R.id.prev) {
    		    // "Prev" moves back in the playlist. If the playlist is the one being played
    		    // the service is used to move to the "previous" track.
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist is true only with a non-null audioService, so no
                    // separate null check is needed here.
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                         null,
                                                         Audio36253.this,
                                                         audioService.getClass());
        	        startService(prevIntent);
        	    } else if (playlist != null) {
        	        // Only the local cursor moves and the service is not told. The list is redrawn
        	        // to show the new current row.
        	        playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
        	            adapter.notifyDataSetChanged();
                    }
    		    } else {
    		        Toast.makeText(Audio36253.this,
    		                       R.string.error_no_playlist,
    		                       Toast.LENGTH_LONG).show();
    		    }
    		} else if (viewId == R.id.next) {
                // "Next" moves forward in the playlist. If the playlist is the one being played
                // the service is used to move to the "next" track.
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                                                         null,
                                                         Audio36253.this,
                                                         audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio36253.this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                final ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and is switched off.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
                } else {
                    applyShuffleMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                final RepeatMode mode = getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Return the current playlist shuffle mode.
     * @return The current shuffle mode from SharedPreferences or the playlist object
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        // Uses the same preferences file name and key as applyShuffleMode; both must change
        // together.
        SharedPreferences settings = getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // The stored string must be a ShuffleMode constant name, because valueOf throws
            // IllegalArgumentException for any other string. With nothing stored, SEQUENTIAL is
            // used.
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        // valueOf never returns null, so this fallback runs only when getSharedPreferences returns
        // null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Return the current playlist repeat mode.
     * @return The current repeat mode from SharedPreferences or the playlist object
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // Same rule as getShuffleMode: the stored string must name a RepeatMode constant, and
            // OFF is the default.
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Update the playlist in the {@link #audioService}.
     * This method is called from the UI thread.
     * @param playlist Playlist to update
     */
    void updatePlaylistOnService(Playlist playlist) {
        // Update the "playing" playlist if this "playlist" is being played
        if (audioService != null && playlist != null) {
            // If playing a loaded playlist, find the currently playing track
            // and store the index of that track in the new playlist
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.checkState();
                // This test uses the field this.playlist, not the parameter. The receivers pass
                // the field itself, so in those calls both are the same object.
                if (!pl.isIdenticalTo(this.playlist)) {
                    // Leave the service alone if it plays a different playlist
                    if (!pl.isSamePlaylist(playlist)) {
                        return;
                    }
                    int newTrackIndex = pl.getCurrentIndex();
                    // -1 means the service list has no current index. The current item is looked
                    // up first by equality, then by location, so a reloaded list with new item
                    // objects still finds the playing track.
                    if (newTrackIndex == -1 || !AudioItem.isSame(pl.getItem(newTrackIndex),
                                                                 audioService.getCurrentItem())) {
                        // Find the current track in the new list.
                        final AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            newTrackIndex = playlist.indexOf(ai);
                            if (newTrackIndex == -1) {
                                newTrackIndex = playlist.indexOfLocation(ai.getLocation());
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // A track not found in the new list gives -1, which leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(newTrackIndex)) {
                        playlist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                playlist.setPlayerState(audioService.getPlaybackState());
            }
            // Set new current song if changed
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Set the text for the total time counter on the seekbar.
     * @param time The total playing time of the current song
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Get the name of the specified ringtone type.
     * @param type The type of the ringtone. Expects ringtone, notification or alarm.
     * @return The string to use calling the sound. This is used in warnings and
     *   toasts related to setting ringtones.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneName;
        // Only the three RingtoneManager types are accepted; any other type throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneName;
    }

    /**
     * Set the text for the current time counter on the seekbar.
     * @param time The current playing time of the current song
     */
    void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the track title text.
     * @param title The current song title, or another generic status message
     */
    final void setTrackTitle(String title) {
        statusText = title;
        // Cached until onStop or playTrackAt clears it. statusText is kept even when the view is
        // missing, so onSaveInstanceState can still save it.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stop the progress timer and make the current time visible.
     */
    void stopProgressTimer() {
        // Does nothing until currentTimeView has been looked up, which setCurrentTimeText does on
        // first use.
        if (progressTimer != null && currentTimeView != null) {
            final ProgressTimer timer = progressTimer;
            timer.handler.removeCallbacks(timer.updateTask);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the seekbar and the current time text.
     */
    void resetProgress() {
        if (seekBar == null) {
            // onStop clears seekBar, so it may need looking up again.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // "0:00" is the same reset text used by updateSeekBar and the service receiver.
        setCurrentTimeText("0:00");
    }

    /**
     * Start the progress timer if it is not running.
     */
    void startProgressTimer() {
        if (progressTimer != null) {
            final ProgressTimer timer = progressTimer;
            // The running flag stops a second copy of updateTask from being posted while one is
            // pending; stopProgressTimer clears the flag.
            if (!timer.running) {
                timer.handler.postDelayed(timer.updateTask, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Update the shuffle and repeat mode icons.
     */
    void updateModeIcons() {
        // Both icons follow the stored preferences, not the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.backPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.activityDestroyed(this);

        super.onDestroy();

        // cancel(true) asks the running fetch to stop, and the reference is dropped.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped here; unbinding from the service happens in onStop.
        audioService = null;

        if (backgroundImage != null) {
            // Clearing both drawables drops this view's references to the decoded background
            // bitmap.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Make a {@link String} with listening information for the specified {@link AudioItem}.
     * @param item {@link AudioItem} to show information for
     * @return String describing the specified AudioItem
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title T, artist Ar, album Al and year Y give "T (Ar, Al, Y)". Title T with only
        // year Y gives "T (Y)". With no title, the location is used alone. The result is always
        // wrapped in R.string.listening_to.
        String description = "";
        if (item != null) {
            // Create a line describing the item so that the user can see the current status.
            final String itemTitle = item.getTitle();
            // Without a title, artist, album, year and showsLocation are all ignored. A null or
            // empty location then leaves the description empty.
            if (itemTitle == null || itemTitle.length() <= 0) {
                final String title = item.getLocation();
                if (title != null && title.length() > 0) {
                    description = item.getLocation();
                }
            } else {
                description = itemTitle;

                // Add the artist, album and year if applicable
                final String artistText = item.getArtist();
                final String albumText = item.getAlbum();
                final String yearText = item.getYear();
                final boolean showArtist = artistText != null && artistText.length() > 0;
                final boolean showAlbum = albumText != null && albumText.length() > 0;
                final boolean showYear = yearText != null && yearText.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    description += " (";
                    if (showArtist) {
                        description += artistText;
                        if (showAlbum) {
                            description += ", " + albumText;
                        }
                        if (showYear) {
                            description += ", " + yearText;
                        }
                    } else if (showAlbum) {
                        description += albumText;
                        if (showYear) {
                            description += ", " + yearText;
                        }
                    } else if (showYear) {
                        description += yearText;
                    }
                    description += ")";
                }

                // The location is appended after a space, e.g. "T (Ar) loc".
                if (item.showsLocation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getLocation();
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Set the audio item stored in the item menu at the specified absolute index
     * to be used as a ring tone/notification or alarm sound.
     * This method uses the service {@link SetRingtoneService} to set sounds in the background.
     * @param position Absolute index of the item to set as the ring tone, notification or alarm sound
     * @param type Defines the ring tone type to set the ring tone, notification sound or alarm sound as.
     *  If types other than {@link RingtoneManager#TYPE_RINGTONE TYPE_RINGTONE},
     *  {@link RingtoneManager#TYPE_NOTIFICATION TYPE_NOTIFICATION} and
     *  {@link RingtoneManager#TYPE_ALARM TYPE_ALARM} are specified an
     *  IllegalArgumentException will be thrown.
     * @throws IllegalArgumentException if an invalid type is specified
     */
    private void setItemAsSound(int position, int type) {
        // Only runs with mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the selected item
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                // A position that fails isValidIndex yields null and the could-not-get-item toast.
                if (item != null) {
                    // Live streams are rejected before any telephony check.
                    if (item.getSource().isLiveStream()) {
                        // Sounds can't be set from live streams
                        final String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // Ringtones can't be set on devices without a phone
                        boolean gsmPhone = true;
                        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE blocks
                        // only the ringtone type; notification and alarm sounds are still set.
                        if (telephonyManager != null) {
                            final int phoneType = telephonyManager.getPhoneType();
                            gsmPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!gsmPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            // Set the sound in the background, using the background service.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the type. This
                            // activity listens for RINGTONE_SET and ERROR broadcasts through
                            // Audio36253$SetRingtoneReceiver.
                            intent.putExtra("com.solvira.waqiah.mp3.islamic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solvira.waqiah.mp3.islamic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder()); // Save the folder name
                            intent.putExtra("com.solvira.waqiah.mp3.islamic.SetRingtoneService.RINGTONE_TYPE", type); // Save the type
                            startService(intent); // Start the service that will set the sound
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform user that the there is no external storage present
            final String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
                .show(); // Show a toast indicating that there is no external storage present
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean selected = true;
        // The item id holds the ListView position set in onCreateContextMenu. Adding listOffset
        // gives the playlist index, e.g. list position 3 with offset 2 is playlist index 5. An id
        // of -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            // Get the selected item's index in the playlist.
            // getItemId() returns the index in the ListView, so it needs adjusted.
            position += listOffset;

            // The group id selects the action; unknown groups go to the superclass.
            switch (item.getGroupId()) {
            case 1:
                // Set the selected item as the ringtone
                if (ringtoneMenuEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Set the selected item as the notification sound
                if (notificationMenuEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Set the selected item as the alarm sound
                if (alarmMenuEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // Create an Intent to share information about the selected item with another app
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Build a string describing selected selected track
                            String description = buildNowPlayingText(selectedItem);
                            if (description.length() == 0) {
                                // Use the activity title
                                description = getString(R.string.listening_to, ActionHelper.getActivityTitle(this, activityIndex));
                            }

                            // Share the description as plain text
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show the selected track information in a dialog
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        // onPrepareDialog for DIALOG_PROGRESS starts the fetch for trackInfoItem,
                        // so trackInfoItem must be set before showDialog.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                // Request download of selected track and start playback
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Items that are not cacheable, and live streams, are never downloaded.
                        if (!selectedItem.isCacheable() || selectedItem.getSource().isLiveStream()) {
                            break;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.getLocation(), false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.solvira.waqiah.mp3.islamic.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            this,
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", selectedItem.getLocation());
                            cacheIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12:
                // Request download of selected track
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (!selectedItem.isCacheable() || selectedItem.getSource().isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            // Same as group 11, but the intent fallback sends AUTOPLAY false.
                            cacheService.download(selectedItem.getLocation(), false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.solvira.waqiah.mp3.islamic.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            this,
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", selectedItem.getLocation());
                            cacheIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download of selected track
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.getLocation());
                    }
                }
                break;
            case 14:
                // Start playback of the selected track
                playTrackAt(position);
                break;
            case 15:
                // Start playback of the selected track
                playTrackAt(position);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Acts only when the item is the current track of the playlist the service
                    // holds; otherwise nothing happens.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Reset the saved position of the selected track
                if (audioService != null && playlist != null) {
                    boolean uiChanged = false;
                    // The current track is also sought back to 0 on the service. Another track
                    // only has its saved position cleared, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSavedPosition(playlist.getLocation(position), 0);
                        }
                        uiChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getLocation(position), 0);
                        uiChanged = true;
                    }
                    // The list is redrawn only when something changed.
                    if (uiChanged) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.getLocation());
                        } else {
                            Intent cacheIntent = new Intent("com.solvira.waqiah.mp3.islamic.AudioCache.action.DELETE",
                                                            null,
                                                            this,
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", selectedItem.getLocation());
                            startService(cacheIntent);
                        }
                   }
                }
                break;
            default:
                selected = super.onContextItemSelected(item);
                break;
            }
        } else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id given in the layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Listen for clicks on the playback controls
        if (playButton == null) {
            // The buttons are cached here so updatePlayPauseVisibility can reuse them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        boolean showProgressDialog = false;

        // Process bundle from a restored instance if available
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a track info fetch was under way when the state
            // was saved.
            showProgressDialog = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore title text if saved
            statusText = savedInstanceState.getString("StatusText");
            // Applied only when text was saved; setTrackTitle also caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Process refresh action needs and whether refresh is pending
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // A restored instance keeps its saved refresh state; the branch below recomputes
            // refreshNeeded only on a fresh start.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        if (!Audio36253_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file in
            // the background and arrives by broadcast. Any other playlist is built here from the
            // bundled path.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Show the refresh action and load the saved playlist in the background.
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits and widens to
                // long.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showProgressDialog) {
                    // While a track info dialog or its fetch is being restored, the saved file's
                    // age limit is 0.
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Create the playlist
                ShuffleMode mode = getShuffleMode();
                RepeatMode rmode = getRepeatMode();
                // The stored shuffle and repeat modes are applied to the playlist as it is built.
                playlist = new PlaylistBuilder(this).setPath("Audio36253/playlist_320315_286128_36253")
                                                          .setContext(this)
                                                          .setExpansionMode(ExpansionMode.AUTOMATIC)
                                                          .setShuffleMode(mode)
                                                          .setRepeatMode(rmode)
                                                          .setActivityClassName(getClass().getName())
                                                          .build();
                updateListAdapter(getListView());
            }
        } else {
            // The manager is already working, so the playlist will arrive by broadcast.
            if (savedInstanceState == null) {
                // Set refreshNeeded only if this is a fresh start of the activity
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio36253_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet. showRefreshProgress then sets
                // progressPending, and onCreateOptionsMenu shows the spinner.
                showRefreshProgress();
            }
        }

        // Register to be notified when the activity context menu is going to open
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Load the background image
            ImageView imageView = backgroundImage;
            Resources res = getResources();
            if (imageView != null) {
                // Load the background image, subsampling the input as necessary so that only a small image is kept in memory
                // First get the dimensions of the image without actually loading it
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // bitmap memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, R.drawable.audio36253_background_image, options);

                // Subsample to at most 1024x1024
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1024, 1024);

                // Load the image
                // The same options object is reused for the real decode, so this flag must be
                // reset or the second decode would also return no bitmap.
                options.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.audio36253_background_image, options);

                if (bm != null) {
                    imageView.setImageBitmap(bm);
                }
            }
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB 0x7F333333: alpha 0x7F (127 of 255, about half opaque) over dark gray 0x333333.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // Initialize the activity index
        if (activityIndex == -1) {
            // Entries of R.array.activity_classes are class names relative to the package name: an
            // entry X matches getPackageName() + ".X". activityIndex stays -1 when no entry
            // matches.
            String[] activityClassnames = getResources().getStringArray(R.array.activity_classes);
            String classname = getClass().getName();
            String prefix = getPackageName() + ".";
            int actIndex = -1;
            for(int i = 0, n = activityClassnames.length; i < n; i++) {
                if (classname.equals(prefix + activityClassnames[i])) {
                    actIndex = i;
                    break;
                }
            }
            activityIndex = actIndex;
        }

        // Initialize the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionHelper.setUpActionBar(actionBar, false);
            final int actIndex = activityIndex;
            // The class must be listed in R.array.activity_classes; otherwise this throws junit's
            // AssertionFailedError.
            Assert.assertTrue(actIndex >= 0);
            if (actionBar != null) {
                // Show the activity list as navigation
                final Context context = actionBar.getThemedContext();
                // The navigation list shows R.array.activity_titles and selects actIndex.
                // activity_titles and activity_classes must therefore list the activities in the
                // same order.
                ArrayAdapter<CharSequence> listAdapter = ArrayAdapter.createFromResource(context,
                                                                                         R.array.activity_titles,
                                                                                         R.layout.sherlock_spinner_dropdown_item);
                listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setListNavigationCallbacks(listAdapter, new NavigationCallbacks(context, actIndex, actionBar));
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.activityCreated(this);

        ScreenHelper.setUp(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast holds because only the ListView is registered for a context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Same offset rule as onContextItemSelected.
        int position = info.position + listOffset;

        // An invalid index adds no items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
    
            // Change the menu title to a title specific to the selected item.
            // If the selected item is not found in the array, a generic title is used.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // The item id is the list position, not the playlist index; onContextItemSelected
                // adds listOffset to it. Track info (group 6) is offered only when an item was
                // found.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // 6 is track info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            // Add the menu items
            if (ringtoneMenuEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
    
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
    
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
    
            // Note: only show share-this-item menu if enabled
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        } 
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // With showDialog, each id is created once and reused; onPrepareDialog fills in the
        // content every time the dialog is shown.
        switch (id) {
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
        // views.
        case DIALOG_TRACK_INFO:
            // Create the view used to show the content
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Create the AlertDialog, passing in the layout just created
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
            break;
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_PROGRESS:
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new ProgressCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The cast needs the share item in R.menu.audio_list_options_menu to declare a
                // ShareActionProvider. The share intent is built once here, from the track known
                // when the menu is created.
                final ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default items are inflated after the list items, so they come after them in the
        // menu.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Store the "refresh" menu item so that it's visibility can be changed as needed
        if (refreshNeeded) {
            // refreshItem is kept only while the refresh action is needed. A spinner requested
            // before the menu existed is shown now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Create an intent suited for use with {@link ShareActionProvider}.
     * @return Intent used to share the currently playing
     */
    private Intent createShareIntent() {
        String description = "";
        // The service's current track wins. A stopped player with a current playlist index shares
        // that playlist item instead.
        if (audioService != null && audioService.hasCurrentTrack()) {
            // Build a string describing the current status.
            final String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                // The no_track text counts as nothing playing and is not shared.
                if (!nowPlayingText.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, nowPlayingText);
                }
            }

            // Include the additional text if possible
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                // Include the additional text if enabled and it exists
                if (item.showsLocation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getLocation();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Build description for "stopped" player if current track is available
            description = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Fall back to the activity title
        if (description.length() == 0) {
            description = getString(R.string.listening_to, ActionHelper.getActivityTitle(this, activityIndex));
        }

        // Share the description as plain text
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
        return intent;
    }

    /**
     * Show a progress indicator in the action context when the playlist is reloading in the background.
     * It is only  called in the UI thread.
     */
    private void showRefreshProgress() {
        // Hide the regular refresh action and show an indeterminate progress spinner
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // With no menu item yet, the request waits in progressPending. onCreateOptionsMenu
            // applies it, and onSaveInstanceState carries it across recreation.
            progressPending = true;
        }
    }

    /**
     * Hide the progress indicator shown in the action context when the activity is reloading the playlist.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared even without a menu item, so a pending spinner is not shown later.
        progressPending = false;
    }

    /**
     * Update the seekbar progress if there is a currently playing (or paused) song.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disable the seekbar if the "play" service is using
            // a different playlist than this activity
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disabled whenever the service is missing or plays another list, so seeking never
                // targets a track from a different playlist.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Get and update information on the current song.
                    final int max = audioService.getDuration();
                    // Max and progress use whatever units getDuration and getPosition return. A
                    // position of -1 resets the bar to 0 and the text to "0:00".
                    seekBar.setMax(max);
                    int current = 0;
                    // The title is set only when the view is not cached: on first display, or
                    // after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Keep the progress current if still playing
                    if (audioService.isPlaying()) {
                        // Rescheduled one second later while playing; a paused or stopped service
                        // posts nothing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every update.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

                // Update the play/pause button visibility
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Return whether the currently-playing service uses the current playlist.
     * This method should only be called from the UI thread.
     * @return True if the currently-playing service uses the current playlist
     */
    final boolean isPlayingCurrentPlaylist() {
        // False while unbound or without a playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Save the list position and the playlist state.
     * It will be restored when the activity or application restarts.
     */
    private void savePlaybackPosition() {
        // The first visible row and the pixel offset of its top restore the exact scroll, even
        // mid-row. Row 12 scrolled up by 30 px is saved as listIndex 12, listTop -30, which
        // updateListAdapter passes to setSelectionFromTop.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child, so the offset is 0.
        final int listTop = view == null ? 0 : view.getTop();
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Play the selected item
        final int trackIndex = position + listOffset;
        // The list position plus listOffset is the playlist index; negative results are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Play the track at the specified index, using the enclosed {@link AudioService} playlist "play" service.
     * @param position Index of the track in the playlist.
     */
    private void playTrackAt(int position) {
        // Set the current position as the segment.
        if (playlist != null) {
            // The current index is set before the service takes the playlist.
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = (AudioItem)getListAdapter().getItem(position);

        // Nothing is sent without a bound service or an adapter item at this position.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Start actual segment playback
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass());
            // TRACK_INDEX carries the playlist index passed in.
            playIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Reset the title view so that the title is refreshed
            trackTitleView = null;

            // Bind to service if needed, otherwise update the seekbar
            if (!bound) {
                // bindRequested stops onStart from issuing a second bind while this one is
                // pending.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seekbar and the title, whose view was cleared above, are
                // refreshed now.
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding, so updateListAdapter can restore it
            // when the new list arrives.
            savePlaybackPosition();

            // Expand the playlist
            expandPlaylist();
            break;
        case R.id.stop:
            // Stop playback
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.share:
            // Share the current track
            startActivity(createShareIntent());
            break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(ShuffleMode.SHUFFLE, null);
            // selected stays false, so ActionHelper and the superclass still see the item after
            // the mode is applied.
            selected = false;
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
            selected = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one, the item is passed on.
            if (playlist != null) {
                applyRepeatMode(RepeatMode.OFF, null);
            } else {
                selected = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                selected = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                selected = false;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                final int index = isPlayingCurrentPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                if (playlist.isValidIndex(index)) {
                    getListView().setSelection(index - listOffset);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            selected = false;
            break;
        }
        // Items not handled here go to ActionHelper, then to the superclass.
        if (!selected) {
            selected = ActionHelper.handleMenuItem(this, item);
        }
        if (!selected) {
            selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.activityPaused(this);

        super.onPause();
        // Saved on every pause, so the scroll position is kept in preferences across recreation
        // and later starts.
        savePlaybackPosition(); // Always save
        recreating = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog call. A null or empty field hides that section's heading,
            // line and text.
            if (showingTrackInfo && trackInfoView != null) {
                // Update the track title text
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // Get and set the titles
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumTextHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTextHeader != null) {
                        albumTextHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTextHeader != null) {
                        albumTextHeader.setVisibility(View.GONE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //Restore scroll position once the scroll range has been updated
                            scrollView.post(new DescriptionScroller(this, scrollView));
                        }
                   }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Each time the progress dialog is shown, a new fetch starts for trackInfoItem. Live
            // streams are looked up by location, assets are read through a file descriptor, and
            // other items are loaded as streams.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    // Register a callback for the result
                    trackInfoItem = item;
                    ResourceLookupListener listener = new ResourceLookupListener(this, item);
                    final ResourceLookupTask lookupTask = new ResourceLookupTask(listener);
                    fetchTask = lookupTask;
                    lookupTask.execute(item.getLocation());
                } else {
                    // Build a listener that will store track info for later use.
                    trackInfoItem = item;
                    LoadResultListener listener = new LoadResultListener(this, item);
                    if (item.isAsset()) {
                        final AssetLoadTask task = new AssetLoadTask(listener);
                        fetchTask = task;
                        try {
                            String filename = item.getLocation();
                            final String folder = playlist.getFolder();
                            // Example: folder "f" and location "a.mp3" open the asset "f/a.mp3"; a
                            // null or empty folder opens the location as given.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException ioe) {
                            // A failed open clears the fetch state. The error is posted to the UI
                            // handler, so it runs after this callback returns.
                            ioe.printStackTrace();
                            fetchTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamLoadTask task = new StreamLoadTask(listener);
                        fetchTask = task;
                        task.execute(item.getLocation());
                    }
                }
            } else {
                // Without an item, the no-playlist runnable is posted for the same reason.
                if (uiHandler != null) {
                    uiHandler.post(new NoPlaylistRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item of the current shuffle mode
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked item follows the stored shuffle mode; anything other than SEQUENTIAL
                // checks "on".
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the item of the current repeat mode
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode not listed below checks OFF.
                final RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expand the current playlist.
     */
    final void expandPlaylist() {
        // The manager expands a freshly built playlist using the bundled track resources and the
        // same JSON file name. Its answer is handled by the PLAYLIST_EXPANDED and ERROR branches
        // of Audio36253$PlaylistManagerReceiver, which hide the spinner.
        final Intent expandIntent = new Intent("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.EXPAND",
                                               null,
                                               this,
                                               Audio36253_PlaylistManager.class);
        // Build the playlist to be expanded by the playlist manager
        final Playlist expandedPlaylist = new PlaylistBuilder(this).setPath("Audio36253/playlist_320315_286128_36253")
                                                  .setExpansionMode(ExpansionMode.AUTOMATIC)
                                                  .setShuffleMode(getShuffleMode())
                                                  .setRepeatMode(getRepeatMode())
                                                  .setActivityClassName(getClass().getName())
                                                  .build();
        if (expandedPlaylist != null) {
            // The track arrays are passed as resource ids for the manager to read.
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
            // Pass the resources where the tracks are defined
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILES_RES_ID",
                                  R.array.Audio36253_track_files);
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.TITLES_RES_ID",
                                  R.array.Audio36253_track_titles);
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  R.array.Audio36253_track_descriptions);
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  R.array.Audio36253_track_types);
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME",
                                  "Audio36253_playlist.json");
            expandIntent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            // Show an indeterminate progress spinner on the action bar while the playlist
            // is expanded in the background
            showRefreshProgress();
        } else {
            // A failed build keeps the current playlist and refreshes the list with it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed. EXPANDED expands again, SAVED reloads with a
        // one-day (86,400,000 ms) age limit, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.restartSession();

            // Expand or reload the playlist depending on the playlist manager status
            PlaylistStatus status = Audio36253_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied and cleared in onResume, which runs after this.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so a later resume does not jump back to this position.
            listState = null;
        }

        ActivityTracker.activityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Called only when the activity is torn down for a configuration change, between onStop
        // and onDestroy; onPause resets the flag.
        recreating = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the field as well as the bundle; onRestoreInstanceState reads the bundle copy
        // back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save the item whose track information is being fetched
        if (trackInfoItem != null) {
            // Written only while a fetch is under way; onCreate uses the key's presence to tell
            // that a fetch was pending.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is shown. Otherwise the
        // key is omitted, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null values are stored too and come back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save some of the state of the action bar
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.activityStarted(this);

        // Select this activity in the dropdown menu
        ActionBar actionBar = getSupportActionBar();
        int actIndex = activityIndex;
        if (actionBar != null) {
            // When the action bar exists, onCreate has already asserted that activityIndex is
            // non-negative.
            actionBar.setSelectedNavigationItem(actIndex);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the playlist playback service and bind to it
        if (!bound && !bindRequested) {
            // bound and bindRequested together keep bindService from being called twice before
            // onStop unbinds.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.solvira.waqiah.mp3.islamic.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create a receiver to receive notifications about changes in state
        if (audioServiceReceiver == null) {
            // Receivers are registered here and unregistered in onStop; the null checks stop any
            // receiver from being registered twice. These action names must match those compared
            // in Audio36253$AudioServiceReceiver.
            final String STATE_CHANGED_ACTION = "com.solvira.waqiah.mp3.islamic.broadcast.STATE_CHANGED";
            final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.solvira.waqiah.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String POSITION_CHANGED_ACTION = "com.solvira.waqiah.mp3.islamic.broadcast.POSITION_CHANGED";
            final String TRACK_CHANGED_ACTION = "com.solvira.waqiah.mp3.islamic.broadcast.TRACK_CHANGED";
            final String ERROR_ACTION = "com.solvira.waqiah.mp3.islamic.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            // An intent matches only if each of its categories is in the filter; DEFAULT here also
            // admits broadcasts that carry that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio36253$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                // Register the broadcast receiver
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvira.waqiah.mp3.islamic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvira.waqiah.mp3.islamic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio36253$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These action names must match the branches in
            // Audio36253$PlaylistManagerReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio36253$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seekbar and title as needed
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist when this activity stops.
        if (playlistExpandable && !Audio36253_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving.
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbind from the playlist playback service
        if (bound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            bound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again later; a null trackTitleView also makes
        // updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a pending spinner is not carried into the next start.
        hideRefreshProgress();

        ActivityTracker.stopSession();
    }

    /**
     * Save the current playlist to a local file.
     * It is only called in the UI thread.
     */
    final void savePlaylist() {
        // Same file name as in requestPlaylistLoad and expandPlaylist.
        String filename = "Audio36253_playlist.json";
        final Intent intent = new Intent("com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio36253_PlaylistManager.class);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
