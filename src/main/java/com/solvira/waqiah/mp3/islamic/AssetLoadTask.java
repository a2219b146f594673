/*
 * Reads the tags of one packaged asset track: the descriptor passed to the task is given to a
 * MediaMetadataRetriever over its byte range, and the inherited readMetadata turns that retriever
 * into the string array result.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the details of an asset track.
 */
class AssetLoadTask extends FetchTask<AssetFileDescriptor> {

    AssetLoadTask(LoadResultListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and the try-with-resources closes it whether or not
        // reading succeeds.
        try (AssetFileDescriptor afd = files[0]) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing or unreadable descriptor, gives a null result
            // instead of an exception.
            return null;
        }
    }
}
