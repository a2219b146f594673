package com.solvira.waqiah.mp3.islamic;

/**
 * Entries of the download cache, by the URL of the downloaded file.
 */
public interface CacheStore {

    CacheItem getItem(String url);

    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String url, int percent);

    void putItem(String url, int size, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setPath(String url, String path);

    void setComplete(String url, boolean complete);

    void setSavedPosition(String url, int millis);

    boolean containsItem(String url);

    /**
     * @return True when the whole file was downloaded
     */
    boolean isCached(String url);

    CacheStatus getStatus(String url);

    String getPath(String url);

    /**
     * @return The last path segment of the URL
     */
    String getFileName(String uriStr);

    /**
     * @return Where the cache keeps the file of the URL
     */
    String generatePath(String uriStr);
}
