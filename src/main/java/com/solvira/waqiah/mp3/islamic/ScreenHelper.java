package com.solvira.waqiah.mp3.islamic;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Screen settings shared by the app's activities.
 */
final class ScreenHelper {

    private ScreenHelper() {
    }

    /**
     * Keep the screen on while the activity shows.
     */
    static void setUp(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
