package com.solvira.waqiah.mp3.islamic;

import android.view.View;

/**
 * Blinks the current time while playback is paused: each run toggles its visibility and runs again
 * after the timer's interval while the timer is running.
 */
class ProgressTimerTask implements Runnable {

    private final Audio36253 activity;

    ProgressTimerTask(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final ProgressTimer timer = activity.progressTimer;
        if (timer.running) {
            final View view = activity.currentTimeView;
            if (view != null) {
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
            timer.handler.postDelayed(this, timer.intervalMillis);
        }
    }
}
