package com.solvira.waqiah.mp3.islamic;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities, the resumed one, and the state of the user's session.
 */
final class ActivityTracker {

    enum Session { ACTIVE, PAUSED, STOPPED }

    static final List<Activity> activities = new ArrayList<>();
    static Activity resumedActivity;
    static Session session = Session.STOPPED;

    private ActivityTracker() {
    }

    static void activityCreated(Activity activity) {
        activities.add(activity);
    }

    static void activityStarted(Activity activity) {
        session = Session.ACTIVE;
    }

    static void activityResumed(Activity activity) {
        resumedActivity = activity;
        session = Session.ACTIVE;
    }

    static void activityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    static void activityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The user leaves the activity with the back key, which ends the session.
     */
    static void backPressed(Activity activity) {
        session = Session.STOPPED;
    }

    static void pauseSession() {
        session = Session.PAUSED;
    }

    static void restartSession() {
        session = Session.ACTIVE;
    }

    static void stopSession() {
        session = Session.STOPPED;
    }
}
