package com.solvira.waqiah.mp3.islamic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem} tracks with a current track, a play order and the modes that choose
 * the next track. Its id is the asset folder of its tracks. It travels in intents and is saved by
 * {@link PlaylistSerializer} as its JSON text.
 */
public class Playlist implements Parcelable {

    private final String id;
    private final String activityClassName;
    private final String title;
    private final List<AudioItem> items;
    private int currentIndex;
    private final int trackPosition;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private PlaybackState playerState = PlaybackState.Stopped;

    /**
     * Item indices in the order they are played.
     */
    private int[] order;

    Playlist(String id, String activityClassName, String title, List<AudioItem> items, int currentIndex,
             int trackPosition, ShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.title = title;
        this.items = items;
        this.currentIndex = currentIndex;
        this.trackPosition = trackPosition;
        this.repeatMode = repeatMode;
        this.shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode);
    }

    /**
     * Build the playlist read by the serializer.
     */
    Playlist(PlaylistSerializer serializer, Context context) {
        this(serializer.json);
    }

    private Playlist(JSONObject json) {
        this(json.optString("id", null), json.optString("activityClassName", null), json.optString("title", null),
             new ArrayList<AudioItem>(), json.optInt("currentIndex", -1), json.optInt("trackPosition", 0),
             ShuffleMode.SEQUENTIAL, RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name())));
        final JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            items.add(new AudioItem(itemArray.optJSONObject(i)));
        }
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playerState = PlaybackState.valueOf(json.optString("playerState", PlaybackState.Stopped.name()));
        order = sequentialOrder();
        final JSONArray orderArray = json.optJSONArray("order");
        if (orderArray != null && orderArray.length() == items.size()) {
            for (int i = 0; i < order.length; i++) {
                order[i] = orderArray.optInt(i);
            }
        }
    }

    JSONObject toJson() throws JSONException {
        final JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        final JSONArray orderArray = new JSONArray();
        for (int index : order) {
            orderArray.put(index);
        }
        return new JSONObject().put("id", id).put("activityClassName", activityClassName).put("title", title)
                .put("items", itemArray).put("currentIndex", currentIndex).put("trackPosition", trackPosition)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name()).put("order", orderArray);
    }

    /**
     * @return True while the device is online, when the playlist is loaded or expanded by the
     *   playlist manager instead of being built from the asset folder.
     */
    static boolean isExpandable(Context context) {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @throws IllegalStateException when called off the main thread
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public String getId() {
        return id;
    }

    /**
     * @return The asset folder that the tracks are opened from
     */
    public String getFolder() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.getLocation() : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLocation().equals(location)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getTrackPosition() {
        return trackPosition;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlaybackState state) {
        playerState = state;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE makes a new play order; SEQUENTIAL restores the item order.
     */
    public void setShuffleMode(ShuffleMode mode) {
        if (mode == ShuffleMode.SEQUENTIAL) {
            order = sequentialOrder();
        } else if (shuffleMode != mode) {
            shuffle();
        }
        shuffleMode = mode;
    }

    /**
     * Make a new random play order.
     */
    public void shuffle() {
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int[] sequentialOrder() {
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Move to the next track in the play order. MANUAL always moves on, wrapping at the end.
     * AUTOMATIC keeps the track under ONE_TRACK, wraps under ALL_TRACKS and stops after the last
     * track under OFF.
     * @return False when there is no next track to play
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (order.length == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final int next = orderPosition() + 1;
        if (next >= order.length && mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order[next % order.length];
        return true;
    }

    /**
     * Move to the previous track in the play order, wrapping at the start.
     */
    public void moveToPrevious() {
        if (order.length > 0) {
            final int position = orderPosition();
            currentIndex = order[position <= 0 ? order.length - 1 : position - 1];
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    public boolean isIdenticalTo(Playlist other) {
        return isSamePlaylist(other) && items.equals(other.items) && hasSameOrder(other)
                && currentIndex == other.currentIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            try {
                return new Playlist(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
