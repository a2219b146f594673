/*
 * Runs the app under Robolectric against a local HTTP server and drives AudioCacheService through
 * start-intent actions and list context menu groups, checking its broadcasts, files and statuses.
 * Each test saves a playlist of STREAM items that point at the server, launches the activity and
 * waits for the cache service to bind before any request. The server answers by path prefix: /page
 * as HTML, /gone as 404, /slow as a long trickle, and anything else as 1000 bytes of audio.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the cache service's actions and broadcasts, completed as "action." or "broadcast."
     * plus a name.
     */
    private static final String CACHE = "com.solvira.waqiah.mp3.islamic.AudioCache.";
    private static final String FROM_URI = "com.solvira.waqiah.mp3.islamic.extra.FROM_URI";

    private final Host host = new Host();
    private HttpServer server;
    private Audio36253 activity;
    private AudioCacheService cache;

    @Before
    public void serve() throws IOException {
        // The handler runs on the server's pool threads, alongside the app's download threads.
        server = Host.serve(exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The type is set before the status, so /gone's 404 also says audio/mpeg; only /page
            // answers text/html, which the cache refuses.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/gone")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final boolean slow = path.startsWith("/slow");
                // A length of 0 makes HttpServer send the body chunked, with no length known in
                // advance.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Fast paths send one 1000-byte block; /slow sends 400 blocks with 25 ms
                    // pauses, 400,000 bytes over about ten seconds, so a test can cancel it
                    // mid-transfer.
                    for (int i = 0; i < (slow ? 400 : 1); i++) {
                        out.write(new byte[1000]);
                        out.flush();
                        if (slow) {
                            Thread.sleep(25);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // The client went away.
                }
            }
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    /**
     * The playlist is saved before launch because the app loads it at its start; the service is
     * fetched only once the activity reports the cache bound.
     */
    private void start(String... paths) throws Exception {
        final JSONObject[] items = new JSONObject[paths.length];
        for (int i = 0; i < paths.length; i++) {
            items[i] = Host.item(url(paths[i]), paths[i], "STREAM");
        }
        host.savePlaylist(items);
        activity = host.start(paths.length);
        host.until(() -> activity.cacheBound);
        cache = host.service(AudioCacheService.class);
    }

    /**
     * The intent is only recorded here; Host delivers it as a start command on its next run.
     */
    private void request(String action, String path) {
        activity.startService(new Intent(CACHE + "action." + action, null, activity, AudioCacheService.class)
                .putExtra(FROM_URI, url(path)));
    }

    /**
     * Counts are cumulative over the test, so a second wait for the same broadcast asks for 2.
     */
    private void until(String broadcast, long count) {
        host.until(() -> host.sent(CACHE + "broadcast." + broadcast) == count);
    }

    @Test
    public void downloadsByActionAndContextGroupsAndAutoplays() throws Exception {
        start("/a.mp3", "/b.mp3");
        request("DOWNLOAD", "/a.mp3");
        until("DOWNLOADED", 1);
        assertEquals(1, host.sent(CACHE + "broadcast.DOWNLOADING"));
        // 1000 bytes is the single block the server sends for /a.mp3.
        assertEquals(1000, new File(cache.getPath(url("/a.mp3"))).length());
        assertTrue(cache.isCached(url("/a.mp3")));
        // Downloading by action does not start playback.
        assertFalse(activity.audioService.isPlaying());

        // Row 0 is already cached, so group 12 answers ALREADY_IN_CACHE instead of downloading
        // again.
        host.context(activity, 12, 0);
        until("ALREADY_IN_CACHE", 1);

        // Group 11 on row 1 downloads /b.mp3 and then plays it, as the next asserts check.
        host.context(activity, 11, 1);
        until("DOWNLOADED", 2);
        host.until(() -> activity.audioService.isPlaying());
        assertEquals(url("/b.mp3"), activity.audioService.getCurrentItem().getLocation());
        assertTrue(cache.getPath(url("/b.mp3")).endsWith("com.solvira.waqiah.mp3.islamic/cache/b.mp3"));
    }

    @Test
    public void refusedTypeHttpErrorAndCancel() throws Exception {
        start("/page.mp3", "/gone.mp3", "/slow.mp3");
        request("DOWNLOAD", "/page.mp3");
        until("ERROR", 1);
        request("DOWNLOAD", "/gone.mp3");
        until("ERROR", 2);
        // Messages come in request order, so the refused type is first and the 404 second.
        final String[] messages = host.sentExtras(CACHE + "broadcast.ERROR", "com.solvira.waqiah.mp3.islamic.extra.FILE");
        assertEquals("Unacceptable content type: text/html", messages[0]);
        assertEquals("HTTP 404 Not Found", messages[1]);
        assertEquals(CacheStatus.ERROR, cache.getStatus(url("/gone.mp3")));

        host.context(activity, 12, 2);
        // Waiting for DOWNLOADING makes group 13 cancel mid-transfer, before the ten-second body
        // ends.
        host.until(() -> cache.getStatus(url("/slow.mp3")) == CacheStatus.DOWNLOADING);
        host.context(activity, 13, 2);
        host.until(() -> cache.getStatus(url("/slow.mp3")) == CacheStatus.CANCELLED);
        assertEquals(1, host.sent("com.solvira.waqiah.mp3.islamic.FileDownloader.broadcast.CANCELLED"));
        // The cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getPath(url("/slow.mp3"))).exists());
    }

    @Test
    public void deleteByActionAndContextGroup() throws Exception {
        start("/a.mp3");
        request("DOWNLOAD", "/a.mp3");
        until("DOWNLOADED", 1);
        final File file = new File(cache.getPath(url("/a.mp3")));
        request("DELETE", "/a.mp3");
        until("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("/a.mp3")));
        // After deletion the status goes back to READY.
        assertEquals(CacheStatus.READY, cache.getStatus(url("/a.mp3")));

        // On the now uncached row, group 12 downloads again and group 19 deletes that copy.
        host.context(activity, 12, 0);
        until("DOWNLOADED", 2);
        host.context(activity, 19, 0);
        until("DELETED", 2);
        assertFalse(file.exists());
    }

    @Test
    public void saveLoadAndRequestLoad() throws Exception {
        start("/a.mp3");
        request("DOWNLOAD", "/a.mp3");
        until("DOWNLOADED", 1);
        final String path = cache.getPath(url("/a.mp3"));
        activity.startService(new Intent(CACHE + "action.SAVE_CACHE", null, activity, AudioCacheService.class));
        until("SAVED", 1);
        // Keeping the instance shows that LOAD_CACHE replaces the store rather than reusing it.
        final CacheStore saved = cache.cache;
        activity.startService(new Intent(CACHE + "action.LOAD_CACHE", null, activity, AudioCacheService.class));
        until("LOADED", 1);
        assertTrue(cache.cache != saved);
        assertTrue(cache.isCached(url("/a.mp3")));
        assertEquals(path, cache.getPath(url("/a.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url("/a.mp3")));

        // Loading a file that does not exist broadcasts ERROR; by then SAVED has been sent twice,
        // and the loaded entry is still cached.
        cache.requestLoad("missing.dat");
        until("ERROR", 1);
        assertEquals(2, host.sent(CACHE + "broadcast.SAVED"));
        assertTrue(cache.isCached(url("/a.mp3")));
    }

    @Test
    public void resetSavedPositionOfATrackNotPlaying() throws Exception {
        start("/a.mp3", "/b.mp3");
        // The saved position is set on /b.mp3, the row that will not be playing once row 0 is
        // tapped.
        cache.setSavedPosition(url("/b.mp3"), 5000);
        shadowOf(activity.getListView()).performItemClick(0);
        host.until(() -> activity.audioService.isPlaying());
        // Group 18 on row 1 clears its saved position to 0 without stopping the track that plays.
        host.context(activity, 18, 1);
        assertEquals(0, cache.getItem(url("/b.mp3")).savedPosition);
        assertTrue(activity.audioService.isPlaying());
    }
}
