package com.solvira.waqiah.mp3.islamic;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheListener {

    void onStatusChange(String url, CacheStatus status);
}
