/*
 * Handles the result broadcasts of the AudioCacheLoader service for AudioCacheService, reading and
 * writing the service's package-private loading fields directly. A result is acted on only when
 * its FILENAME extra matches the load in progress, so results for any other file are dropped. On
 * success the loaded map replaces the service's cache. On success, cancellation or error the
 * service re-broadcasts the outcome and clears its loading state.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;


    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                // The file just loaded becomes the one that requestLoad and onDestroy write back
                // before another load or at shutdown.
                this.service.pendingSaveName = fileName;
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.solvira.waqiah.mp3.islamic.extra.AUDIO_CACHE");
                // Drops a deferred request for this same file so the saver receiver does not start
                // it a second time.
                if(fileName.equals(this.service.pendingLoadName)) {
                    this.service.pendingLoadName = "";
                }

                LoaderCacheListener listener = new LoaderCacheListener(this);
                this.service.cache.setListener(listener);
                // The loading fields are cleared only after the broadcast, so a listener reacting
                // to it still sees this file as loading.
                this.service.broadcastLoaded(fileName);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }

    }
}
