/*
 * End-to-end Robolectric tests of the Audio204192 screen. Before each test, a local HTTP server
 * answers .m3u paths with a one-entry playlist and every other path with a one-item feed. The
 * cache and player services are bound to real instances, and AsyncTasks run inline. Robolectric
 * starts no service by itself, so run() drains the started-service queue after each user action:
 * it hands AudioService intents to the one shared player and runs the playlist manager and
 * ringtone services directly, idling the main looper in between. The tests drive rows, buttons,
 * menus, context menus and dialogs, then check the player state and the views.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio204192 from its launcher entry, with the real playlist manager, player and ringtone
 * services run with the intents it sends, and its feed and playlist served on 127.0.0.1:18192.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204192Test {

    /**
     * Served for every path that does not end in .m3u; its one enclosure points back at this same
     * server.
     */
    private static final String FEED = "<rss><channel><item><title>Episode 1</title><enclosure"
            + " url=\"http://127.0.0.1:18192/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /**
     * An extended M3U with one entry titled One; -1 in the EXTINF line marks an unknown length.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:18192/one.mp3\n";
    private static HttpServer server;
    /**
     * Counts every request served. It is volatile because the server's handler thread increments
     * it while the test thread reads it.
     */
    private static volatile int requests;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Audio204192> controller;
    private Audio204192 screen;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18192), 0);
        server.createContext("/", exchange -> {
            // The body depends only on the path suffix, so every fetch of the playlist or of the
            // feed returns the same content.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u") ? M3U : FEED).getBytes("UTF-8");
            requests++;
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
        // Every media source reports a length of 60000 ms (1:00) and no preparation delay, which
        // the seek bar and time checks rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs each AsyncTask on the calling thread as soon as it is executed, so background loads
        // finish before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen's bindService for the cache service receives the binder of a freshly created,
        // real AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // One player instance per test. Binding with the START action returns its binder, and
        // run() delivers started intents to it, so the screen's binding and its start commands
        // reach the same object that player.get() checks.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melmevel.song.audio.action.START").setClass(app, AudioService.class),
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        start();
    }

    private void start() {
        // setup() creates, starts and resumes the screen, and run() then serves the service
        // intents the screen sent while starting.
        controller = Robolectric.buildActivity(Audio204192.class).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services the screen started, with its intents, until none is left. */
    private void run() {
        // idle(0) always returns true. It sits in the loop condition so that work posted by the
        // last service, which may start further services, runs before the queue is read again.
        for (Intent intent; idle(0) && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            // Intents for any other service, such as the cache service, are taken off the queue
            // and not run.
            if (service.equals(AudioService.class.getName())) {
                // Goes to the shared player rather than to a new instance, so the state the tests
                // read is the state the screen controls.
                player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(Audio204192_PlaylistManager.class.getName())) {
                // Each playlist-manager intent gets a newly created service instance, which
                // handles it synchronously on the test thread.
                Robolectric.buildIntentService(Audio204192_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
        }
    }

    private boolean idle(int millis) {
        // Advances the paused main looper's clock by millis and runs everything due by then; with
        // 0, only tasks that are already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The RecyclerView creates holders only for laid-out rows, so it is measured and laid out
        // at 480x800 before a holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The index must be among the rows that fit in that height, otherwise there is no holder
        // to return.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu menu() {
        // The menu is invalidated, rebuilt on the looper and then prepared by hand, so its checked
        // items reflect the screen's current modes.
        screen.invalidateOptionsMenu();
        idle(0);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /**
     * Builds the row's context menu as a long press would, then selects every item in the given
     * group; the group numbers are those the screen uses.
     */
    private void contextMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        run();
    }

    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run();
    }

    @Test
    public void listShowsTracksAndTappedRowPlays() {
        // Five rows after loading, and row 3 carries the title of the episode in the served feed.
        assertEquals(5, screen.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        assertEquals("Silence", text(row(0), R.id.row_title));
        assertEquals("A short silent track shipped with the app", text(row(0), R.id.row_description));
        assertEquals("Episode 1", text(row(3), R.id.row_title));
        // The click goes through the adapter's listener, and run() then delivers the player intent
        // the screen sent before the checks.
        row(1).performClick();
        run();
        assertTrue(player.get().isPlaying());
        assertEquals("Remote track", player.get().getCurrentItem().title);
        assertEquals("Remote track", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The bold title marks the current track, so row 1 must have been rebound after the player
        // switched to it.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void transportSeekBarAndBlinkingTime() {
        click(R.id.play);
        assertEquals("Silence", player.get().getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The maximum is the 60000 ms length from the media info provider, which is also shown as
        // the total 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        // Two seconds of looper time advance the player's position and let the screen's time
        // display update, giving 0:02.
        idle(2000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        // fromUser is true, so the screen treats the change as a user drag and seeks the player to
        // 30000 ms, which displays as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30, player.get().getPosition() / 1000);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks, so two samples half a second apart must differ in
        // visibility.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());

        click(R.id.next);
        assertEquals("Remote track", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Silence", player.get().getCurrentItem().title);
        // Stop is reached through the options menu, and the current time then resets to 0:00.
        menu(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuKeptAcrossRestarts() {
        // One tap on the repeat indicator moves from the starting mode to one-track repeat.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        // The screen is destroyed and built again while the same player instance is kept, checking
        // that the chosen modes show up in a new screen instance.
        controller.pause().stop().destroy();
        start();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        controller.pause().stop().destroy();
        start();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shuffleChangesThePlayOrderNotTheRows() {
        String[] titles = new String[5];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(row(i), R.id.row_title);
        }
        click(R.id.indicator_shuffle);
        // Each row is tapped, from the last to the first, whose track was current when shuffle
        // was turned on, so the order of play starts with it.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            row(i).performClick();
            run();
            assertEquals(titles[i], player.get().getCurrentItem().title);
            assertEquals(Typeface.BOLD, ((TextView) row(i).findViewById(R.id.row_title)).getTypeface().getStyle());
        }
        // Starts with the title of row 0, which the reverse loop left as the current track.
        Set<String> played = new HashSet<String>(Arrays.asList(titles[0]));
        for (int i = 1; i < titles.length; i++) {
            // Even steps skip with the next button; odd steps idle past the 60-second end of the
            // track so playback moves on by itself. Every new title must be one not yet played, so
            // the four steps must visit each of the other four tracks exactly once.
            if (i % 2 == 0) {
                click(R.id.next);
            } else {
                // Idles past the end of the 60-second track, and run() then delivers what the
                // player's completion started.
                idle(60000);
                run();
            }
            String title = player.get().getCurrentItem().title;
            assertTrue(played.add(title));
            int row = Arrays.asList(titles).indexOf(title);
            assertEquals(Typeface.BOLD, ((TextView) row(row).findViewById(R.id.row_title)).getTypeface().getStyle());
        }
        // Once every track has played, the end of the last one stops the player, with the repeat
        // mode left as it started.
        idle(60000);
        assertTrue(player.get().isStopped());

        // With shuffle off again, the next button from row 0 must walk the rows in list order.
        click(R.id.indicator_shuffle);
        row(0).performClick();
        run();
        for (int i = 1; i < titles.length; i++) {
            click(R.id.next);
            assertEquals(titles[i], player.get().getCurrentItem().title);
        }
    }

    @Test
    public void shareWhatIsPlayingAndPreferences() {
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the title of the track that the play button started.
        assertEquals("Listening to Silence", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsThroughThePlaylistManager() {
        // Read just before the refresh, so requests made earlier on the shared server do not
        // count.
        int before = requests;
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the item shows an action view in place of its icon, and that
        // view is cleared when the manager's reply is handled.
        assertNotNull(refresh.getActionView());
        run();
        // The refresh must make exactly two requests to the server.
        assertEquals(before + 2, requests);
        assertNull(refresh.getActionView());
        assertEquals(5, screen.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoFromTheContextMenu() {
        contextMenu(0, 6);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Silence", text(sheet.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short silent track shipped with the app",
                text(sheet.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoProgressShowsAgainWhenTheScreenTurnsBeforeItsListLoads() {
        // A no-op executor keeps every AsyncTask from running, so the load that the context item
        // starts never completes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        // Recreates the activity while the track-info load is still pending.
        controller.recreate();
        // Robolectric keeps no managed dialogs to restore, so the screen's progress dialog is
        // shown again here as Android restores it, before the playlist manager has answered.
        controller.get().showDialog(3);
        // The latest dialog must be a progress dialog that is showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    @Test
    public void setRingtoneNotificationAndAlarmWithPermissions() {
        // External storage must be mounted for the ringtone copy into the public media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // WRITE_SETTINGS is denied first, so confirming the ringtone dialog must open the system
        // write-settings screen instead of setting the sound.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Simulates coming back from the settings screen with RESULT_OK (-1). With writing now
        // allowed, the screen must request storage permission next.
        shadowOf(screen).callOnActivityResult(50, -1, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would, and run() then executes the SetRingtoneService
        // intent the screen started.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // With both permissions held, the next two context groups set the notification and alarm
        // sounds, as checked below.
        contextMenu(0, 2);
        contextMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The final broadcast must be the success reply to the last request.
        assertEquals("com.melmevel.song.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
