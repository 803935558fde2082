/*
 * Joins the Audio204192 screen to a real cache service, downloader and player, and drives it
 * through a RecyclerView row's context menu. Local HTTP servers are started once per class; they
 * answer by path suffix, and a request for /one.mp3 stays open until the semaphore gets a permit.
 * Before each test the cache service and AudioService are bound through the shadow application and
 * the screen is set up; run() then pumps the main looper and hands each started service intent to
 * the matching controller or instance. menu(), groups() and select() lay out the list, build a
 * row's context menu and read or fire its items by group id, so a test is a series of selections
 * followed by checks on the menu groups, the cached files and the player state.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio204192's track menu joined to the real cache service, downloader and player, with its
 * tracks served on 127.0.0.1:18192 (the other screens' on 18201, 18203, 18209); /one.mp3 holds
 * its rest until released.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJoinTest {

    /**
     * A feed with a single episode whose enclosure lives on the local server.
     */
    private static final String FEED = "<rss><channel><item><title>Episode 1</title><enclosure"
            + " url=\"http://127.0.0.1:18192/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:18192/one.mp3\n";
    private static final String TRACK = "http://127.0.0.1:18192/track.wav";
    /**
     * The semaphore starts with no permits, so the /one.mp3 handler blocks after writing its first
     * bytes and that download stays in progress until a permit is released.
     */
    private static final Semaphore release = new Semaphore(0);
    private static final List<HttpServer> servers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> player;
    private ActivityController<? extends Activity> controller;
    private FileDownloader downloader;
    /**
     * The thread running the latest FileDownloader's onHandleIntent, which a test can join once
     * the server lets go.
     */
    private Thread download;

    @BeforeClass
    public static void serve() throws Exception {
        // Every port gets the same handler, which picks the body by path: .m3u gets the playlist,
        // .xml the feed, and anything else the bytes "ID3".
        for (int port : new int[] {18192, 18201, 18203, 18209}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // A length of 0 selects chunked encoding, so the body can be written and flushed
                // before the response ends; this is what lets /one.mp3 stay open after sending
                // data.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write((path.endsWith(".m3u") ? M3U : path.endsWith(".xml") ? FEED : "ID3").getBytes("UTF-8"));
                out.flush();
                if (path.equals("/one.mp3")) {
                    // Blocks this server thread, and with it the client's read, until a test or
                    // @After releases a permit.
                    release.acquireUninterruptibly();
                }
                exchange.close();
            });
            server.start();
            servers.add(server);
        }
    }

    @AfterClass
    public static void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Before
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 60 s with no preparation delay, which is long enough for the
        // seek to 30000 ms in the reset test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Task background work runs inline on the thread that executes it; the result callbacks
        // still go through the main looper, which run() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Removes any permit left over when the previous test's @After released one that nobody
        // took, so /one.mp3 blocks again.
        release.drainPermits();
        bindCache();
        player = Robolectric.buildService(AudioService.class).create();
        // Binding with the START intent returns the binder of the same AudioService whose start
        // commands run() delivers, so the screen and the test share one player.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melmevel.song.audio.action.START").setClass(app, AudioService.class),
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        start();
    }

    @After
    public void releaseServer() {
        // Frees a handler that may still be waiting on /one.mp3, so that server thread can finish.
        release.release();
    }

    private void bindCache() {
        // Each call creates a new cache service and registers its binder for later binds; the
        // restart tests call it again after destroying the old one.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    private void start() throws Exception {
        // setup() takes the screen through its lifecycle up to resumed; run() then handles the
        // services it started.
        controller = Robolectric.buildActivity(Audio204192.class).setup();
        run();
    }

    /** Runs the services started, with their intents; a download on a thread of its own, as in IntentService. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // idle() always returns true, so each pass first drains the main looper and then takes the
        // next started intent; the loop ends only when no started intent is left, including any
        // started while earlier ones were handled.
        for (Intent intent; idle() && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
                // An intent with an action goes to the downloader already created, on this thread,
                // while its download may still be running on its own thread.
                downloader.onStartCommand(intent, 0, 2);
            } else if (service.equals(FileDownloader.class.getName())) {
                Intent request = intent;
                // Each download request gets a new FileDownloader on its own thread. join(1000)
                // waits for a quick download to finish, but leaves a blocked /one.mp3 download
                // running.
                FileDownloader started = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
                (download = new Thread(() -> started.onHandleIntent(request))).start();
                downloader = started;
                download.join(1000);
            } else if (!service.equals(AudioCacheService.class.getName())) { // the cache service is only bound
                // Any other started service is created as an IntentService and its intent is
                // handled right away.
                Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(service), intent)
                        .create().handleIntent();
            }
        }
    }

    /**
     * Returns true so that it can sit in the loop condition of run().
     */
    private boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private ContextMenuBuilder menu(int index) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Measures and lays out the list at 480x800 so that view holders exist;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        // Builds the row's context menu the way a long press would.
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /** The cache groups a row's menu offers. */
    private String groups(int index) {
        ContextMenuBuilder menu = menu(index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only group ids above 10 are kept; ids of 10 or less are left out of the result.
            if (menu.getItem(i).getGroupId() > 10) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        // The result is a list text such as "[11, 12, 15]".
        return groups.toString();
    }

    private void select(int index, int group) throws Exception {
        ContextMenuBuilder menu = menu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Every item in the group is passed to the screen; run() then handles the services
                // those selections start.
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }
        run();
    }

    @Test
    public void downloadedTrackRowOffersPlayAndDelete() throws Exception {
        // Only row 1 offers these groups, and rows 0 and 2 offer none; after group 12 the file
        // exists, nothing plays, and the row switches to [14, 18, 19].
        assertEquals("[11, 12, 15]", groups(1));
        assertEquals("[]", groups(0));
        assertEquals("[]", groups(2));
        select(1, 12);
        assertTrue(new File(cache.get().getFilePath(TRACK)).exists());
        assertFalse(player.get().isPlaying());
        assertEquals("[14, 18, 19]", groups(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        select(1, 11);
        assertTrue(player.get().isPlaying());
        assertEquals("Remote track", player.get().getCurrentItem().title);
        assertFalse(player.get().isStreaming());
        assertEquals("[16, 17, 18, 19]", groups(1));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        // Row 4's download is held open at /one.mp3, and while it runs the row offers only group
        // 13.
        select(4, 12);
        assertEquals("[13]", groups(4));
        select(4, 13);
        // The permit lets the server finish the response so the download thread can end; run()
        // then handles what the cancel started.
        release.release();
        download.join();
        run();
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getStatus("http://127.0.0.1:18192/one.mp3"));
        assertFalse(new File(cache.get().getFilePath("http://127.0.0.1:18192/one.mp3")).exists());
        assertEquals("[11, 12, 15]", groups(4));
    }

    @Test
    public void playPauseAndStopFromTheMenu() throws Exception {
        select(1, 12);
        select(1, 14);
        assertTrue(player.get().isPlaying());
        select(1, 16);
        assertTrue(player.get().isPaused());
        assertEquals("[14, 17, 18, 19]", groups(1));
        select(1, 17);
        assertTrue(player.get().isStopped());
        assertEquals("[14, 18, 19]", groups(1));
    }

    @Test
    public void resetProgressSeeksToTheStartAndClearsTheCachedProgress() throws Exception {
        select(1, 11);
        // Both the player position and the cached progress are set to 30000 before group 18, and
        // both are expected to be 0 afterwards.
        player.get().seekTo(30000);
        cache.get().setProgress(TRACK, 30000);
        select(1, 18);
        assertEquals(0, player.get().getPosition());
        assertEquals(0, cache.get().getItem(TRACK).progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        select(1, 12);
        String path = cache.get().getFilePath(TRACK);
        select(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("[11, 12, 15]", groups(1));
    }

    @Test
    public void cacheStateOfEachRowIsKeptAcrossARestart() throws Exception {
        select(1, 12);
        // The screen and the cache service are destroyed, and run() handles any services the
        // teardown started before a new cache is bound.
        controller.pause().stop().destroy();
        cache.destroy();
        run();
        bindCache();
        start();
        assertEquals("[14, 18, 19]", groups(1));
        // Row 3, which was never downloaded, still offers its first groups.
        assertEquals("[11, 12, 15]", groups(3));
    }

    @Test
    public void onReturnARowWhoseFileIsGoneOffersTheDownloadAgain() throws Exception {
        select(1, 12);
        controller.pause().stop();
        // The file is deleted while the screen is stopped, so on resume the row has to notice it
        // is gone.
        new File(cache.get().getFilePath(TRACK)).delete();
        controller.start().resume();
        run();
        assertEquals("[11, 12, 15]", groups(1));
    }

    @Test
    public void eachScreenOpenedFirstOffersTheDownloadAgainForACachedTrackWhoseFileIsGone() throws Exception {
        controller.pause().stop().destroy();
        cache.destroy();
        run();
        StringBuilder offered = new StringBuilder();
        for (Class<? extends Activity> screen : Arrays.asList(Audio204192.class, Audio204201.class, Audio204203.class,
                Audio204209.class)) {
            // Records saved while the screen and the cache service were gone: the track is
            // downloaded, its file is not there. The cache service is created anew.
            String uri = "http://127.0.0.1:18" + screen.getSimpleName().substring(8) + "/track.wav";
            AudioCacheMap records = new AudioCacheMap();
            records.setDownloaded(uri, true);
            records.setFilePath(uri, records.createFilePath(uri));
            // The records are written to the screen's own "<name>_cache.dat" file through
            // AudioCacheSaver before the new cache service is created.
            Robolectric.buildIntentService(AudioCacheSaver.class, new Intent()
                    .putExtra("com.melmevel.song.extra.AUDIO_CACHE", records)
                    .putExtra("com.melmevel.song.extra.FILENAME", screen.getSimpleName() + "_cache.dat")).create().handleIntent();
            bindCache();
            controller = Robolectric.buildActivity(screen).setup();
            run();
            // Each screen adds an entry such as "Audio204192[11, 12, 15]".
            offered.append(screen.getSimpleName()).append(groups(1));
            controller.pause().stop().destroy();
            cache.destroy();
            run();
        }
        assertEquals("Audio204192[11, 12, 15]Audio204201[11, 12, 15]Audio204203[11, 12, 15]Audio204209[11, 12, 15]",
                offered.toString());
    }

    @Test
    public void eachScreenTakesItsBroadcastsFromThisAppOnlyAndAStopBeforeItsServicesAnswerUnbindsThem() throws Exception {
        controller.pause().stop().destroy();
        run();
        for (Class<? extends Activity> screen : Arrays.asList(Audio204192.class, Audio204201.class, Audio204203.class,
                Audio204209.class)) {
            // Connections are counted before the screen opens; it is stopped without idling the
            // looper, so no service has answered yet, and the count must then be back to this
            // figure.
            int bound = shadowOf(app).getBoundServiceConnections().size();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen).create().start();
            int receivers = 0;
            for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                // The receivers counted are those whose class is nested in the screen class, which
                // shows up as a "$" after its name.
                if (receiver.broadcastReceiver.getClass().getName().startsWith(screen.getName() + "$")) {
                    assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                    receivers++;
                }
            }
            // Exactly four such receivers are registered, and each one carries
            // RECEIVER_NOT_EXPORTED.
            assertEquals(4, receivers);
            opened.stop();
            assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        }
    }
}
