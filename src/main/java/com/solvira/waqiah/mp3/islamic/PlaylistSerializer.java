package com.solvira.waqiah.mp3.islamic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a {@link Playlist} to a private file as JSON text with a timestamp, and reads one back.
 * Its state may be set to CANCELLED from another thread while it reads.
 */
public class PlaylistSerializer {

    volatile SerializerState state = SerializerState.PENDING;

    /**
     * Id of the playlist written or read.
     */
    String id;

    /**
     * Time the file was written, in milliseconds since the epoch.
     */
    long timestamp;

    /**
     * The playlist as JSON text, as last read.
     */
    JSONObject json;

    private final Playlist playlist;

    /**
     * Serializer that reads a playlist with {@link #load}.
     */
    public PlaylistSerializer() {
        this.playlist = null;
    }

    /**
     * Serializer that writes the playlist with {@link #write}.
     */
    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
    }

    boolean isCancelled() {
        return state == SerializerState.CANCELLED;
    }

    void write(DataOutputStream out) throws IOException {
        try {
            timestamp = System.currentTimeMillis();
            out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Read the named private file.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename) throws IOException {
        if (!isCancelled()) {
            state = SerializerState.RUNNING;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        if (isCancelled()) {
            return;
        }
        try {
            json = new JSONObject(bytes.toString("UTF-8"));
            id = json.getString("id");
            timestamp = json.getLong("timestamp");
            state = SerializerState.DONE;
        } catch (JSONException e) {
            state = SerializerState.ERROR;
        }
    }
}
