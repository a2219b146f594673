package com.solvira.waqiah.mp3.islamic;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu helpers shared by the app's activities.
 */
final class ActionHelper {

    private ActionHelper() {
    }

    /**
     * The activity list navigation takes the place of the title.
     * @param homeAsUp Whether the home icon navigates up
     */
    static void setUpActionBar(ActionBar actionBar, boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * @param activityIndex Index in R.array.activity_titles, or -1 for the app's name
     */
    static String getActivityTitle(Context context, int activityIndex) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        return activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex]
                : context.getString(R.string.app_name);
    }

    /**
     * Handle the items of R.menu.default_options_menu.
     * @return True if the item was handled
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
