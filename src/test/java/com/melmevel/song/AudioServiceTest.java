/*
 * Tests the playback service under Robolectric with fake media in place of real audio. setUp
 * registers three loopback URIs as 1000 ms media and builds a three-track playlist from them.
 * start() creates a fresh service and hands it that playlist. send() delivers an action intent
 * with a track index and then runs the main looper, so prepare and completion callbacks fire.
 * sent() turns the broadcasts seen since its last call into compact text and clears them, and
 * idle(ms) advances the looper clock to move the position on or to reach the end of a track.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Three remote URIs; setUp gives each a 1000 ms length so a single idle(1000) plays one track
     * to its end.
     */
    private static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(1000, 0) sets a 1000 ms duration and no preparation delay, so prepare
            // completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The arguments are the URIs, their titles, a description array of three nulls and a type
        // for each track; the built playlist's play order follows the URI order unless it is
        // shuffled.
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(URIS, new String[] {"A", "B", "C"},
                new String[3], new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
    }

    private void start() {
        // A new service for each test; the playlist has to be set before any action is sent.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Actions that don't pick a track pass -1 as the index.
        service.onStartCommand(new Intent(action).putExtra("com.melmevel.song.extra.TRACK_INDEX", index), 0, 1);
        // idle(0) runs the queued main-looper work without moving the clock, which is enough to
        // finish a zero-delay prepare.
        idle(0);
    }

    private void idle(int millis) {
        // Advancing the shadow looper clock is what moves the fake player's position and triggers
        // its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts sent since the last call: each action's last word and its extra. */
    private String sent() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the part of the action after its last dot is kept, so an action ending in
            // .STATE_CHANGED is written as STATE_CHANGED.
            text.append(' ').append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // The four extras are checked in this fixed order, and each one present is appended as
            // =value.
            for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra("com.melmevel.song.extra." + key)) {
                    text.append('=').append(intent.getExtras().get("com.melmevel.song.extra." + key));
                }
            }
        }
        // Clearing here makes each call report only the broadcasts sent after the previous call.
        shadowOf(app).clearBroadcastIntents();
        return text.toString().trim();
    }

    @Test
    public void playStartsTheTrackAndReportsIt() {
        start();
        send(service.getPlayAction(), 1);
        // The track change and the now-playing text come before the state moves through Preparing
        // to Playing.
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED=B STATE_CHANGED=Preparing STATE_CHANGED=Playing", sent());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseHoldsTheTrackAndPlayResumesIt() {
        start();
        send(service.getPlayAction(), 0);
        idle(300);
        sent();
        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED=Paused", sent());
        idle(300);
        // After 300 ms of play and 300 ms of pause the position is still 300, so pausing freezes
        // it.
        assertEquals(300, service.getPosition());
        send(service.getPlayAction(), 0);
        assertEquals("STATE_CHANGED=Playing", sent());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPausedOncePrepared() {
        // Track c gets a 200 ms preparation delay, so the pause arrives while it is still
        // preparing and idle(200) then completes the prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), new ShadowMediaPlayer.MediaInfo(1000, 200));
        start();
        send(service.getPlayAction(), 2);
        send(service.getPauseAction(), -1);
        idle(200);
        assertTrue(service.isPaused());
    }

    @Test
    public void playbackGoesOnFromTrackToTrackAfterAScreenReconnects() {
        start();
        send(service.getPlayAction(), 0);
        // setStartPlaying(false) is called before each transition; the assertions check that
        // playback still goes on afterwards.
        service.setStartPlaying(false);
        // 1000 ms ends track a, so playback moves on to index 1 by itself.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setStartPlaying(false);
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        service.setStartPlaying(false);
        send(service.getPreviousAction(), -1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopReleasesTheTrack() {
        start();
        send(service.getPlayAction(), 0);
        sent();
        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED=Stopped", sent());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        start();
        send(service.getPlayAction(), 0);
        sent();
        send(service.getNextAction(), -1);
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED=B STATE_CHANGED=Preparing STATE_CHANGED=Playing", sent());
        send(service.getNextAction(), -1);
        // Next moves to C and previous comes back to B.
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        start();
        send(service.getPlayAction(), 0);
        sent();
        // seekTo is called directly rather than through an intent; idle(0) then delivers the
        // POSITION_CHANGED broadcast.
        service.seekTo(600);
        idle(0);
        assertEquals("POSITION_CHANGED=600", sent());
        assertEquals(600, service.getPosition());
    }

    @Test
    public void endOfTrackPlaysTheNextInPlayOrderAndStopsAfterTheLast() {
        // After the shuffle the play order may differ from the list order; getTrackUri still
        // returns the list order, which is checked at each step.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        start();
        send(service.getPlayAction(), 0);
        List<AudioItem> played = new ArrayList<AudioItem>();
        for (int i = 0; i < URIS.length; i++) {
            assertTrue(service.isPlaying());
            played.add(service.getCurrentItem());
            assertEquals(URIS[i], playlist.getTrackUri(i));
            // Each 1000 ms finishes one track; after the third one the service is stopped.
            idle(1000);
        }
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Three distinct items were played, so each track played exactly once.
        assertEquals(URIS.length, new HashSet<AudioItem>(played).size());
        // The playlist steps back through the same order of play.
        for (int i = URIS.length - 1; i > 0; i--) {
            assertSame(played.get(i), playlist.getCurrentItem());
            assertTrue(playlist.previous());
        }
        assertSame(played.get(0), playlist.getCurrentItem());
        // At the first track of the play order, previous() returns false.
        assertFalse(playlist.previous());
    }

    @Test
    public void endOfTrackRepeatsOneTrackOrWrapsToTheFirst() {
        start();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        idle(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Track 2 is the last one, so under ALL_TRACKS its end wraps round to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void cachedDownloadPlaysFromItsFile() throws Exception {
        // A real cache service marks track a as downloaded to /cache/a.mp3, and binding to the
        // cache component returns that instance.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setFilePath(URIS[0], "/cache/a.mp3");
        cache.setDownloaded(URIS[0], true);
        // The cached file's 500 ms length differs from the stream's 1000 ms, so getDuration shows
        // which source was opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/a.mp3"), new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new BinderWrapper<AudioCacheService>(cache));
        start();
        // Runs work queued while the service was created, such as the cache connection, before the
        // play request is sent.
        idle(0);
        send(service.getPlayAction(), 0);
        assertEquals(500, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void anItemThatCannotBePlayedGivesError() {
        // A single ASSET track whose file is not in the "audio" folder.
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(new String[] {"missing.mp3"},
                new String[] {"Missing"}, new String[1], new String[] {"ASSET"}).build();
        playlist.folder = "audio";
        start();
        send(service.getPlayAction(), 0);
        // The error broadcast comes after the state has already gone to Stopped.
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED=Missing STATE_CHANGED=Stopped ERROR=Unable to play Missing",
                sent());
    }
}
