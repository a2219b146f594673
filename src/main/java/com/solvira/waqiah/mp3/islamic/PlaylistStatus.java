package com.solvira.waqiah.mp3.islamic;

/**
 * Status of {@link Audio36253_PlaylistManager}, kept in its shared preferences by constant name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
