package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

    private static final String HOST = "http://127.0.0.1:18201/";
    private static HttpServer server;
    private static volatile String feed;
    private static volatile String status;
    private static final AtomicInteger statusRequests = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Audio204201> screen;
    private Audio204201 activity;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18201), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("7.html")) {
                statusRequests.incrementAndGet();
            }
            byte[] body = (path.endsWith(".xml") ? feed : path.endsWith("7.html") ? status : "RIFF").getBytes("UTF-8");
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
    public void setUp() {
        feed = episodes("Episode 1");
        statusRequests.set(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        shadowOf(app).clearStartedServices();
    }

    private static String episodes(String... titles) {
        StringBuilder rss = new StringBuilder("<rss><channel>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><enclosure url=\"").append(HOST)
                    .append(title.replace(' ', '_')).append(".mp3\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private void launch() {
        screen = Robolectric.buildActivity(Audio204201.class).setup();
        activity = screen.get();
        runServices();
    }

    /** Runs each service the app has started, with its intent, until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(
                            intent.getComponent().getClassName()), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return titles.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** The item of a row's context menu with the given title. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id).getVisibility() == View.VISIBLE
                ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void restart() {
        screen.pause().stop().destroy();
        launch();
    }

    @Test
    public void listExpandsOnFirstStartAndATappedRowPlays() {
        launch();
        assertEquals("Silence|Remote track|Live stream|Episode 1|", rows());
        list().getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, player.get().getPlaybackState());
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
    }

    @Test
    public void controlsAndSeekBarDriveThePlayer() {
        launch();
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertEquals("Silence", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, player.get().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Remote track", text(R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, player.get().getPosition());
        assertEquals("1:05", text(R.id.time_current));
        activity.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Silence", text(R.id.track_title));
        activity.onOptionsItemSelected(menuItem(R.id.stop));
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
        launch();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        restart();
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        activity.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        restart();
        assertTrue(menuItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheCurrentOrPlayingOrChosenTrack() {
        launch();
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Silence", shared());
        list().getChildAt(2).performClick();
        runServices();
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Live stream " + HOST + "live", shared());
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Remote track " + HOST + "track.wav", shared());
    }

    @Test
    public void freshSavedListLoadsAndRefreshExpandsAgain() {
        launch();
        feed = episodes("Episode 1", "Episode 2");
        restart();
        assertEquals("Silence|Remote track|Live stream|Episode 1|", rows());
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        assertNotNull(menuItem(R.id.refresh).getActionView());
        runServices();
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals("Silence|Remote track|Live stream|Episode 1|Episode 2|", rows());
    }

    @Test
    public void trackInfoShowsStreamStatusOrFileTags() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        status = "<html><body>Server is down</body></html>";
        launch();
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        idle();
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        idle();
        assertEquals(1, statusRequests.get());
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows each next one.
        status = "<html><body>5,1,9,50,4,128,Band - Song</body></html>";
        restart();
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        idle();
        assertEquals("Live stream\n\nBand - Song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(HOST + "track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        restart();
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
        idle();
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAfterBothPermissionsThenAlarmAndNotLiveStreams() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_alarm_sound));
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void preferencesOpenFromTheMenu() {
        launch();
        activity.onOptionsItemSelected(menuItem(R.id.options_menu_preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
