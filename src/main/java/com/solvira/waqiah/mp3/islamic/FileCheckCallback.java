package com.solvira.waqiah.mp3.islamic;

/**
 * Ends a delete request of {@link AudioCacheService}: a deleted file leaves its entry incomplete
 * and READY.
 */
class FileCheckCallback {

    private final AudioCacheService service;
    private final String url;
    private final String path;

    FileCheckCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onChecked(boolean deleted) {
        if (deleted) {
            service.setComplete(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastErrorMessage(url, service.getString(R.string.unable_to_delete, path));
        }
    }
}
