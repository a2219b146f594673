package com.solvira.waqiah.mp3.islamic;

/**
 * Shows the track info dialog with what a {@link ResourceLookupTask} read from a live stream.
 */
class ResourceLookupListener extends LoadResultListener {

    ResourceLookupListener(Audio36253 activity, AudioItem item) {
        super(activity, item);
    }
}
