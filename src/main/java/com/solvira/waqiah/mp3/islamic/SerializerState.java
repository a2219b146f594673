package com.solvira.waqiah.mp3.islamic;

/**
 * Progress of a {@link PlaylistSerializer} or {@link PlaylistBuilder}.
 */
public enum SerializerState {
    PENDING, RUNNING, CANCELLED, DONE, ERROR
}
