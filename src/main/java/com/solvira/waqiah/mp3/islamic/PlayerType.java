package com.solvira.waqiah.mp3.islamic;

/**
 * Kind of audio player that plays the tracks.
 */
public enum PlayerType {
    STREAM
}
