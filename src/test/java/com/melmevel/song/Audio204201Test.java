/*
 * Drives the Audio204201 screen end to end under Robolectric, against a local HttpServer started
 * once per class that serves the RSS feed, a stream status page and placeholder audio. setUp binds
 * real AudioService and AudioCacheService instances, so the screen talks to them. After every user
 * action, run() idles the main looper and hands each started-service intent to the matching real
 * service, so work the screen queued reaches the player before the assertions. The player
 * controller outlives restart(), which is how tests check that modes such as shuffle survive a new
 * screen.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio204201 from its launcher entry, with the real services built from the intents it sends and
 * its tracks served on 127.0.0.1:18201 (the address in its track arrays).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204201Test {

    /**
     * Share assertions append track paths to this prefix, e.g. HOST + "track.wav".
     */
    private static final String HOST = "http://127.0.0.1:18201/";
    private static HttpServer server;
    /**
     * Body of any .xml request; each test starts at one episode and may grow it before a reload.
     */
    private static volatile String feed;
    /**
     * Body of any path ending in 7.html; set by the test before it opens track info.
     */
    private static volatile String status;
    /**
     * Lets a test check that opening the sheet twice fetches the status page only once.
     */
    private static volatile int statusRequests;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Survives restart(), so service state such as shuffle mode outlives each screen.
     */
    private ServiceController<AudioService> player;
    private ActivityController<Audio204201> screen;
    private Audio204201 activity;

    @BeforeClass
    public static void serve() throws Exception {
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18201), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted on every such request, whatever the status body is.
            statusRequests += path.endsWith("7.html") ? 1 : 0;
            // Routing is by suffix: .xml gets the feed, 7.html the status page, and every other
            // path, such as track.wav, a four-byte RIFF body; playback itself is faked by
            // ShadowMediaPlayer.
            byte[] body = (path.endsWith(".xml") ? feed : path.endsWith("7.html") ? status : "RIFF").getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, so the whole body is sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        // Delay 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Reset per test because the field is static and an earlier test may have grown it.
        feed = episodes(1);
        statusRequests = 0;
        // Every media source reports 120000 ms, which the screen shows as 2:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Matched by this intent, so the screen's bind with an equal intent gets the cache
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // Created once per test and reused by run() for each start command, so binding and
        // starting reach the same instance.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        // Starts recorded before the screen exists are cleared, so run() only dispatches the
        // screen's own.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Builds a feed of count items titled Episode 1 to count; episodes(2) adds Episode 2 enclosing
     * HOST + 2.mp3.
     */
    private static String episodes(int count) {
        String rss = "<rss><channel>";
        for (int i = 1; i <= count; i++) {
            rss += "<item><title>Episode " + i + "</title><enclosure url=\"" + HOST + i + ".mp3\"/></item>";
        }
        return rss + "</channel></rss>";
    }

    private void launch() {
        // setup() takes the screen through create, start, resume and visible.
        screen = Robolectric.buildActivity(Audio204201.class).setup();
        activity = screen.get();
        // Services started while launching run now, so the list and the player are ready when the
        // test asserts.
        run();
    }

    private void restart() {
        // The old screen is torn down fully before a new one is built; the service controller
        // stays.
        screen.pause().stop().destroy();
        launch();
    }

    /** Runs each service the screen has started, with its intent, until none is left. */
    private void run() {
        // idle() always returns true; it sits in the condition so the main looper drains before
        // each next intent is fetched, letting the previous service's callbacks queue further
        // starts. An intent for any other service is taken and dropped.
        for (Intent intent; idle() && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Short class names are relative to the package, hence the leading dot.
            String service = intent.getComponent().getShortClassName();
            if (service.equals(".AudioService")) {
                // Flags 0 and start id 1 for every intent.
                player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(".SetRingtoneService")) {
                // Each intent gets a fresh IntentService, created and run on this thread.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            } else if (service.equals(".Audio204201_PlaylistManager")) {
                Robolectric.buildIntentService(Audio204201_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    private boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView only attaches rows after layout; the 4000 px tall viewport leaves room
        // for the rows these tests index directly.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private String rows() {
        StringBuilder titles = new StringBuilder();
        // list() is laid out again on each call; titles come out in child order with a trailing
        // bar, e.g. Silence|Remote track|.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.append(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return titles.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(menuItem(id));
        run();
    }

    /** Picks the item of a row's context menu with the group id (the action). */
    private void contextMenu(int row, int group) {
        // A fresh builder stands in for the menu Android would pass to the long-pressed view.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id, not position; every match is selected, so a group
            // with several items would fire each.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        run();
    }

    /** The text of a view of the latest dialog, null while the view is hidden. */
    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returning null rather than the text lets tests assert that a section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        // Consumes the next started activity, so repeated calls read the share intents in order.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listExpandsWithoutASavedListAndATappedRowPlays() {
        launch();
        // No saved list yet, so the three built-in tracks are followed by the one feed episode.
        assertEquals("Silence|Remote track|Live stream|Episode 1|", rows());
        list().getChildAt(1).performClick();
        run();
        assertTrue(player.get().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        // The 120000 ms media duration formats as 2:00.
        assertEquals("2:00", text(R.id.time_total));
    }

    @Test
    public void freshSavedListLoadsAndRefreshExpandsAgain() {
        launch();
        // The feed grows to two episodes, but the restarted screen keeps the single saved episode
        // until a refresh.
        feed = episodes(2);
        restart();
        assertEquals("Silence|Remote track|Live stream|Episode 1|", rows());
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        // The refresh item shows an action view while the reload is pending and drops it once
        // run() finishes.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        run();
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals("Silence|Remote track|Live stream|Episode 1|Episode 2|", rows());
    }

    @Test
    public void controlsAndSeekBarDriveThePlayer() {
        launch();
        click(R.id.play);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // 65000 ms is 65 s, shown as 1:05; fromUser true makes the change a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, player.get().getPosition());
        assertEquals("1:05", text(R.id.time_current));
        // next moves from Silence to the second row, and prev moves back.
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Silence", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // After stop, the time resets and the title is cleared.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsTellTheModeAndItIsKeptAcrossRestarts() {
        launch();
        // From the default mode, the first click of the repeat indicator gives repeat-one; once
        // the menu sets all tracks, the next click turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        restart();
        // Checked both on the kept player and on the new screen's menu.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareCurrentPlayingOrChosenTrackAndPreferences() {
        launch();
        menu(R.id.share);
        // Nothing has been chosen yet, so the share names the first track without a link.
        assertEquals("Listening to Silence", shared());
        list().getChildAt(2).performClick();
        run();
        menu(R.id.share);
        // A tapped stream is shared with its URL appended.
        assertEquals("Listening to Live stream " + HOST + "live", shared());
        // Group 4 shares the long-pressed row, the remote track, instead of the playing one.
        contextMenu(1, 4);
        assertEquals("Listening to Remote track " + HOST + "track.wav", shared());
        menu(R.id.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsStreamStatusOrFileTags() {
        // AsyncTasks run on the calling thread, so status and tag lookups finish before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This body is not the comma-separated format, so the sheet shows no stream status
        // section.
        status = "<html><body>Server is down</body></html>";
        launch();
        contextMenu(2, 6);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        contextMenu(2, 6);
        // The second open reused the first answer: one request in total.
        assertEquals(1, statusRequests);
        // Robolectric prepares a managed dialog only once, so each next sheet needs a new screen.
        status = "<html><body>5,1,9,50,4,128,Band - Song</body></html>";
        restart();
        contextMenu(2, 6);
        assertEquals("Live stream\n\nBand - Song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        // Tags are keyed by the remote track's URL; album is left out to check that it is hidden.
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        restart();
        contextMenu(1, 6);
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Band 1999", dialogText(R.id.artist_text) + " " + dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
    }

    @Test
    public void setARemoteTrackAsAlarmButNoLiveStream() {
        // Allows writing system settings and storage, so setting a sound needs no permission
        // prompt.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Group 3 sets the remote track as the alarm through SetRingtoneService, which run()
        // executes.
        contextMenu(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Group 1 on the live stream only shows a toast, leaving the ringtone unset.
        contextMenu(2, 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
