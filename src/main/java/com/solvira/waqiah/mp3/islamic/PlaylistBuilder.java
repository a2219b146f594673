package com.solvira.waqiah.mp3.islamic;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}. Its tracks come from {@link #addTracks}, or, with a context set by
 * {@link #setContext} and {@link ExpansionMode#AUTOMATIC}, from the files of the asset folder that
 * {@link #setPath} names. {@link #cancel} may be called from another thread while it builds.
 */
public class PlaylistBuilder {

    private volatile SerializerState state = SerializerState.PENDING;
    private String id;
    private String activityClassName;
    private String title;
    private Context context;
    private ExpansionMode expansionMode;
    private int currentTrackIndex = -1;
    private int trackPosition;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * @param context Context whose class is the playlist's activity until another is set
     */
    public PlaylistBuilder(Context context) {
        this(null, context.getClass().getName());
    }

    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    /**
     * @param path Asset folder of the tracks, which is also the playlist's id
     */
    public PlaylistBuilder setPath(String path) {
        id = path;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setExpansionMode(ExpansionMode mode) {
        expansionMode = mode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setActivityClassName(String name) {
        activityClassName = name;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setCurrentTrackIndex(int index) {
        currentTrackIndex = index;
        return this;
    }

    public PlaylistBuilder setTrackPosition(int position) {
        trackPosition = position;
        return this;
    }

    /**
     * Add one track for each file; the other arrays give its title, description and type
     * ("asset", "stream" or "live").
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        if (!isCancelled()) {
            state = SerializerState.RUNNING;
        }
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                                    AudioItem.Source.fromType(trackTypes[i])));
        }
        return this;
    }

    public Playlist build() {
        if (items.isEmpty() && context != null && expansionMode == ExpansionMode.AUTOMATIC) {
            try {
                for (String name : context.getAssets().list(id)) {
                    items.add(new AudioItem(name, name, null, null, null, null, AudioItem.Source.ASSET));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            state = SerializerState.DONE;
        }
        return new Playlist(id, activityClassName, title, new ArrayList<>(items), currentTrackIndex, trackPosition,
                            shuffleMode, repeatMode);
    }

    public void cancel() {
        state = SerializerState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == SerializerState.CANCELLED;
    }

    public boolean isPending() {
        return state == SerializerState.PENDING;
    }

    public boolean isRunning() {
        return state == SerializerState.RUNNING;
    }
}
