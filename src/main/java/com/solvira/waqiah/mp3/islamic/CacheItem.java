package com.solvira.waqiah.mp3.islamic;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    int size;
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    boolean complete;
    int progress;
    int savedPosition;

    /**
     * @return An entry for a URL that the cache does not hold
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
