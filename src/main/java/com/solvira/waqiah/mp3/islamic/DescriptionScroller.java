/*
 * Restores the track info scroll offset: when run, it scrolls the view to the activity's
 * trackInfoScrollY, read at that moment rather than when the scroller was made.
 */
package com.solvira.waqiah.mp3.islamic;

import android.widget.ScrollView;

/**
 * Scrolls the track info back to its saved position.
 */
class DescriptionScroller implements Runnable {

    private final Audio36253 activity;
    private final ScrollView scrollView;

    DescriptionScroller(Audio36253 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // x stays 0, so only the vertical position is restored.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
