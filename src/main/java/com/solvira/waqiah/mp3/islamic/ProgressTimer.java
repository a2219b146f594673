package com.solvira.waqiah.mp3.islamic;

import android.os.Handler;

/**
 * Timer that runs its task on the UI thread every interval while running.
 */
class ProgressTimer {

    final Handler handler = new Handler();
    final Runnable updateTask;
    final long intervalMillis = 500;
    boolean running;

    ProgressTimer(Runnable updateTask) {
        this.updateTask = updateTask;
    }
}
