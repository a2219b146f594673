package com.solvira.waqiah.mp3.islamic;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the activity picked from the action bar's list of R.array.activity_classes.
 */
class NavigationCallbacks implements ActionBar.OnNavigationListener {

    private final Context context;
    private final int activityIndex;
    private final ActionBar actionBar;

    NavigationCallbacks(Context context, int activityIndex, ActionBar actionBar) {
        this.context = context;
        this.activityIndex = activityIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != activityIndex) {
            final String name = context.getResources().getStringArray(R.array.activity_classes)[itemPosition];
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + name));
            // This activity stays selected when the user comes back to it.
            actionBar.setSelectedNavigationItem(activityIndex);
        }
        return true;
    }
}
