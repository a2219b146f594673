/*
 * Links the activity to AudioCacheService by writing the service and a bound flag straight into
 * the activity's fields when the binder arrives, and clearing them when the connection is lost.
 */
package com.solvira.waqiah.mp3.islamic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of {@link Audio36253} to {@link AudioCacheService}.
 */
class CacheServiceConnection implements ServiceConnection {

    private final Audio36253 activity;

    CacheServiceConnection(Audio36253 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other binder type is ignored and leaves the activity unbound. The cast requires the
        // ServiceBinder to wrap an AudioCacheService.
        if (binder instanceof ServiceBinder) {
            activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            activity.cacheBound = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the connection to the service is lost, not on a normal unbind.
        activity.cacheService = null;
        activity.cacheBound = false;
    }
}
