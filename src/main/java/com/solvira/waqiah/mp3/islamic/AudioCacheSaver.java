/*
 * Saves a download cache map to app-private storage in a background IntentService. It takes the
 * map and filename from the intent extras, overwrites the file through AudioCacheMap.write, and
 * broadcasts SAVED or ERROR with the filename echoed back.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.solvira.waqiah.mp3.islamic.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any existing file. Closing the buffered stream flushes it, and an
        // exception from that close is caught by the same catch.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A missing AUDIO_CACHE extra leaves map null; the resulting NullPointerException is
            // caught here too and reported as ERROR.
            result = "ERROR";
        }
        // The result word is the action suffix, giving the SAVED or ERROR action under the
        // AudioCacheSaver.broadcast prefix.
        sendBroadcast(new Intent("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast." + result)
                .putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename));
    }
}
