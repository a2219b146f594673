package com.solvira.waqiah.mp3.islamic;

/**
 * How {@link PlaylistBuilder} fills a playlist that has no tracks added.
 */
public enum ExpansionMode {
    AUTOMATIC
}
