/*
 * Drives the playback screen under Robolectric through list taps, button clicks, the seek bar,
 * options and context menu groups, and checks the audio service state and the views it updates.
 * Host's media player gives every source 2000 ms, so tests reach positions and track ends by
 * moving the main looper's clock with pass. Except in the failing-track test, the activity shows
 * the app's own three-track playlist.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Host host = new Host();
    private Audio36253 activity;

    /**
     * No playlist is saved first, so the three rows are the app's own tracks.
     */
    private void start() {
        activity = host.start(3);
    }

    /**
     * Waits for playback, so tapping a row that cannot play would fail Host.until's ten-second
     * limit.
     */
    private void tap(int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        host.until(() -> activity.audioService.isPlaying());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * idleFor moves the looper clock forward, running delayed posts such as the seek updates and
     * the blink timer, then host.run hands over service work.
     */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void context(int group, int position) {
        host.context(activity, group, position);
    }

    /**
     * The drawable resource id the indicator image was created from.
     */
    private int icon(int id) {
        return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedTrackPlaysWithTitleSeekBarAndTimes() {
        start();
        tap(1);
        assertEquals("Al-Waqiah, part 2", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // Halfway through the 2000 ms track: the bar's max is the duration, progress is about
        // 1000, and both times are whole seconds in m:ss.
        pass(1000);
        final SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(1000, seekBar.getProgress(), 50);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        start();
        tap(0);
        pass(500);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, activity.audioService.getPlaybackState());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        final int position = activity.audioService.getPosition();
        // The blink toggles every 500 ms: hidden after the first 500 ms of pause, shown again
        // after the next.
        pass(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertTrue(shows(R.id.time_current));

        click(R.id.play);
        assertTrue(activity.audioService.isPlaying());
        // Playback resumes from the paused position, within 50 ms.
        assertEquals(position, activity.audioService.getPosition(), 50);
        assertTrue(shows(R.id.pause));
        // Once playing, the time no longer blinks.
        pass(1500);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void prevAndNextGoThroughTheServiceOrMoveTheLocalCursor() {
        // Checked straight after launch, before the playlist arrives, so Next only shows a toast.
        activity = host.launch().get();
        click(R.id.next);
        assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());

        final ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no service, Next and Prev move the activity's own playlist
        // cursor: two Nexts leave index 1 and one Prev brings it back to 0.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity = host.launch().get();
        activity.audioService = null;
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, activity.playlist.getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        assertEquals(0, activity.playlist.getCurrentIndex());

        start();
        tap(0);
        // With the service, Next from part 1 plays part 2, and two Prevs from part 2 pass part 1
        // and wrap to part 3.
        click(R.id.next);
        host.until(() -> activity.audioService.isPlaying());
        assertEquals("waqiah_part2.wav", activity.audioService.getCurrentItem().getLocation());
        click(R.id.prev);
        click(R.id.prev);
        host.until(() -> activity.audioService.isPlaying());
        assertEquals("waqiah_part3.wav", activity.audioService.getCurrentItem().getLocation());
    }

    @Test
    public void seekStopPauseAndResetFromTheBarMenuAndContextGroups() {
        start();
        tap(0);
        final SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms shows as 0:01
        // because the time is cut to whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, activity.audioService.getPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));

        // As the asserts trace: group 18 returns to 0, group 16 plays row 1 and then pauses when
        // used on row 0, and group 17 stops and clears the title.
        context(18, 0);
        assertEquals(0, activity.audioService.getPosition(), 50);
        context(16, 1);
        assertTrue(activity.audioService.isPlaying());
        context(16, 0);
        assertEquals(PlaybackState.Paused, activity.audioService.getPlaybackState());
        context(17, 0);
        assertEquals(PlaybackState.Stopped, activity.audioService.getPlaybackState());
        assertEquals("", text(R.id.track_title));

        tap(2);
        // Stop from the options menu shows the play button and resets the current time to 0:00.
        activity.onOptionsItemSelected(Host.option(activity, R.id.stop));
        host.run();
        assertEquals(PlaybackState.Stopped, activity.audioService.getPlaybackState());
        assertTrue(shows(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuDecideWhatPlaysWhenATrackEnds() {
        start();
        final Context prefs = activity;
        // Each click on the repeat box moves to the next mode, one track, then all tracks, then
        // off, with a toast each.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        tap(1);
        // 2100 ms passes the 2000 ms end; with one-track repeat, part 2 plays again.
        pass(2100);
        assertTrue(activity.audioService.isPlaying());
        assertEquals("waqiah_part2.wav", activity.audioService.getCurrentItem().getLocation());

        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all tracks.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        tap(2);
        // With all-tracks repeat, the end of the last row wraps to part 1.
        pass(2100);
        assertEquals("waqiah_part1.wav", activity.audioService.getCurrentItem().getLocation());

        click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
        // The mode is stored by constant name under REPEAT_MODE in the activity's preferences.
        assertEquals("OFF", prefs.getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", 0).getString("REPEAT_MODE", null));
        tap(2);
        // With repeat off, the end of the last track stops playback.
        pass(2100);
        assertEquals(PlaybackState.Stopped, activity.audioService.getPlaybackState());

        // The options menu sets the mode directly and updates the indicator too.
        activity.onOptionsItemSelected(Host.option(activity, R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, activity.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));

        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(ShuffleMode.SHUFFLE, activity.audioService.getShuffleMode());
        // With shuffle and all-tracks repeat, the track that starts and the ones after each of the
        // first two ends are three different locations.
        final java.util.Set<String> played = new java.util.HashSet<>();
        tap(0);
        for (int i = 0; i < 3; i++) {
            played.add(activity.audioService.getCurrentItem().getLocation());
            pass(2100);
        }
        assertEquals(3, played.size());
        activity.onOptionsItemSelected(Host.option(activity, R.id.shuffle_mode_off));
        // Shuffle off is stored as SEQUENTIAL under PLAYLIST_MODE.
        assertEquals("SEQUENTIAL", prefs.getSharedPreferences("com.solvira.waqiah.mp3.islamic.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
    }

    @Test
    public void failingTrackShowsTheServiceError() throws Exception {
        // The asset does not exist, so the row is clicked directly instead of with tap, which
        // would wait for playback that never starts.
        host.savePlaylist(Host.item("missing.wav", "Missing", "ASSET"));
        activity = host.start(1);
        shadowOf(activity.getListView()).performItemClick(0);
        host.until(() -> host.sent("com.solvira.waqiah.mp3.islamic.broadcast.ERROR") == 1);
        // The title shows the location followed by the service's error message.
        assertTrue(text(R.id.track_title).startsWith("missing.wav: "));
        assertEquals(PlaybackState.Stopped, activity.audioService.getPlaybackState());
    }
}
