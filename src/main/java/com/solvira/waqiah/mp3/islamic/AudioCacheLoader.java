/*
 * Loads a saved download cache map in a background IntentService. It opens the private file named
 * by the FILENAME extra and parses it with AudioCacheMap.read. It then broadcasts LOADED with the
 * map, or ERROR when opening or parsing fails. Both replies echo the filename, so a receiver can
 * match a reply to its request.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache map from the private file FILENAME and broadcasts it with LOADED, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
        // ERROR is the default and is replaced only after read returns, so a failure partway
        // through still reports ERROR.
        Intent result = new Intent("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.ERROR");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result = new Intent("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.LOADED")
                    .putExtra("com.solvira.waqiah.mp3.islamic.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The filename is added on both paths, including when the file could not be opened.
        sendBroadcast(result.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename));
    }
}
