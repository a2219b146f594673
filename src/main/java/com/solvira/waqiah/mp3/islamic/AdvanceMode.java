package com.solvira.waqiah.mp3.islamic;

/**
 * Why a {@link Playlist} moves to its next track: a user's request or the end of a track.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
