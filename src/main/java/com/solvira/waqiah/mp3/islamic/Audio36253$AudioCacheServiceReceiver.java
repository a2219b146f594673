/*
 * Broadcast receiver holding a reference to the Audio36253 screen; it takes no action on any
 * intent it receives.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts related to {@link AudioCacheService}.
 */
public class Audio36253$AudioCacheServiceReceiver extends BroadcastReceiver {
 
    Audio36253 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
