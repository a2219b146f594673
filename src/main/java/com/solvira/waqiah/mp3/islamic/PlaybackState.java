package com.solvira.waqiah.mp3.islamic;

/**
 * State of the player in {@link AudioService}; broadcast by its constant name.
 */
public enum PlaybackState {
    Playing, Preparing, Paused, Stopped
}
