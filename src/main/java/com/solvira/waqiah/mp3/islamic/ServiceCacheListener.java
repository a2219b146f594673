package com.solvira.waqiah.mp3.islamic;

/**
 * Broadcasts the status changes of the cache that {@link AudioCacheService} starts with.
 */
class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
    }
}
