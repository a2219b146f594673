/*
 * Launches the list activity through Host and follows the playlist manager's broadcasts, whose
 * actions begin with MANAGER. The tests cover first start, reload, stale data, offline start,
 * refresh, rotation, restart, and failing or cancelled service actions. Counts add up over a whole
 * test, so each wait names the total expected after that step. The manager's status sits in shared
 * preferences named after MANAGER without its trailing dot, and tests write it to force a state
 * before a restart.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Dropping the final dot gives the preferences name used below.
     */
    private static final String MANAGER = "com.solvira.waqiah.mp3.islamic.Audio36253.PlaylistManager.";

    private final Host host = new Host();

    private Audio36253 start() {
        final Audio36253 activity = host.launch().get();
        // Tests that call this begin with three rows listed and the stored status at SAVED.
        host.until(() -> rows(activity) == 3 && Audio36253_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        return activity;
    }

    private static int rows(Audio36253 activity) {
        // Gives zero while no adapter is set, so polling can begin before the list exists.
        return activity.getListAdapter() == null ? 0 : activity.getListAdapter().getCount();
    }

    private static boolean spinning(Audio36253 activity) {
        // Idles the main looper first so that posted UI changes apply, then treats any ProgressBar
        // found in the window as the refresh spinner.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.shown(activity.getWindow().getDecorView(), ProgressBar.class) != null;
    }

    @Test
    public void onlineStartExpandsSavesThenLoadsTheSavedPlaylistUntilItIsStale() throws Exception {
        ActivityController<Audio36253> controller = host.launch();
        final Audio36253 first = controller.get();
        // A first start sends one PLAYLIST_NOT_LOADED, then fills the list with titles and
        // descriptions that differ from the bare file names of the offline start.
        host.until(() -> rows(first) == 3 && host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 1);
        assertEquals("Al-Waqiah, part 1", first.playlist.getItem(0).getTitle());
        assertEquals("Verses 33 to 64", first.playlist.getItem(1).getDescription());
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
        // Destroying the activity saves again, which brings the total to 2.
        controller.pause().stop().destroy();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 2);

        controller = host.launch();
        final Audio36253 second = controller.get();
        // The second launch loads the saved file instead: one PLAYLIST_LOADED and the same
        // playlist id.
        host.until(() -> rows(second) == 3 && host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 3);
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_LOADED"));
        assertEquals(first.playlist.getId(), second.playlist.getId());
        controller.pause().stop().destroy();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 4);

        final File file = first.getFileStreamPath("Audio36253_playlist.json");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours (25 × 3600 × 1000 ms). The next launch then
        // counts a second NOT_LOADED and expands again, while LOADED stays at 1.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes(StandardCharsets.UTF_8));
        host.launch();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED") == 2);
        assertEquals(2, host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals(1, host.sent(MANAGER + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void offlineStartBuildsTheListFromTheAssetFolder() {
        final ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the asset list is ready right after launch, titled by file names,
        // and no PLAYLIST_NOT_LOADED follows.
        shadowOf(manager).setActiveNetworkInfo(null);
        final Audio36253 activity = host.launch().get();
        assertEquals(3, rows(activity));
        assertEquals("waqiah_part2.wav", activity.playlist.getItem(1).getTitle());
        assertEquals("Audio36253/playlist_320315_286128_36253", activity.playlist.getFolder());
        host.run();
        assertEquals(0, host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void optionsRefreshGoToCurrentTrackAndAbout() {
        final Audio36253 activity = start();
        assertTrue(activity.onOptionsItemSelected(Host.option(activity, R.id.refresh)));
        // The spinner shows at once and must be gone after the second expansion.
        assertTrue(spinning(activity));
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED") == 2 && !spinning(activity));

        activity.onOptionsItemSelected(Host.option(activity, R.id.goto_current_track));
        // Before anything plays, this action only shows a toast.
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(activity.getListView()).performItemClick(2);
        host.until(() -> activity.audioService.isPlaying());
        // Moving the selection to 0 forces the action to restore row 2, the playing track, without
        // a new toast.
        activity.getListView().setSelection(0);
        activity.onOptionsItemSelected(Host.option(activity, R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getListView().getSelectedItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());

        assertTrue(activity.onOptionsItemSelected(Host.option(activity, R.id.about)));
        final ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Waqiah MP3", about.getTitle().toString());
        assertEquals("Version 1.0", about.getMessage().toString());
    }

    @Test
    public void rotationKeepsTheStatusTextAndTheRefreshSpinner() {
        final ActivityController<Audio36253> controller = host.launch();
        host.until(() -> rows(controller.get()) == 3);
        shadowOf(controller.get().getListView()).performItemClick(1);
        // Playing row 1 sets the status title that must outlast recreate.
        host.until(() -> "Al-Waqiah, part 2".equals(title(controller.get())));
        // The manager is busy expanding when the screen turns.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.get().onOptionsItemSelected(Host.option(controller.get(), R.id.refresh));

        // Both the title and the spinner for the stored EXPANDING status must come back on the new
        // instance.
        controller.recreate();
        final Audio36253 rotated = controller.get();
        assertEquals("Al-Waqiah, part 2", title(rotated));
        assertTrue(spinning(rotated));
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED") == 2 && !spinning(rotated));
    }

    private static String title(Audio36253 activity) {
        return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void restartReloadsASavedPlaylistAndExpandsAnExpandedOne() {
        final ActivityController<Audio36253> controller = host.launch();
        host.until(() -> rows(controller.get()) == 3 && host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 1);
        // Stopping saves once more, and restarting then reloads that file, which shows as the
        // first PLAYLIST_LOADED.
        controller.pause().stop();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 2);
        controller.restart();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_LOADED") == 1);

        controller.pause().stop();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 4);
        // Forcing the stored status to EXPANDED makes the next restart expand instead of load.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart();
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_EXPANDED") == 2);
    }

    @Test
    public void managerErrorsAndCancel() throws Exception {
        final Audio36253 activity = start();
        try (FileOutputStream out = activity.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A lone '{' is invalid JSON, so loading this file must fail.
            out.write('{');
        }
        activity.startService(new Intent(MANAGER + "action.LOAD", null, activity, Audio36253_PlaylistManager.class)
                .putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME", "broken.json"));
        host.until(() -> host.sent(MANAGER + "broadcast.PLAYLIST_SAVED") == 2);
        // Index 1 picks the second PLAYLIST_NOT_LOADED, because startup sent the first; its STATUS
        // extra must read ERROR_LOADING.
        assertEquals("ERROR_LOADING", host.sentExtras(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", "com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.STATUS")[1]);
        activity.startService(new Intent(MANAGER + "action.LOAD", null, activity, Audio36253_PlaylistManager.class)
                .putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME", ""));
        // A blank file name must also end in ERROR_LOADING.
        host.until(() -> Audio36253_PlaylistManager.readStatus(activity) == PlaylistStatus.ERROR_LOADING);

        activity.onOptionsItemSelected(Host.option(activity, R.id.refresh));
        assertTrue(spinning(activity));
        shadowOf(host.app).clearStartedServices();
        // Starting EXPAND directly during the refresh must end in ERROR_EXPANDING and hide the
        // spinner.
        activity.startService(new Intent(MANAGER + "action.EXPAND", null, activity, Audio36253_PlaylistManager.class));
        host.until(() -> Audio36253_PlaylistManager.readStatus(activity) == PlaylistStatus.ERROR_EXPANDING && !spinning(activity));

        activity.startService(new Intent(MANAGER + "action.LOAD", null, activity, Audio36253_PlaylistManager.class)
                .putExtra("com.solvira.waqiah.mp3.islamic.PlaylistManager.extra.FILENAME", "Audio36253_playlist.json"));
        // CANCEL sent right after LOAD must leave CANCELLED_LOADING.
        activity.startService(new Intent(MANAGER + "action.CANCEL", null, activity, Audio36253_PlaylistManager.class));
        host.until(() -> Audio36253_PlaylistManager.readStatus(activity) == PlaylistStatus.CANCELLED_LOADING);
        // The two results are the startup and broken-file NOT_LOADED broadcasts, so neither the
        // blank-name load nor the cancelled one has sent a result.
        assertEquals(2, host.sent(MANAGER + "broadcast.PLAYLIST_LOADED") + host.sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
    }
}
