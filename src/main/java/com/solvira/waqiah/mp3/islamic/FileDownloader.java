/*
 * Runs each download request on the IntentService worker thread, one after another, while cancel
 * requests are caught in onStartCommand on the main thread and never queued. The two threads share
 * only the volatile cancelUri: the main thread writes it, and the copy loop reads it before each
 * block. A request whose target file already exists, without OVERWRITE, is answered with
 * DOWNLOADED at once. Every other request fetches the body and ends in exactly one of DOWNLOADED,
 * CANCELLED or ERROR, each built by result() so it carries FROM_URI.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL request for the running download acts at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.solvira.waqiah.mp3.islamic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.solvira.waqiah.mp3.islamic.extra.";

    /**
     * URI of the download to cancel, set on the main thread and read by the worker thread.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel queued behind the download it is meant to stop would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker sees this value at its next loop check, so the download stops within one
            // buffer read.
            cancelUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Built up front because both the skip path and a finished copy send the same DOWNLOADED
        // intent, with the AUTOPLAY flag passed through.
        final Intent downloaded = result("DOWNLOADED", from).putExtra(EXTRA_PREFIX + "TO_PATH", to)
                .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        final File file = new File(to);
        // Cleared before each request so that a cancel received for this URI before it began does
        // not stop it.
        cancelUri = null;
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            sendBroadcast(downloaded);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any other status, such as 404, becomes an ERROR broadcast whose message reads, for
            // example, "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // This is a prefix match, so a refused "text/" also rejects "text/html;
                    // charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type: " + type);
                    }
                }
            }
            sendBroadcast(result("DOWNLOADING", from).putExtra(EXTRA_PREFIX + "TO_PATH", to));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked before every read of up to 8192 bytes, and the result is
                // kept in cancelled for the branch below.
                for (int n; !(cancelled = from.equals(cancelUri)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                // Removes the partial file left by the stopped copy.
                file.delete();
                sendBroadcast(result("CANCELLED", from));
            } else {
                sendBroadcast(downloaded);
            }
        } catch (IOException | RuntimeException e) {
            // Covers failures at any step, including a bad URL, which surfaces as a
            // RuntimeException, so no partial file is left at TO_PATH.
            file.delete();
            sendBroadcast(result("ERROR", from).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(String name, String from) {
        return new Intent(BROADCAST_PREFIX + name).putExtra(EXTRA_PREFIX + "FROM_URI", from);
    }
}
