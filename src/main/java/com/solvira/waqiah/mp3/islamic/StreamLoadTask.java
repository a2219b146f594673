/*
 * In the background, points a MediaMetadataRetriever at the first URL and returns what
 * readMetadata reads from it, or logs and returns null when any step throws.
 */
package com.solvira.waqiah.mp3.islamic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a stream track from its URL.
 */
class StreamLoadTask extends FetchTask<String> {

    StreamLoadTask(LoadResultListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The overload with a header map takes a network URL; the empty map sends no extra
            // request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
