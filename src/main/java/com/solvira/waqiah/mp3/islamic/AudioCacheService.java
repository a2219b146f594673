/*
 * Runs as an Android service that owns an in-memory CacheStore of audio downloads and answers the
 * CacheStore calls by forwarding them to it. It drives three helper services: FileDownloader
 * fetches files, while AudioCacheSaver and AudioCacheLoader write and read the cache under a file
 * name. download, saveCache and loadCache start these helpers with explicit intents. Their result
 * broadcasts come back through three receivers registered in onCreate, which update the fields
 * here and re-send outcomes under AudioCache actions. The loading, saving and pending fields are
 * shared with those receivers and order the work so that requestLoad loads a new cache only after
 * the current one has been saved. Clients reach the service through onStartCommand actions or
 * through the binder from onBind.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    /**
     * True while AudioCacheLoader runs. loadingFileName names its file, so the loader receiver can
     * match results and loadCache can skip a repeat request for the same file.
     */
    boolean loading;
    String loadingFileName;
    /**
     * Same pairing for AudioCacheSaver, matched by the saver receiver and by saveCache.
     */
    boolean saving;
    String savingFileName;
    /**
     * Replaced by the loader receiver when a load finishes and set to null in onDestroy, which is
     * why every forwarding method below checks it for null.
     */
    CacheStore cache;
    CacheListener listener;
    /**
     * Name of the file the current cache was loaded from. It is empty until a load finishes, and
     * while it is empty requestLoad loads at once instead of saving first.
     */
    String pendingSaveName;
    /**
     * A load requested by requestLoad that waits for the running save; the saver receiver starts
     * it when that save ends in any way.
     */
    String pendingLoadName;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

    public AudioCacheService() {
        this.pendingSaveName = "";
        this.pendingLoadName = "";
        // Starts with an empty map so the CacheStore calls work before any load has finished.
        this.cache = new AudioCacheMap();
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra. Empty names and a second
     * request for the file already being saved are ignored, and the cast requires the cache to be
     * an AudioCacheMap.
     */
    private void saveCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(this.cache != null && !filename.equals(this.savingFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename);
                // The saving fields are set before the helper starts so the receiver can match its
                // result broadcast.
                this.saving = true;
                this.savingFileName = filename;
                this.startService(serviceIntent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String url) {
        return this.cache != null?this.cache.getItem(url):CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return this.cache != null?this.cache.getDirectory():"";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int percent) {
        if(this.cache != null) {
            this.cache.setProgress(url, percent);
        }

    }

    @Override
    public final void putItem(String url, int size, CacheStatus status) {
        if(this.cache != null) {
            this.cache.putItem(url, size, status);
        }

    }

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if(this.cache != null) {
            this.cache.setStatus(url, status);
        }

    }

    @Override
    public final void setPath(String url, String path) {
        if(this.cache != null) {
            this.cache.setPath(url, path);
        }

    }

    /**
     * Sent by the downloader receiver once a file is complete; AUTOPLAY carries the flag passed to
     * download.
     */
    final void broadcastDownloaded(String url, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", url);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH", path);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    @Override
    public final void setComplete(String url, boolean complete) {
        if(this.cache != null) {
            this.cache.setComplete(url, complete);
        }

    }

    /**
     * Returns true when the file is already usable or a download was started, and false for a null
     * cache, an empty URI or no network.
     */
    public final boolean download(String uriStr, boolean overwrite, boolean autoplay) {
        if(this.cache != null && uriStr != null && uriStr.length() > 0) {
            // Without overwrite, an entry that is cached and whose file still exists is reported
            // ready with ALREADY_IN_CACHE and no network use. A cached entry whose file is gone
            // falls through and is downloaded again.
            if(!overwrite && this.cache.isCached(uriStr)) {
                String toPathStr = this.cache.getPath(uriStr);
                File toPath = new File(toPathStr);
                if(toPath.exists()) {
                    this.cache.setStatus(uriStr, CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", uriStr);
                    broadcastIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH", toPathStr);
                    broadcastIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            // Marks the entry QUEUED, creates the cache directory and stores a generated path
            // before handing the URI and that path to FileDownloader.
            if(NetworkChecker.isAvailable()) {
                this.cache.setStatus(uriStr, CacheStatus.QUEUED);
                File location = new File(this.cache.getDirectory());
                location.mkdirs();
                String destination = this.cache.generatePath(uriStr);
                this.cache.setPath(uriStr, destination);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", uriStr);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH", this.cache.getPath(uriStr));
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", autoplay);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                serviceIntent.putStringArrayListExtra("com.solvira.waqiah.mp3.islamic.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(serviceIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic error with the same ERROR action as broadcastErrorMessage and broadcastFileError,
     * told apart by an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string rather than as the enum itself.
     */
    final void broadcastStatusChange(String url, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.STATUS", status.name());
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILE", url);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", url);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final void setSavedPosition(String url, int millis) {
        if(this.cache != null) {
            this.cache.setSavedPosition(url, millis);
        }

    }

    @Override
    public final boolean containsItem(String url) {
        return this.cache != null && this.cache.containsItem(url);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", url);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String url) {
        return this.cache != null && this.cache.isCached(url);
    }

    @Override
    public final CacheStatus getStatus(String url) {
        return this.cache != null?this.cache.getStatus(url):CacheStatus.NONE;
    }

    /**
     * Adds ERROR_MESSAGE to the ERROR action, with the item URL in FILE.
     */
    final void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILE", url);
        this.sendBroadcast(intent);
    }

    @Override
    public final String getPath(String url) {
        return this.cache != null?this.cache.getPath(url):"";
    }

    @Override
    public final String getFileName(String uriStr) {
        return this.cache != null?this.cache.getFileName(uriStr):"";
    }

    @Override
    public final String generatePath(String uriStr) {
        return this.cache != null?this.cache.generatePath(uriStr):"";
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty or that file is already
     * loading. It does not wait for a running save; requestLoad arranges that.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(this.cache != null && !filename.equals(this.loadingFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename);
                this.loading = true;
                this.loadingFileName = filename;
                this.startService(serviceIntent);
                // Clears the deferred request when it is the one being started, so the saver
                // receiver will not start it again.
                if(filename.equals(this.pendingLoadName)) {
                    this.pendingLoadName = "";
                }
            }

        }
    }

    // Saves the current cache first if another one is loaded; the load follows once saving ends.
    public final void requestLoad(String filename) {
        // Example: with "a.dat" loaded, requestLoad("b.dat") stores "b.dat" as pending and saves
        // a.dat. requestLoad("a.dat") only drops any pending load. With nothing loaded, the file
        // loads at once.
        if(filename != null && filename.length() > 0) {
            if(this.pendingSaveName != null && this.pendingSaveName.length() != 0) {
                if(filename.equals(this.pendingSaveName)) {
                    this.pendingLoadName = "";
                } else {
                    this.pendingLoadName = filename;
                    this.saveCache(this.pendingSaveName);
                }
            } else {
                this.loadCache(filename);
            }
        }

    }

    /**
     * Only an entry in DOWNLOADING state sends CANCEL to FileDownloader; QUEUED or any other
     * status is left untouched. The status itself changes only when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String uriStr) {
        if(this.cache != null && uriStr != null && uriStr.length() > 0) {
            CacheStatus status = this.cache.getStatus(uriStr);
            if(status != CacheStatus.QUEUED) {
                if(status == CacheStatus.DOWNLOADING) {
                    Intent serviceIntent = new Intent("com.solvira.waqiah.mp3.islamic.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    serviceIntent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI", uriStr);
                    this.startService(serviceIntent);
                }

            }
        }
    }

    /**
     * Returns false unless the cache exists, the URI is non-empty, the network is available and
     * the entry is cached. Otherwise it returns true, even when the stored path is empty.
     */
    public final boolean deleteCached(String uriStr) {
        boolean result = true;
        if(this.cache != null && uriStr != null && uriStr.length() > 0 && NetworkChecker.isAvailable() && this.cache.isCached(uriStr)) {
            String filePathStr = this.cache.getPath(uriStr);
            if(filePathStr != null && filePathStr.length() > 0) {
                File file = new File(filePathStr);
                // An existing file is handed to FileCheckTask, whose callback finishes later, so
                // true means the check was started, not that the file is gone. A missing file only
                // has its entry marked incomplete and READY.
                if(file.exists()) {
                    FileCheckCallback callback = new FileCheckCallback(this, uriStr, filePathStr);
                    FileCheckTask task = new FileCheckTask(callback);
                    task.execute(filePathStr);
                } else {
                    this.cache.setComplete(uriStr, false);
                    this.cache.setStatus(uriStr, CacheStatus.READY);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so listeners can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solvira.waqiah.mp3.islamic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solvira.waqiah.mp3.islamic.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so other apps cannot
     * send it these broadcasts; older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // The cache is null after onDestroy. The shared EMPTY map is swapped for a fresh one too,
        // so the listener is never attached to it.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        this.cache.setListener(new ServiceCacheListener(this));
        IntentFilter intentFilter;
        // Each receiver is registered at most once per lifetime. Registering the saver and loader
        // receivers also resets their in-progress fields, so no stale name blocks the next save or
        // load.
        if(downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                this.registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {
            intentFilter = new IntentFilter("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                this.registerAppReceiver(saverReceiver, intentFilter);
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            intentFilter = new IntentFilter("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solvira.waqiah.mp3.islamic.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                this.registerAppReceiver(loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the saving fields cleared first, so saveCache below is
        // not skipped by its same-name check. With the saver receiver gone, the result of that
        // final save is not handled here.
        if(downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if(loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Writes the cache back to the file it was loaded from. When nothing was loaded the name
        // is empty and nothing is saved, and this must run before the cache is nulled.
        this.saveCache(this.pendingSaveName);
        if(this.cache != null) {
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only creates the service. SAVE_CACHE and LOAD_CACHE fall back to the default cache
        // file name when FILENAME is missing or empty.
        if(!action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.START")) {
            String filename;
            if(action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
                if(filename == null || filename.length() == 0) {
                    filename = "com.solvira.waqiah.mp3.islamic_cache.dat";
                }

                this.saveCache(filename);
            } else if(action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FILENAME");
                if(filename == null || filename.length() == 0) {
                    filename = "com.solvira.waqiah.mp3.islamic_cache.dat";
                }

                // Loads directly, bypassing the save-first step of requestLoad.
                this.loadCache(filename);
            } else if(!action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.solvira.waqiah.mp3.islamic.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.solvira.waqiah.mp3.islamic.extra.AUTOPLAY", false);
                    this.download(uri, overwrite, autoplay);
                } else if(action.equals("com.solvira.waqiah.mp3.islamic.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("com.solvira.waqiah.mp3.islamic.extra.FROM_URI");
                    this.deleteCached(uri);
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
