/*
 * Forwards user moves of the seek bar to the bound audio service as a seek to the bar's progress,
 * in milliseconds; touch start and stop do nothing.
 */
package com.solvira.waqiah.mp3.islamic;

import android.widget.SeekBar;

/**
 * Seeks the playing track when the user moves the seek bar.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final Audio36253 activity;

    SeekBarListener(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code arrives with fromUser false and is ignored, so updating the bar
        // never seeks; with no bound service the move is dropped.
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
