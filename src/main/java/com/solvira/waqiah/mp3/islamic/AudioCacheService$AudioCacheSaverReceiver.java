/*
 * Handles the result broadcasts of the AudioCacheSaver service for AudioCacheService, acting only
 * when the FILENAME extra equals the save in progress. Each of the three outcomes (saved,
 * cancelled, error) is re-broadcast through the service and clears the saving fields. It then
 * starts any load that requestLoad deferred in pendingLoadName. A deferred load therefore runs
 * whether the save succeeded, was cancelled or failed.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {


    final AudioCacheService service;


    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            // A broadcast for a file other than savingFileName, such as one from an earlier save,
            // is ignored.
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                // Example: requestLoad("b.dat") while "a.dat" is loaded leaves pendingLoadName as
                // "b.dat"; once a.dat is saved, b.dat is loaded and the pending name is cleared.
                if(this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    this.service.pendingLoadName = "";
                }
            }
        } else if("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                if(this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    this.service.pendingLoadName = "";
                }
            }
        } else if("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if(this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadName);
                    this.service.pendingLoadName = "";
                }
            }
        }

    }
}
