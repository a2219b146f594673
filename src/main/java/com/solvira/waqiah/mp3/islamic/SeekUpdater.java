package com.solvira.waqiah.mp3.islamic;

/**
 * Updates the seek bar; it is posted again each second while playing.
 */
class SeekUpdater implements Runnable {

    private final Audio36253 activity;

    SeekUpdater(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateSeekBar();
    }
}
