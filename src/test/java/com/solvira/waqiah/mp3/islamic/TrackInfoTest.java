/*
 * Opens the track info dialog from the context menu for asset, stream and live tracks, then checks
 * which fields it fills and which it hides. Tags come from Robolectric's metadata retriever
 * shadow, and stream headers come from a local HTTP server. The tests also cancel the progress
 * dialog while fetches are held back, open a missing asset, and restore an open dialog across
 * recreate.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();

    private AlertDialog info(Audio36253 activity, int position) {
        // Group 6 opens track info for the row. Waiting on showingTrackInfo makes the returned
        // latest dialog the info dialog and not the progress one.
        host.context(activity, 6, position);
        host.until(() -> activity.showingTrackInfo);
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, int id) {
        // Throws if the id is absent from the dialog, because findViewById then returns null.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Robolectric prepares a managed dialog only when it creates it, so each test shows the info
    // dialog once in an activity.
    @Test
    public void assetTrackInfoShowsItsDetailsAndHidesEmptyOnes() {
        // Maps every file descriptor to the key "asset", so the metadata below applies to
        // whichever asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Waqiah");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        final Audio36253 activity = host.start(3);
        final AlertDialog dialog = info(activity, 1);
        assertEquals("Al-Waqiah", text(dialog, R.id.title_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // A heading shows only with data: year has a value, while album and artist have none, and
        // the shoutcast line is hidden for an asset.
        assertTrue(shows(dialog, R.id.year_heading));
        assertFalse(shows(dialog, R.id.album_text));
        assertFalse(shows(dialog, R.id.artist_heading));
        assertFalse(shows(dialog, R.id.shoutcast_line));
        assertEquals("Verses 33 to 64", text(dialog, R.id.description_text));
        // The positive button clears showingTrackInfo once queued work has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void streamAndLiveStreamInfo() throws Exception {
        // Every path gets icy-name and icy-genre headers and a four-byte audio body.
        final HttpServer server = Host.serve(exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Quran Radio");
            exchange.getResponseHeaders().add("icy-genre", "Recitation");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        try {
            final String stream = Host.url(server, "/waqiah.mp3");
            final String live = Host.url(server, "/live");
            host.savePlaylist(Host.item(stream, "Stream", "STREAM"), Host.item(live, "Live", "LIVE"));
            // Stream metadata is keyed by the URL, unlike the asset key above.
            ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
            final AlertDialog streamInfo = info(host.start(2), 0);
            assertEquals("Reciter", text(streamInfo, R.id.artist_text));
            assertTrue(shows(streamInfo, R.id.artist_line));
            streamInfo.cancel();

            final AlertDialog liveInfo = info(host.start(2), 1);
            // For a live track the title comes from icy-name, the genre appears in the shoutcast
            // text and the artist stays hidden.
            assertEquals("Quran Radio", text(liveInfo, R.id.title_text));
            assertTrue(text(liveInfo, R.id.shoutcast_text).toLowerCase().contains("genre: recitation"));
            assertFalse(shows(liveInfo, R.id.artist_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelMissingAssetAndRotation() throws Exception {
        final StringBuilder description = new StringBuilder();
        // Two hundred lines make the description tall enough to scroll to 120 pixels later.
        for (int i = 1; i <= 200; i++) {
            description.append("Verse ").append(i).append('\n');
        }
        host.savePlaylist(Host.item("waqiah_part1.wav", "Part 1", "ASSET").put("description", description),
                          Host.item("missing.wav", "Missing", "ASSET"));
        final Audio36253 cancelled = host.start(2);
        final List<Runnable> fetches = new ArrayList<>();
        // Fetch tasks are collected instead of run, so the progress dialog stays up and can be
        // cancelled before any result arrives.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        host.context(cancelled, 6, 0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        assertNull(cancelled.fetchTask);
        // The held fetches run only after the cancel, and they must not open the info dialog or
        // leave the progress dialog showing.
        fetches.forEach(Runnable::run);
        // Restores the default executor so the later activities fetch normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.run();
        assertFalse(cancelled.showingTrackInfo);
        assertFalse(progress.isShowing());

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        final Audio36253 missing = host.start(2);
        host.context(missing, 6, 1);
        // A missing asset ends in a toast naming the file, with no progress dialog left
        // registered.
        assertEquals("Track file not found: missing.wav", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(missing).getDialogById(Audio36253.DIALOG_PROGRESS));

        final ActivityController<Audio36253> controller = host.launch();
        host.until(() -> controller.get().getListAdapter() != null && controller.get().getListAdapter().getCount() == 2);
        final Audio36253 activity = controller.get();
        final ScrollView scrollView = (ScrollView)info(activity, 0).findViewById(R.id.scrollview);
        // The restored dialog must keep both the description and this scroll offset.
        scrollView.scrollTo(0, 120);
        controller.recreate();
        host.run();
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertTrue(text(restored, R.id.description_text).startsWith("Verse 1\n"));
        assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
