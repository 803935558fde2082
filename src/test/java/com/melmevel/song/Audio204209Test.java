/*
 * Drives the Audio204209 screen through whole user flows under Robolectric, with a local HTTP
 * server answering the feed, the stream status page and the media URLs. Before each test, binds to
 * the cache and player services are answered with the binders of instances built here. The screen
 * is then launched, and run() drains every service start it queued, one at a time. AudioService
 * starts go to the one shared player controller, while playlist-manager and ringtone starts each
 * get a freshly built IntentService. Each start is logged as a "ClassName ACTION" entry, and
 * static fetch counters let tests check which network requests were made or skipped.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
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
import org.robolectric.shadows.util.DataSource;

/**
 * Audio204209 from its launcher entry, with the real playlist manager, player and ringtone services
 * run with the intents it sends; its tracks, feed and the stream's /7.html are served on 127.0.0.1:18209.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204209Test {

    /**
     * Root of every served URL; the feed enclosures and the media info registered in launch() are
     * all built from it.
     */
    private static final String BASE = "http://127.0.0.1:18209/";
    /**
     * Two items, so expanding the feed adds two rows after the three fixed ones; the first test
     * expects "Episode 2" at row 4.
     */
    private static final String FEED = "<rss><channel><item><title>Episode 1</title><enclosure url=\"" + BASE
            + "e1.mp3\"/></item><item><title>Episode 2</title><enclosure url=\"" + BASE + "e2.mp3\"/></item></channel></rss>";
    private static HttpServer server;
    /**
     * Read by the server handler on each request, so a test can change it mid-test to alter the
     * next status fetch.
     */
    private static String statusPage;
    /**
     * Static and never reset, so tests compare differences rather than absolute counts; volatile
     * because the server's own thread increments them.
     */
    private static volatile int statusFetches;
    private static volatile int feedFetches;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Log of "SimpleClassName ACTION" entries, in start order, for every service start run()
     * processed during the current test.
     */
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ActivityController<Audio204209> controller;
    private Audio204209 screen;
    /**
     * Baseline taken before the launch, so the launch's own feed fetch counts toward the
     * difference the feed test checks.
     */
    private int fetchesAtLaunch;

    @BeforeClass
    public static void serve() throws Exception {
        // Must stay on the port named in BASE, since the feed and the registered media info point
        // there.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18209), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean status = path.equals("/7.html");
            statusFetches += status ? 1 : 0;
            feedFetches += path.equals("/feed.xml") ? 1 : 0;
            // Any path other than the status page or the feed gets a 64-byte body, enough for a
            // download to succeed.
            byte[] body = status ? statusPage.getBytes("UTF-8") : path.equals("/feed.xml") ? FEED.getBytes("UTF-8") : new byte[64];
            exchange.sendResponseHeaders(200, body.length);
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
    public void launch() {
        // Reset before every test because one test switches the page to offline.
        statusPage = "<body>5,1,9,50,4,128,Band - Song</body>";
        for (String file : new String[] {"track.wav", "live"}) {
            // Gives the two remote sources a 61000 ms duration so the shadow player can prepare
            // them; the playback test reads it back as "1:01".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + file), new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        // AsyncTasks then run on the calling thread, so their results are in place as soon as the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bind to the cache service is answered with the binder of a separately created
        // AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // Kept in a field so start commands in run() reach the same instance the screen binds to,
        // and tests can query its state.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        fetchesAtLaunch = feedFetches;
        start();
    }

    private void start() {
        // setup() takes the activity through create, start and resume before any assertion.
        controller = Robolectric.buildActivity(Audio204209.class).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services the screen started, with its intents, until none is left. */
    private void run() {
        // Calling idle() in the condition flushes posted main-thread work before each poll, so
        // starts queued by that work are seen too. The loop ends when the queue is empty.
        for (Intent intent; idle() && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            String action = String.valueOf(intent.getAction());
            // For example, "com.melmevel.song.AudioService" with action "x.y.PLAY" is logged as
            // "AudioService PLAY"; a null action is logged as "null".
            started.add(service.substring(service.lastIndexOf('.') + 1) + " " + action.substring(action.lastIndexOf('.') + 1));
            if (service.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 are passed for every intent.
                player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(Audio204209_PlaylistManager.class.getName())) {
                // handleIntent() runs onHandleIntent synchronously on this thread, so the
                // manager's work is done before the next poll.
                Robolectric.buildIntentService(Audio204209_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
        }
    }

    private boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns true only so the call can sit inside the loop condition.
        return true;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list has no real window here, so it is measured and laid out at 480x800 before
        // holders are looked up. A position outside the laid-out area has no holder and makes the
        // call fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The text of the view with the id in the screen or in the latest dialog; null when hidden. */
    private String text(boolean inDialog, int id) {
        View view = inDialog ? ShadowDialog.getLatestDialog().findViewById(id) : screen.findViewById(id);
        // A hidden view gives null, which lets tests assert a section is absent; a visible view
        // must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Drains the service starts the click caused, so assertions see their effect.
        run();
    }

    private Menu menu() {
        // The menu is invalidated and the looper idled so it is rebuilt; onPrepareOptionsMenu is
        // then called so checked states match the current modes.
        screen.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** Picks the row's context menu item with the title. */
    private void contextMenu(int index, String title) {
        // The row's context menu is filled through the activity's handler. Every item whose title
        // matches is selected; a title with no match selects nothing.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        run();
    }

    /** The actions the screen sent its playlist manager, in order. */
    private String managerActions() {
        // Keeps only the action part of each playlist-manager entry, for example "LOAD EXPAND".
        return started.stream().filter(name -> name.startsWith("Audio204209_PlaylistManager"))
                .map(name -> name.substring(name.indexOf(' ') + 1)).collect(Collectors.joining(" "));
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call reads the share started
        // since the previous one.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void feedIsExpandedSavedAndLoadedBackAndRefreshExpandsItAgain() {
        assertEquals("Music", screen.getTitle().toString());
        // Launching first loads the saved playlist, then expands the feed into it.
        assertEquals("LOAD EXPAND", managerActions());
        // Three fixed rows plus the two feed episodes.
        assertEquals(5, screen.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio204209_playlist.json").exists());
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while its work is pending, and loses it once run()
        // has processed the queued expand.
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        // One fetch at launch plus one for the refresh.
        assertEquals(2, feedFetches - fetchesAtLaunch);
        controller.pause().stop();
        run();
        // Stopping the screen sends the playlist manager a SAVE.
        assertEquals("LOAD EXPAND EXPAND SAVE", managerActions());
        controller.destroy();
        start();
        // The new launch loads and saves without expanding; the unchanged fetch count below shows
        // the rows came from the saved playlist and not the network.
        assertEquals("LOAD EXPAND EXPAND SAVE LOAD SAVE", managerActions());
        assertEquals(5, screen.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        assertEquals(2, feedFetches - fetchesAtLaunch);
        menu(R.id.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedRowPlaysAndTheControlsAndSeekBarDriveThePlayer() {
        // The live row is played first, so the later taps on next and prev move between two tracks
        // already known to the player.
        row(2).performClick();
        run();
        row(1).performClick();
        run();
        assertTrue(player.get().isPlaying());
        assertEquals("Remote track", text(false, R.id.track_title));
        assertEquals("1:01", text(false, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // With fromUser true, progress 30000 seeks the player to 30000 ms, which shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, player.get().getPosition());
        assertEquals("0:30", text(false, R.id.time_current));

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        // Next from row 1 goes to row 2, and prev below returns to row 1.
        click(R.id.next);
        assertEquals("Live stream", text(false, R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", player.get().getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(player.get().isStopped());
        // After a stop, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void screenOpenedAgainKeepsThePlayingTrackAndNextGoesOn() {
        row(1).performClick();
        run();
        controller.pause().stop().destroy();
        run();
        start();
        // The service keeps playing while the screen is gone, and the new screen picks up its
        // current index and bolds that row.
        assertTrue(player.get().isPlaying());
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        click(R.id.next);
        assertEquals("Live stream", player.get().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuKeptAcrossRestarts() {
        // One click on the repeat indicator from the default mode gives ONE_TRACK; the menu then
        // sets ALL_TRACKS and shuffle.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        controller.pause().stop().destroy();
        start();
        // Both modes survive the restart, in the menu's checked items and in the player.
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
    }

    @Test
    public void shareNamesTheStreamsAddressFromTheMenuAndARowFromItsContextMenu() {
        menu(R.id.share);
        // With nothing played yet, the share text names the first track without any address.
        assertEquals("Listening to Silence", shared());
        row(2).performClick();
        run();
        menu(R.id.share);
        // Once the live stream is playing, the share text holds its title and URL.
        assertEquals("Listening to Live stream " + BASE + "live", shared());
        contextMenu(1, "Share");
        // A row's context-menu share uses that row, not the one playing.
        assertEquals("Listening to Remote track " + BASE + "track.wav", shared());
    }

    @Test
    public void liveTrackInfoComesFromTheStreamsServerAndAFailedFetchIsNotRepeated() {
        contextMenu(2, "Track info");
        // The song field of the status page is added under the title. The counts shown below are
        // the ones the status page gives: 5 listeners, 4 unique, 9 peak, 50 maximum and 128 kbps.
        assertEquals("Live stream\n\nBand - Song", text(true, R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
                text(true, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(Audio204209.DIALOG_TRACK_INFO);
        // An offline page leaves only the title and hides the server section.
        statusPage = "<body>offline</body>";
        contextMenu(2, "Track info");
        assertEquals("Live stream", text(true, R.id.title_text));
        assertNull(text(true, R.id.shoutcast_text));
        int fetches = statusFetches;
        contextMenu(2, "Track info");
        // A third request makes no fetch, so the failed result is remembered.
        assertEquals(fetches, statusFetches);
    }

    @Test
    public void assetAndRemoteFileTrackInfoShowTheirTags() {
        contextMenu(0, "Track info");
        assertEquals("Silence", text(true, R.id.title_text));
        // The asset row shows a description but no artist.
        assertEquals("A short silent track shipped with the app", text(true, R.id.description_text));
        assertNull(text(true, R.id.artist_text));
        screen.removeDialog(Audio204209.DIALOG_TRACK_INFO);
        // The shadow retriever's metadata is keyed by the remote track's URL.
        ShadowMediaMetadataRetriever.addMetadata(BASE + "track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(BASE + "track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(1, "Track info");
        assertEquals("Remote track", text(true, R.id.title_text));
        assertEquals("Band", text(true, R.id.artist_text));
        assertEquals("1999", text(true, R.id.year_text));
    }

    @Test
    public void soundsAfterTheStorageRationaleButNeverALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The storage permission is requested with request code 2; the same code is passed back in
        // the result below.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The permission is already granted, so the asset row sets the alarm sound with no dialog.
        contextMenu(0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        int services = started.size();
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // For the live row, only a toast is shown and no service is started.
        assertEquals(services, started.size());
    }
}
