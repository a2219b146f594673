package com.solvira.waqiah.mp3.islamic;

import android.os.AsyncTask;

/**
 * Background task that loads a playlist.
 */
abstract class PlaylistLoader extends AsyncTask<String, Void, Playlist> {
}
