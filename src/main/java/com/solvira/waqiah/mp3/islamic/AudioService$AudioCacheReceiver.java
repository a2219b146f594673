package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands {@link AudioService} the tracks that {@link AudioCacheService} downloaded, or found in its
 * cache, for a request with AUTOPLAY.
 */
public class AudioService$AudioCacheReceiver extends BroadcastReceiver {

    final AudioService service;

    public AudioService$AudioCacheReceiver(AudioService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", false)) {
            service.playDownloaded(intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI"),
                                   intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH"));
        }
    }
}
