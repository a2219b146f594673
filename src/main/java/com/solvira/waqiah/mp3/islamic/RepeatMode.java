package com.solvira.waqiah.mp3.islamic;

/**
 * What a {@link Playlist} plays after its current track ends.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
