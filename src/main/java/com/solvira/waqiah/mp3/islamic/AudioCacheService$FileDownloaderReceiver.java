/*
 * Turns FileDownloader progress broadcasts into cache state changes and AudioCache broadcasts for
 * AudioCacheService. Each branch first checks that the FROM_URI extra is non-empty and already has
 * an entry in the service's cache, so downloads the cache does not know about change nothing.
 * Downloading and downloaded events update the entry and are re-broadcast with their target path.
 * Cancellation only changes the status here, and errors change the status and send an error
 * broadcast.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {


    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        String path;
        String uri;

        // This check stands apart from the chain below; an action can match only one branch either
        // way.
        if("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            uri= intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && this.service.cache.containsItem(uri)) {
                path = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH");
                this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(uri, path);
            }
        }

        if("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri= intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && this.service.cache.containsItem(uri)) {


                path = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH");
                // Marks the entry complete before setting DOWNLOADED, and forwards to listeners
                // the AUTOPLAY flag that download gave FileDownloader.
                this.service.cache.setComplete(uri, true);
                this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(uri, path, autoplay);
            }
        } else if("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && this.service.cache.containsItem(uri)) {
                // No broadcast is sent from here for a cancelled download, only the status change.
                this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }
        } else if("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && this.service.cache.containsItem(uri)) {
                this.service.cache.setStatus(uri, CacheStatus.ERROR);
                String msg = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.ERROR_MESSAGE");
                // A non-empty message is sent through broadcastFileError as its FILE extra;
                // without one, a generic error with an empty FILE is sent.
                if(msg != null && msg.length() > 0) {
                    this.service.broadcastFileError(msg);
                } else {
                    this.service.broadcastError();
                }
            }
        }

    }
}
