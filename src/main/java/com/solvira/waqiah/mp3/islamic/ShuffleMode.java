package com.solvira.waqiah.mp3.islamic;

/**
 * Order in which a {@link Playlist} is played.
 */
public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
