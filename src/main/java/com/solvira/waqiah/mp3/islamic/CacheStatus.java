package com.solvira.waqiah.mp3.islamic;

/**
 * Status of one entry of the download cache.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
