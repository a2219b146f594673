package com.solvira.waqiah.mp3.islamic;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to manage creating, saving and retrieving Playlist objects.
 */
public class Audio36253_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Audio36253_PlaylistManager() {
		super("Audio36253_PlaylistManager");
	}

    /* Activities wishing to interact with this Service should register to receive broadcasts with the following actions,
     * and implement the suitable handler when they're received...
     *
     * BROADCAST_PLAYLIST_LOADED
     * BROADCAST_PLAYLIST_NOT_LOADED
     * BROADCAST_PLAYLIST_SAVED
     * BROADCAST_PLAYLIST_EXPANDED
     *
     * BROADCAST_ERROR
     */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * Cancels a pending or running load (not a save) and a pending or running expansion
	 * if this service is stopped.
	 */
	@Override
	public void onDestroy() {

		// A running save is left to finish, so a stopped service does not cut off a playlist file
		// mid-write. Loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (serializer != null) {
				if (serializer.state == SerializerState.PENDING || serializer.state == SerializerState.RUNNING) {
					serializer.state = SerializerState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// IntentService queues intents and runs them one at a time, so a cancel handled only
			// in onHandleIntent would wait behind the load or expansion it is meant to stop. Here
			// it acts at once, on the main thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (serializer != null) {
					serializer.state = SerializerState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				// A missing or empty filename is reported as ERROR_LOADING and no file is opened.
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);

					// A cancel from any of the three sources wins over a successful load, and the
					// loaded playlist is dropped.
					if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist decompactedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);

				if (decompactedPlaylist != null) {
					final String playlistId = decompactedPlaylist.getId();

					// Each resource id defaults to 0, which is not a valid resource id, so all
					// four arrays must be supplied for the expansion to work.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;

					// A null filename passes this check. If the save flag is set, savePlaylist
					// then reports ERROR_SAVING after the expanded broadcast has already been
					// sent.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						// Just cancelled, not the builder.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, decompactedPlaylist.getId());
					} else {
						// Rebuild the playlist hereabouts.
						if (decompactedPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								builder = new PlaylistBuilder(decompactedPlaylist.getId(), decompactedPlaylist.getActivityClassName());

								if (builder != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									expandedPlaylist = builder
											.setTitle(decompactedPlaylist.getTitle())
											.setCurrentTrackIndex(decompactedPlaylist.getCurrentIndex())
											.setTrackPosition(decompactedPlaylist.getTrackPosition())
											.setRepeatMode(decompactedPlaylist.getRepeatMode())
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// This check reads the builder field, which a cancel can set at any point
					// during the build.
					if (builder != null && builder.isCancelled()) {
						// The builder itself was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							broadcastExpanded(expandedPlaylist);

							// The save runs only after the EXPANDED broadcast, so listeners get
							// the playlist before any save result.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Do nothing here.
			}
		}
	}

	// Helper Methods
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		serializer = new PlaylistSerializer();

		if (serializer != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				serializer.load(this, filename);

				if (!serializer.isCancelled() && (serializer.state != SerializerState.ERROR)) {

					long age = now - serializer.timestamp;

					// A maxAgeMillis of zero or less turns the age check off. A negative age means
					// the saved timestamp is later than now, and it is also treated as stale. With
					// the one-day default of 86,400,000 ms, a timestamp of 1,000 read at
					// 86,401,500 gives an age of 86,400,500, so the playlist is rejected.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

						// A stale playlist returns null, so the caller broadcasts NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(serializer, this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (serializer.state == SerializerState.ERROR) {
					// A file that cannot be read as a playlist is an error, so NOT_LOADED goes out
					// with ERROR_LOADING and not with LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file counts as NOT_FOUND and not as an error, and it leads to a
				// NOT_LOADED broadcast.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING and nothing is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces any serializer left from a load, so onDestroy uses the SAVING status
			// and not this object to avoid cancelling the write.
			serializer = new PlaylistSerializer(playlist);
			if (serializer != null) {
				try {
					serializer.state = SerializerState.RUNNING;

					DataOutputStream out = null;
					try {
						// MODE_PRIVATE replaces any existing file with this name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						serializer.write(out);
						serializer.state = SerializerState.DONE;
					} catch (IOException e) {
						serializer.state = SerializerState.ERROR;
						throw e;
					} finally {
						// If flushing or closing fails, the exception still reaches the outer
						// catch. SAVED is therefore set only after the whole file has been written
						// and closed.
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}

					// Only gets here once file written successfully.
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// The status is also committed synchronously to shared preferences, so readStatus can see
		// it from another component. Every broadcast sends the value set here, so setStatus must
		// run before the broadcast.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = null;

		// Only broadcast if it WAS loaded.
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = null;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status, for example STALE or NOT_FOUND, tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		// Only called once the playlist was saved successfully.
		Intent intent = null;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent intent = null;
		// Only broadcast if it was expanded.
		if (expandedPlaylist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
			sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist ID are optional extras. Receivers must allow for either one to be
	 * missing, and for both to be missing when an expand intent had no playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}

	/* Methods for static helpers, to keep code concise, and keep all related functionality contained within the same class */

	private static final String PREFERENCES_ID = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Reads the <code>SharedPreferences</code> associated with this class' package, and attempts to
	 * read a value <code>PlaylistStatus</code> value associated with <code>PREFERENCES_STATUS</code> key,
	 * and if all is successful, returns that value, or <code>PlaylistStatus.UNKNOWN</code> otherwise.
	 *
	 * @param contextWrapper The <code>ContextWrapper</code> used to read the preferences.
	 * @return The current <code>PlaylistStatus</code>, if successful, or
	 * <code>PlaylistStatus.UNKNOWN</code> if not.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws. Renaming a constant breaks any value already saved.
				s = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return s;
	}

	/**
	 * Convenience method, checks that the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.EXPANDING</code>.
	 *
	 * @param contextWrapper The <code>ContextWrapper</code> used to read the preferences.
	 * @return <code>true</code> if the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.EXPANDING</code>, <code>false</code> otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method, checks that the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.LOADING</code> or <code>PlaylistStatus.EXPANDING</code>.
	 *
	 * @param contextWrapper The <code>ContextWrapper</code> used to read the preferences.
	 * @return <code>true</code> if the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.LOADING</code> or <code>PlaylistStatus.EXPANDING</code>,
	 * <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method, checks that the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.SAVING</code> or <code>PlaylistStatus.EXPANDING</code>.
	 *
	 * @param contextWrapper The <code>ContextWrapper</code> used to read the preferences.
	 * @return <code>true</code> if the current <code>PlaylistStatus</code> is
	 * <code>PlaylistStatus.SAVING</code> or <code>PlaylistStatus.EXPANDING</code>,
	 * <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
}
