package com.solvira.waqiah.mp3.islamic;

import android.os.AsyncTask;

/**
 * Background task that an activity cancels when it stops.
 */
abstract class PendingTask extends AsyncTask<Void, Void, Void> {
}
