/*
 * Holds download-cache entries keyed by URL and serializes them in one binary form, used both for
 * the saved file and for parceling. Writers go through entry, which creates a missing entry, so
 * any setter on an unknown URL adds it. Readers go through getItem, which hands back a fresh
 * default item for a missing URL and never adds one. Only putItem and setStatus can notify the
 * listener, and only when the status really changes.
 */
package com.solvira.waqiah.mp3.islamic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries by URL, kept in memory. Setters create a missing entry; a status
 * change is told to the listener. {@link AudioCacheSaver} and {@link AudioCacheLoader} write and
 * read it with {@link #write} and {@link #read}, the same form it travels in as a Parcelable.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared empty map; {@link AudioCacheService} never keeps it as its cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URL string exactly as given, so two spellings of one URL are two separate
     * entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Get-or-create: a new CacheItem starts with its defaults (status NONE, empty path, zero
     * numbers) and is stored at once, so the caller's field writes land in the map.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        // A miss returns a detached default item; writing to it changes nothing, and containsItem
        // still reports false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        // A fixed subfolder of external storage; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(), "com.solvira.waqiah.mp3.islamic/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int percent) {
        entry(url).progress = percent;
    }

    @Override
    public void putItem(String url, int size, CacheStatus status) {
        entry(url).size = size;
        // The size is stored before the status, so a listener told of the change already sees the
        // new size.
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        final CacheItem item = entry(url);
        // Setting the same status again sends no notification. With no listener the status is
        // still stored.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChange(url, status);
            }
        }
    }

    @Override
    public void setPath(String url, String path) {
        entry(url).path = path;
    }

    @Override
    public void setComplete(String url, boolean complete) {
        entry(url).complete = complete;
    }

    @Override
    public void setSavedPosition(String url, int millis) {
        entry(url).savedPosition = millis;
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        // A URL without an entry reads as not cached, with status NONE and an empty path, through
        // the default item.
        return getItem(url).complete;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getFileName(String uriStr) {
        // Example: for a URI whose path ends in /dir/track.mp3 the name is track.mp3, and any
        // query string is not part of it.
        return Uri.parse(uriStr).getLastPathSegment();
    }

    @Override
    public String generatePath(String uriStr) {
        return new File(getDirectory(), getFileName(uriStr)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the URL, size, status name, path, complete
        // flag, progress and saved position. read consumes them in exactly this order, so both
        // sides must change together.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
            out.writeInt(item.progress);
            out.writeInt(item.savedPosition);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // The loop runs count times, so a zero or negative count gives an empty map. Entries go
        // through entry, so a URL repeated in the stream keeps the fields read last.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.entry(in.readUTF());
            item.size = in.readInt();
            // The status is stored by enum name. A name that is no longer a CacheStatus constant
            // makes valueOf throw IllegalArgumentException, which AudioCacheLoader catches as a
            // RuntimeException.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.complete = in.readBoolean();
            item.progress = in.readInt();
            item.savedPosition = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries the same byte form as the file, built in memory. writeUTF can still
        // throw for a string over 65535 encoded bytes, and that exception is rethrown unchecked.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The listener is not written, so a map rebuilt from a parcel has none until setListener
        // is called.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single byte array that writeToParcel wrote.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
