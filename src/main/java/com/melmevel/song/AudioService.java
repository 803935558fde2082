/*
 * Plays the Playlist that a bound screen sets. Start intents carry the play, pause, stop, previous
 * and next actions. Every change of state, track or position goes out as a broadcast in the
 * default category. The state is kept in state and copied into the playlist's playbackState. A
 * track is opened from the cache service's downloaded file when there is one, otherwise from the
 * assets or its uri, and is then prepared asynchronously. From there onPrepared, onCompletion and
 * onError carry control on, and startPlaying decides whether a prepared track starts or waits
 * paused.
 */
package com.melmevel.song;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of the shared playlist with MediaPlayer. Screens bind it to read its state and
 * start it with the action intents below; it reports every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.melmevel.song.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melmevel.song.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melmevel.song.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.melmevel.song.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.melmevel.song.audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.melmevel.song.extra.PLAYER_TYPE";

    /** Where the next prepared track starts, in ms. */
    public int startPosition;
    /**
     * Set by play requests, completion and setStartPlaying, cleared by a pause during preparation,
     * and read in onPrepared.
     */
    private boolean startPlaying;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Sent with every state broadcast; an intent without the extra keeps the previous value.
     */
    private int playerType;
    /**
     * Null until the binding connects and after it drops; playTrack then streams remote tracks
     * instead of using a downloaded copy.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a BinderWrapper carries the service reference; any other binder leaves
            // cacheService null.
            if (binder instanceof BinderWrapper) {
                cacheService = (AudioCacheService) ((BinderWrapper) binder).reference.get();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        // Downloaded copies of remote tracks are found through the cache service.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderWrapper<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Play without an index, or with the index of the prepared item, resumes that track.
            int index = intent.getIntExtra("com.melmevel.song.extra.TRACK_INDEX", -1);
            // With no index given, the current track plays. When the playlist has no current index
            // yet (below 0), Math.max turns it into 0, the first track.
            if (index == -1) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            startPlaying = true;
            // This compares object identity: only the very item already prepared resumes in place.
            // Any other item is opened afresh by playTrack.
            if (isPrepared() && playlist.getItem(index) == currentItem) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action) && isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Preparing) {
            // The track stays paused once it is prepared.
            startPlaying = false;
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // With |=, a pending play request is kept and one is added if playback is running, so
            // skipping while paused stays paused.
            startPlaying |= isPlaying();
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            startPlaying |= isPlaying();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    // Opens the item at index from the cache, the assets, a file or the network and prepares it.
    private void playTrack(int index) {
        // The previous player is released first, so at most one MediaPlayer exists.
        release();
        currentItem = playlist.getItem(index);
        // If there is no item at the index, playback stops and the playlist's current index is
        // left unchanged.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        send(new Intent("com.melmevel.song.broadcast.TRACK_CHANGED"));
        send(new Intent("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.melmevel.song.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String uri = currentItem.uri;
        // A downloaded copy takes precedence over both the assets and the network.
        String cached = cacheService != null && cacheService.isCached(uri) ? cacheService.getFilePath(uri) : null;
        // Assets and cached files are local, so only a non-asset track with no cached copy counts
        // as streaming.
        streaming = cached == null && !currentItem.isAsset();
        try {
            if (cached != null) {
                player.setDataSource(cached);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(uri);
            }
            // Preparing is set before prepareAsync, so a pause that arrives meanwhile takes the
            // Preparing branch in onStartCommand.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // A failure to open the source goes the same way as a player error: the player stops
            // and an error is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The start position is used once and then reset: 30000 seeks to 30 s, and the next track
        // starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (startPlaying) {
            mp.start();
        }
        // Paused counts as prepared, so a later Play resumes with player.start() without preparing
        // the track again.
        setState(startPlaying ? PlaybackState.Playing : PlaybackState.Paused);
    }

    // At the end of a track one track repeats, or the playlist moves on in its order (shuffled
    // or not), from the last track to the first when repeating all; else playback stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the next track always starts, even if this one was started paused.
        startPlaying = true;
        // ONE_TRACK short-circuits advance, so the index stays put and playTrack replays the same
        // track.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        send(new Intent("com.melmevel.song.broadcast.ERROR").putExtra("com.melmevel.song.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, currentItem.title)));
        // Returning true keeps MediaPlayer from also calling onCompletion after the error.
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so that other holders of the playlist see it
            // too.
            playlist.playbackState = newState;
        }
        // A broadcast goes out on every call, even when the state is unchanged.
        send(new Intent("com.melmevel.song.broadcast.STATE_CHANGED")
                .putExtra("com.melmevel.song.extra.STATE", newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track starts playing as soon as it is prepared. */
    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in the prepared track in ms, or -1. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, or -1. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored unless a track is prepared, and POSITION_CHANGED is sent only when one
        // happens.
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent("com.melmevel.song.broadcast.POSITION_CHANGED")
                    .putExtra("com.melmevel.song.extra.SEEK_POSITION", position));
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        // Preparing and Stopped both count as not prepared, so getPosition, getDuration and seekTo
        // do nothing then.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes from the network rather than the cache, the assets or a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL here and OFF in getRepeatMode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped, not kept for a later playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
