package com.solvira.waqiah.mp3.islamic;

/**
 * Broadcasts the status changes of a cache that {@link AudioCacheLoader} loaded.
 */
class LoaderCacheListener implements CacheListener {

    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        receiver.service.broadcastStatusChange(url, status);
    }
}
