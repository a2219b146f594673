package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part under Robolectric, which records started services and binds without running
 * them: it creates each service the app starts once, hands it every start command, answers the
 * app's binds with the real services' binders, and idles the main looper so broadcasts arrive.
 * The media player plays any source for two seconds; external storage is mounted.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Robolectric records each bind as a start too; these intents are only ever bound.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindOnly.add(bindable(new Intent("com.solvira.waqiah.mp3.islamic.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent("com.solvira.waqiah.mp3.islamic.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    private Intent bindable(Intent intent) {
        final ComponentName name = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                service(name.getClassName()).onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T)service(cls.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Open the app's launcher activity as Android does.
     */
    ActivityController<Audio36253> launch() {
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final ActivityController<Audio36253> controller = Robolectric.buildActivity(Audio36253.class, intent);
        controller.setup();
        return controller;
    }

    /**
     * Run the started services and the main looper once.
     */
    void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindOnly.stream().noneMatch(intent::filterEquals)) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Run the services and the main looper until the condition holds, for ten seconds at most.
     */
    void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return How many broadcasts with the action the app has sent
     */
    long sent(String action) {
        return broadcasts().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * @return The extra of each broadcast with the action that the app has sent, in order
     */
    String[] sentExtras(String action, String extra) {
        return broadcasts().filter(i -> action.equals(i.getAction())).map(i -> i.getStringExtra(extra)).toArray(String[]::new);
    }

    /**
     * The services' worker threads add to the list while it is read.
     */
    private Stream<Intent> broadcasts() {
        return Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0])).filter(Objects::nonNull);
    }

    /**
     * @return An options menu item with the id, as the action bar hands it to the activity
     */
    static MenuItem option(Context context, int id) {
        return new ActionMenuItem(context, 0, id, 0, 0, "");
    }

    /**
     * @return The shown view of the window of the class, or null
     */
    static View shown(View view, Class<?> cls) {
        if (view.getClass() == cls && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            final View found = shown(((ViewGroup)view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Save the playlist of the asset folder with these items, for the app to load at its start.
     */
    void savePlaylist(JSONObject... items) throws Exception {
        final JSONObject json = new JSONObject().put("id", "Audio36253/playlist_320315_286128_36253")
                .put("timestamp", System.currentTimeMillis()).put("items", new JSONArray(items));
        try (FileOutputStream out = app.openFileOutput("Audio36253_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static JSONObject item(String location, String title, String source) throws Exception {
        return new JSONObject().put("location", location).put("title", title).put("source", source);
    }

    /**
     * Open the app and let it bind and show its playlist of that many rows.
     */
    Audio36253 start(int rows) {
        final Audio36253 activity = launch().get();
        until(() -> activity.bound && activity.audioService.getPlaylist() != null
                && activity.getListAdapter() != null && activity.getListAdapter().getCount() == rows);
        return activity;
    }

    /**
     * Pick the item of the group from the context menu of the list row.
     */
    void context(Audio36253 activity, int group, int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    /**
     * Serve HTTP on 127.0.0.1 with the handler.
     */
    static HttpServer serve(HttpHandler handler) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
