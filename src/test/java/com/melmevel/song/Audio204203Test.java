/*
 * Exercises the Audio204203 screen under Robolectric against a local HttpServer on port 18203,
 * which serves a one-entry m3u, a stream status page whose HTTP code tests can change, and
 * placeholder audio. setUp builds one real AudioService and binds it for the screen's start
 * intent, runs AsyncTasks inline and fixes the media duration at 10 s. After each action,
 * runServices() alternates between draining the main looper and feeding each started-service
 * intent to the real service of that class, so playlist loads, playback and ringtone writes happen
 * before the assertions. Request counters let tests check when the playlist and the status page
 * are actually fetched.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio204203 from its launcher entry, with the real services run with the intents it sends,
 * against its tracks served on 127.0.0.1:18203; its list is expandable (an m3u on that server).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204203Test {

    /**
     * Prefix of every served track URL; share texts and metadata keys are built from it.
     */
    private static final String HOST = "http://127.0.0.1:18203/";
    /**
     * Atomic because the server thread increments it while the test thread reads it; reset per
     * test.
     */
    private static final AtomicInteger m3uRequests = new AtomicInteger();
    private static final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * HTTP code for the status page only; every other path answers 200.
     */
    private static volatile int statusCode;
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private ActivityController<Audio204203> controller;
    private Audio204203 screen;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18203), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // .m3u is matched by suffix, while the status page needs the exact path /7.html.
            boolean m3u = path.endsWith(".m3u");
            boolean status = path.equals("/7.html");
            (m3u ? m3uRequests : status ? statusRequests : new AtomicInteger()).incrementAndGet();
            // The m3u yields one entry titled One that points at one.mp3; the status body is a
            // comma list that the info sheet turns into listener and bitrate lines.
            String body = m3u ? "#EXTINF:-1,One\n" + HOST + "one.mp3\n" : status ? "<body>5,1,8,50,4,96,Band - Song</body>" : "RIFF";
            // Each body is plain ASCII, so its char count equals the byte count the header needs;
            // a non-200 status still sends the body.
            exchange.sendResponseHeaders(status ? statusCode : 200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        m3uRequests.set(0);
        statusRequests.set(0);
        // Back to 200 for each test, since the failing-status test sets 404 in a static field.
        statusCode = 200;
        // Every source reports 10000 ms, shown as 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // AsyncTasks run inline on the calling thread, so status fetches and tag reads finish
        // during runServices().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent bind = new Intent(app, AudioService.class);
        // The single instance that both the bind below and runServices() use, so started and bound
        // calls share its state, and it outlives restarts.
        audio = Robolectric.buildService(AudioService.class, bind).create().get();
        // Only a bind with an intent equal to this one, action and class alike, resolves to the
        // audio binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melmevel.song.audio.action.START").setClass(app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(bind));
        // The cache service is matched by component alone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio204203.class).setup();
        screen = controller.get();
        // Services started during launch run before the test looks at the screen.
        runServices();
    }

    /** Runs the services the screen started, with the intents it sent, until none is left. */
    private void runServices() {
        // Idling first lets queued main-thread work post its start intents before the loop reads
        // them.
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // Called on the instance directly, with flags 0 and start id 1; intents for
                // services not listed are taken and ignored.
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(Audio204203_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio204203_PlaylistManager.class, intent).create().handleIntent();
            } else if (type.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            // Drains work the service posted, which may start further services that the next pass
            // picks up.
            idle(0);
        }
    }

    private static void idle(int millis) {
        // Advances the paused looper's clock by millis and runs what has become due; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        // The index counts attached children, not adapter positions.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        view(id).performClick();
        runServices();
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Runs the item through the toolbar menu, as a tap would, rather than calling the handler
        // directly.
        menu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Picks an item of a row's context menu: 0 info, 1 ringtone, 2 notification, 3 alarm, 4 share. */
    private void contextMenu(int position, int item) {
        // The long press opens a list dialog, and the item index picks the action.
        row(position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        runServices();
    }

    private String shared() {
        // Consumes the next started activity, so repeated calls read the share intents in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens a row's track info and returns the sheet. */
    private View trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(Audio204203.TRACK_INFO_DIALOG);
        contextMenu(position, 0);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void listExpandsWhenNotSavedLoadsWhenFreshAndRefreshExpandsAgain() {
        launch();
        assertEquals("Silence", text(row(0), R.id.row_title));
        assertEquals("A track played from the server", text(row(1), R.id.row_description));
        // The list is not saved yet, so the m3u is fetched once and its entry follows the three
        // built-in rows at index 3.
        assertEquals("One", ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(3).title);
        assertEquals(1, m3uRequests.get());

        controller.pause().stop().destroy();
        // The saved list is fresh, so the relaunch loads it without a second m3u request.
        launch();
        assertEquals("Live stream", text(row(2), R.id.row_title));
        assertEquals("A live radio stream", text(row(2), R.id.row_description));
        assertEquals(1, m3uRequests.get());

        // Before runServices() the reload has not run, so the refresh item still shows its action
        // view.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        runServices();
        // Only the refresh fetches the m3u again.
        assertEquals(2, m3uRequests.get());
        assertNull(menu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tappedRowPlaysAndTheControlsAndSeekBarDriveThePlayer() {
        launch();
        row(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // 10000 ms formats as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        // A user change to 3000 ms seeks the player and shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertEquals(3000, audio.getPosition());
        assertEquals("0:03", text(R.id.time_current));
        // One more second of looper time lets the screen's progress updates move the bar past
        // 3000, with the label kept in step.
        idle(1000);
        assertTrue(seekBar.getProgress() > 3000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // From the remote track, next reaches the live stream; two prev steps return to Silence.
        click(R.id.next);
        assertEquals("Live stream", audio.getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Silence", audio.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossRestarts() {
        launch();
        // Shuffle comes from the menu and repeat-one from the button; the menu then switches
        // repeat to all tracks.
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        // The relaunched screen's menu reflects the modes that the kept service still holds.
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked() && menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // Each indicator click moves on from the restored mode: shuffle goes off, and repeat goes
        // from all tracks to off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedThePlayingOrTheChosenTrackAndPreferencesOpen() {
        launch();
        menu(R.id.share);
        // Nothing is playing yet, so the share names the first track without a link.
        assertEquals("Listening to Silence", shared());
        row(1).performClick();
        runServices();
        menu(R.id.share);
        // A playing remote track is shared with its URL.
        assertEquals("Listening to Remote track " + HOST + "track.wav", shared());
        // Item 4 shares the long-pressed row, not the playing one.
        contextMenu(2, 4);
        assertEquals("Listening to Live stream " + HOST + "live", shared());
        menu(R.id.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveTrackInfoShowsTheStreamStatusAndAFailedServerIsNotAskedAgain() {
        launch();
        View sheet = trackInfo(2);
        // The trailing status field is appended to the title after a blank line; the numbers fill
        // the listener lines: 5 (4 unique), peak 8, maximum 50, 96 kbps.
        assertEquals("Live stream\n\nBand - Song", text(sheet, R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMaximum listeners: 50\nBitrate: 96 kbps",
                text(sheet, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(sheet, R.id.description_text));

        // From now on the status page answers 404, so the sheet drops the song and hides the
        // status section.
        statusCode = 404;
        sheet = trackInfo(2);
        assertEquals("Live stream", text(sheet, R.id.title_text));
        assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
        // The third open makes no new request: only the two earlier opens reached the server.
        trackInfo(2);
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void fileAndAssetTrackInfoShowsTheirTags() {
        // Tags for the remote track; album is left unset, so that section is hidden.
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Each asset descriptor gets the same data source name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Keyed by the same name the transform gives, so the album applies to the asset-backed
        // first row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        launch();
        View sheet = trackInfo(1);
        // The title tag replaces the row's title on the sheet.
        assertEquals("Tune Band", text(sheet, R.id.title_text) + " " + text(sheet, R.id.artist_text));
        assertEquals(View.GONE, sheet.findViewById(R.id.album_text).getVisibility());

        sheet = trackInfo(0);
        assertEquals("Quiet", text(sheet, R.id.album_text));
        // The row's description stays on the sheet next to the tags.
        assertEquals("A short silent track shipped with the app", text(sheet, R.id.description_text));
    }

    private void writeSettings(int mode) {
        // Sets whether the app may write system settings, which the screen checks before it sets a
        // sound.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void tracksAreSetAsRingtoneNotificationSoundOrAlarmAfterThePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Errored first, so choosing ringtone asks the user to grant settings access.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(1, 1);
        // The positive button sends the user to the system settings screen for this package.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("package:com.melmevel.song", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access granted leads the screen to ask for storage with
        // request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The granted result starts SetRingtoneService, which runs here.
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, later choices set sounds at once: item 2 sets the
        // notification sound.
        contextMenu(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A live stream is refused with a toast, and the alarm stays unset.
        contextMenu(2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
