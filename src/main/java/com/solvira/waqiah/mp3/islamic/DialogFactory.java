/*
 * Builds the about dialog from the app's name and the installed package's version name.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Makes the app-wide dialogs.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * @return The about dialog: the app's name and version
     */
    static Dialog create(Activity activity) {
        String version = "";
        try {
            // If the package lookup fails, the message shows an empty version instead of failing.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The OK button has no listener; AlertDialog dismisses itself when a button is clicked.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
