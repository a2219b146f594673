/*
 * Broadcast receiver tied to an Audio36253 screen for ringtone-setting results.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver implementation for {@link SetRingtoneService}.
 */
public class Audio36253$SetRingtoneReceiver extends BroadcastReceiver {
 
    final Audio36253 activity;

    public Audio36253$SetRingtoneReceiver(Audio36253 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared with the ringtone-set and error actions, but neither outcome
        // changes any state or view.
        final String action = intent.getAction();
        if (!"com.solvira.waqiah.mp3.islamic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.solvira.waqiah.mp3.islamic.SetRingtoneService.ERROR".equals(action);
        }
    }
}
