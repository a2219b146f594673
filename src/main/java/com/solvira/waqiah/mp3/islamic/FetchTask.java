package com.solvira.waqiah.mp3.islamic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's details in the background and hands them to its listener: title, artist,
 * album, year and Shoutcast text, or null when the fetch failed.
 */
abstract class FetchTask<P> extends AsyncTask<P, Void, String[]> {

    private final LoadResultListener listener;

    FetchTask(LoadResultListener listener) {
        this.listener = listener;
    }

    /**
     * @return The title, artist, album and year that the retriever reads from its data source
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) throws IOException {
        try {
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                null
            };
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        listener.onResult(result);
    }
}
