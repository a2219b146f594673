/*
 * Describes one playable track with immutable text fields and a Source. It converts to and from a
 * JSONObject, and that JSON text is also its Parcelable form, so toJson and the JSON constructor
 * must stay in step. equals compares every field, while hashCode uses only location, title and
 * source. These stay consistent because equal items always share those three fields.
 */
package com.solvira.waqiah.mp3.islamic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One track of a {@link Playlist}: an asset file of the playlist's folder, a stream URL or a live
 * stream URL. It travels in intents and saved state as its JSON text.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the track type words of the playlist resources name these.
     */
    public enum Source {
        /**
         * LIVE is the only value for which isLiveStream is true.
         */
        ASSET, STREAM, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * @param type Track type word: "asset", "stream" or "live"
         */
        static Source fromType(String type) {
            // The word is trimmed and upper-cased with Locale.US, so " live " maps to LIVE
            // whatever the device locale. An unknown word makes valueOf throw
            // IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private final String location;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;
    private final Source source;

    AudioItem(String location, String title, String description, String artist, String album, String year, Source source) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    /**
     * Missing text keys become null and a missing source falls back to ASSET. A source name that
     * is not a constant throws IllegalArgumentException.
     */
    AudioItem(JSONObject json) {
        this(json.optString("location", null), json.optString("title", null), json.optString("description", null),
             json.optString("artist", null), json.optString("album", null), json.optString("year", null),
             Source.valueOf(json.optString("source", Source.ASSET.name())));
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out here.
     * optString(key, null) in the JSON constructor turns them back into null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("location", location).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("source", source.name());
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public Source getSource() {
        return source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only streams can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return source == Source.STREAM;
    }

    /**
     * Live streams show their location beside their title.
     */
    public boolean showsLocation() {
        return source == Source.LIVE;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-aware: two nulls count as the same, while null and an item do not.
        return Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem)o;
        return Objects.equals(location, other.location) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares. This is valid because items that are
        // equal always agree on these three.
        return Objects.hash(location, title, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole item travels as one JSON string, and a JSONException is rethrown unchecked
            // because writeToParcel cannot declare it.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            try {
                // The inverse of writeToParcel: the string read must be the JSON text it wrote.
                return new AudioItem(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
