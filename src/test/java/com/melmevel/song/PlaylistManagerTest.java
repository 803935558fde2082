/*
 * Runs each screen's playlist manager as an IntentService, using the intents a screen sends. A
 * single local server answers every request with the m3u text or the feed. Before answering, it
 * counts down `requested` and waits on `release`, and it replies with the status in `code`.
 * reset() puts those back to 200 and an open latch and gives Audio204192's manager an empty
 * playlist. run() handles one intent and clears the earlier broadcasts first, and sent() reads the
 * action and status of each broadcast since then. The cancel tests call onHandleIntent and
 * onStartCommand directly, so a CANCEL can land in the middle of a fetch or a file write.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist managers, run with the intents a screen sends, against a feed and an m3u playlist
 * served on 127.0.0.1:18192 (the address in the Audio204192 track arrays).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * X is the extra prefix shared by all managers; M is the action prefix of the Audio204192
     * manager.
     */
    private static final String X = "com.melmevel.song.PlaylistManager.extra.";
    private static final String M = "com.melmevel.song.Audio204192.PlaylistManager.";
    private static final String FEED = "<rss><channel><title>Show</title><item><title>Episode 1</title>"
            + "<description>First</description><enclosure url=\"http://127.0.0.1:18192/e1.mp3\" type=\"audio/mpeg\"/>"
            + "</item><item><title>No audio</title></item></channel></rss>";
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:18192/one.mp3\nhttp://127.0.0.1:18192/two.mp3\n";
    private static HttpServer server;
    /**
     * Volatile because the handler reads these on server threads while the tests set them.
     */
    private static volatile int code;
    private static volatile CountDownLatch requested;
    private static volatile CountDownLatch release;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18192), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .m3u get the playlist text, and every other path gets the feed.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u") ? M3U : FEED).getBytes("UTF-8");
            // Tells a waiting test that a fetch has reached the server.
            requested.countDown();
            try {
                // Waits up to 10 s; the default latch of 0 lets the reply go at once.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The body is sent whatever the status, including with a 404.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void reset() {
        code = 200;
        requested = new CountDownLatch(1);
        release = new CountDownLatch(0);
        // Audio204192's manager starts each test with an empty playlist; the other managers are
        // given theirs inside the tests.
        Audio204192_PlaylistManager.setCurrentPlaylist(skeleton("Audio204192"));
    }

    private Playlist skeleton(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The storage key becomes the playlist id, which is checked after expanding as screen +
        // "/playlist".
        expander.storageKey = screen + "/playlist";
        return expander.build();
    }

    private static Intent expand(String prefix) {
        // Every manager is given Audio204192's resource arrays, so each one expands to the same
        // six tracks.
        return new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio204192_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio204192_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio204192_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio204192_track_types)
                .putExtra(X + "FILENAME", "playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load(String prefix, long maxAge) {
        // A saved file older than maxAge milliseconds is reported as STALE; 86400000 ms is 24
        // hours.
        return new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private <T extends IntentService> T run(Class<T> type, Intent intent) {
        // Clearing first means sent() sees only the broadcasts from this intent.
        shadowOf(app).clearBroadcastIntents();
        return Robolectric.buildIntentService(type, intent).create().handleIntent().get();
    }

    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(X + "STATUS");
            // Keeps the part of the action after "broadcast." and adds the STATUS extra, so a
            // not-loaded broadcast with status NOT_FOUND reads "PLAYLIST_NOT_LOADED NOT_FOUND".
            sent.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
        }
        return sent;
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (Class<? extends IntentService> type : Arrays.asList(Audio204192_PlaylistManager.class,
                Audio204201_PlaylistManager.class, Audio204203_PlaylistManager.class,
                Audio204209_PlaylistManager.class, Radio190785_PlaylistManager.class)) {
            String screen = type.getSimpleName().replace("_PlaylistManager", "");
            String prefix = "com.melmevel.song." + screen + ".PlaylistManager.";
            // Each manager class keeps its own static current playlist, set and read here by
            // reflection.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton(screen));

            run(type, expand(prefix));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
            Playlist expanded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(screen + "/playlist", expanded.id);
            // Six items: index 3 is the feed episode, 4 the m3u entry "One", and 5 a downloadable
            // "Remote playlist".
            assertEquals(6, expanded.size());
            assertEquals("http://127.0.0.1:18192/e1.mp3", expanded.getTrackUri(3));
            assertEquals("Episode 1", expanded.getItem(3).title);
            assertEquals("One", expanded.getItem(4).title);
            assertEquals("Remote playlist", expanded.getItem(5).title);
            assertTrue(expanded.getItem(5).isDownloadable());

            run(type, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", "playlist.json"));
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
            // The playlist is cleared so that only the load can bring it back.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            run(type, load(prefix, 86400000L));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
            Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // The loaded playlist must match the expanded one in both its items and their order.
            assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            assertTrue(loaded.getItem(2).source.isLive());
            assertEquals("First", loaded.getItem(3).description);
        }
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        run(Audio204192_PlaylistManager.class, load(M, 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());

        run(Audio204192_PlaylistManager.class, new Intent(M + "action.SAVE").putExtra(X + "FILENAME", "playlist.json"));
        // The 20 ms sleep makes the saved file older than the 5 ms max age, so the load reports
        // STALE.
        Thread.sleep(20);
        run(Audio204192_PlaylistManager.class, load(M, 5));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), sent());
        assertFalse(Audio204192_PlaylistManager.isLoading(app));
    }

    @Test
    public void cancelStopsARunningOrLaterExpansion() throws Exception {
        // A latch of 1 makes the server hold its reply until the test counts it down.
        release = new CountDownLatch(1);
        final Audio204192_PlaylistManager manager = Robolectric.buildIntentService(
                Audio204192_PlaylistManager.class, expand(M)).create().get();
        // The intent is handled on its own thread so that the test thread can cancel while the
        // fetch is waiting on the server.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand(M)));
        worker.start();
        // Waiting until the request reaches the server makes sure the CANCEL arrives during the
        // expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio204192_PlaylistManager.isExpanding(app) && Audio204192_PlaylistManager.isSaving(app));
        shadowOf(app).clearBroadcastIntents();
        // onStartCommand delivers CANCEL straight away on the test thread, not behind the running
        // intent.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        release.countDown();
        worker.join(10000);
        // Only the cancel error is broadcast; neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED is
        // sent.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());

        // The instance stays cancelled: a later EXPAND is reported once, as cancelled.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(expand(M));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
        assertFalse(Audio204192_PlaylistManager.isExpanding(app));
    }

    @Test
    public void failedFetchOrFileIsAnError() throws Exception {
        // A 404 makes the fetch fail, which is reported as ERROR_EXPANDING.
        code = 404;
        run(Audio204192_PlaylistManager.class, expand(M));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), sent());

        // Text that is not a playlist is written to the file name that every manager loads.
        try (OutputStream out = app.openFileOutput("playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (Class<? extends IntentService> type : Arrays.asList(Audio204192_PlaylistManager.class,
                Audio204201_PlaylistManager.class, Audio204203_PlaylistManager.class,
                Audio204209_PlaylistManager.class, Radio190785_PlaylistManager.class)) {
            String prefix = "com.melmevel.song." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
            // Even with a max age of 0, the expected status is ERROR_LOADING rather than STALE.
            run(type, load(prefix, 0));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
            // isLoading takes a ContextWrapper, so the reflective lookup has to name that
            // parameter type.
            assertFalse((Boolean) type.getDeclaredMethod("isLoading", ContextWrapper.class).invoke(null, app));
        }
    }

    @Test
    public void aSaveCancelledWhileWritingIsNotSaved() {
        final String prefix = "com.melmevel.song.Audio204201.PlaylistManager.";
        Audio204201_PlaylistManager.setCurrentPlaylist(skeleton("Audio204201"));
        shadowOf(app).clearBroadcastIntents();
        // The screen's CANCEL arrives while the manager writes the file.
        IntentServiceController.of(new Audio204201_PlaylistManager() {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
                return super.openFileOutput(name, mode);
            }
        }, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", "playlist.json")).create().handleIntent();
        // The save ends with a single ERROR_SAVING broadcast and no PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), sent());
        assertFalse(Audio204201_PlaylistManager.isSaving(app));
    }
}
