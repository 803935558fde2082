/*
 * Shows one playlist of audio tracks and drives a separately running playback service from it. A
 * control bar mirrors that service's state, with a seek bar and play or pause, previous, next,
 * shuffle and repeat buttons. onStart binds the playback service and an audio cache service and
 * registers four broadcast receivers; onStop saves an expandable playlist, cancels the cache sync,
 * unbinds both services and unregisters the receivers. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service, whose broadcasts hand the
 * new playlist to the adapter and, when it matches, to the playback service. A row's context menu
 * leads to track info dialogs filled by background loaders, to setting the track as a ringtone,
 * notification or alarm sound after permission steps, to sharing, and to cache downloads, playback
 * and deletion; shuffle and repeat modes are stored in shared preferences and read back from
 * there.
 */
package com.melmevel.song;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio204192 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog (id 2) should be on screen. It is set just before
     * showDialog(2) and cleared by the dialog's OK button or by cancelling it. It is saved across
     * recreation, and in onCreate it makes the playlist load use a freshness of zero.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog, written by showTrackInfo or by the local-file listener and
     * read by onPrepareDialog for dialog 2. A null or empty value hides that field's heading,
     * divider line and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the view
     * only while the dialog shows, and onCreate restores it with 0 as the default. Every new info
     * resets it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The row whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog, which starts the loader; null there removes dialog 3. It is parcelled into
     * the saved state, so a recreated activity still knows which item was being fetched.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, cleared when its result arrives or when it fails to start.
     * Cancelling the progress dialog calls cancel(true) on it, and so does onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address of the last live stream whose info request failed. hasNewHtml compares against it,
     * so that address is not requested again and the dialog shows the bare title instead. It is
     * saved under its own key, and volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored. The service receiver compares it with the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet looked up; onCreate resolves it once through ResourceHelper. Both share
     * actions pass it to ResourceHelper.getLabel for the fallback listening_to line.
     */
    int unknownLabelRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sAllowAutoPlay = true;
    private Playlist playlist;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceHandle cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a sound setting, held
     * across the write-settings screen and the storage permission request. -1 in either field
     * means nothing is pending. Each outcome that ends the request, whether granted, refused or
     * cancelled, resets both to -1.
     */
    private int pendingPermissionRequest = -1, pendingPermissionPosition = -1;
    /**
     * playlistExpandable chooses between loading through the playlist manager and building from
     * resources. needRefreshAction keeps the refresh menu item. pendingRefresh asks for track 0 to
     * play once the service and list are ready. startProgressWhenReady remembers a spinner
     * requested before the menu existed. retainingConfig is set while state is retained across a
     * configuration change and cleared in onPause.
     */
    private boolean playlistExpandable, needRefreshAction, pendingRefresh, startProgressWhenReady, retainingConfig;
    /**
     * Refresh item captured in onCreateOptionsMenu, or null when the menu lacks it.
     * showRefreshAction and hideRefreshAction swap a progress spinner in and out as its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Starts as white with its alpha byte lowered: 0xffffffff AND 0xdfffffff leaves 0xdfffffff, an
     * alpha of 223 out of 255. applyThemeColors replaces it with a colour from the theme or from
     * the toolbar swatch.
     */
    private int highlightColor = Color.WHITE & 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat states. It equals the highlight until applyThemeColors
     * derives an inactive variant from the theme.
     */
    private int dimColor = highlightColor;
    /**
     * The bound flags turn true in the connection callbacks; the requested flags turn true when
     * bindService is called. onStop unbinds when either flag is set and then clears both. The
     * first four enabled flags gate the context menu entries and their handlers, and
     * shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean serviceBound = false, serviceBindRequested = false, cacheBound, cacheBindRequested,
            ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * One checker shared by all instances, consulted in isParentReachable.
     */
    private static AndromoActivity.ActivityChecker sParentChecker = new AndromoActivity.ActivityChecker();
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Phase of the blink: true means the next tick shows the elapsed time, false means it hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so its posts run there. The info callbacks use
     * it to do their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused. onServiceConnected and the Paused
     * broadcast start it. Preparing, Stopped and Playing stop it and force the time visible again,
     * so the time is not left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // setCurrentTime looks the time view up lazily, so ticks that come before that lookup
            // do nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping the phase after each tick makes successive ticks alternate between
                // visible and invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    private int lastRotation = -1;
    /**
     * Playback service connection. It stores the service, refreshes the seek bar, and reconciles
     * the service's playlist with this screen's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a BinderWrapper whose reference holds the service object, so the
            // activity calls the service's methods directly.
            audioService = (AudioService) ((BinderWrapper) service).reference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen binds resumes the time blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist, from
                // the start and without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);
                } else {
                    // If the service already holds an equivalent playlist, this screen adopts the
                    // service's instance, so its current index and playback state match what is
                    // playing, and the adapter is rebound to it. A different, non-empty service
                    // playlist is left alone.
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service starts the first track now, and the
                // flag is cleared so this runs once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons reflect the stored modes, not the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect it names the pending cache file and starts a sync; on
     * disconnect it drops the loader handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((BinderWrapper) service).reference.get();
            cacheBound = true;
            audioCacheService.setPendingFile("Audio204192_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Starts the cache sync anew, on connect, on a new list while bound and on the cache service's
     * LOADED, cancelling one still running.
     */
    private void startCacheSync() {
        // An AsyncTask can execute only once, so each sync needs a new instance.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this field, so the field must be
        // set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Once a second it copies the service position to the seek bar and the elapsed time. It
     * reposts itself only while the service is playing, so the chain ends on the first tick after
     * playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes are ignored, such as the -1 of a lookup that found no row.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Groups are 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info, 11 download and play, 12 download, 13 cancel, 14 play, 15 stream, 16 pause, 17 stop,
     * 18 reset progress and 19 delete. An invalid index gets no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A null item still offers the sound and share entries, under a generic header, but no
            // info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without a phone radio gets no ringtone entry.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries apply to remote items that are not live streams and follow the
            // item's cache state. Pause and stop apply to the row the service is on.
            if (item != null && item.isDownloadable() && !item.source.isLive() && audioCacheService != null) {
                // The status is consulted only when the file is not cached.
                CacheItem.Status status = audioCacheService.getStatus(item.uri);
                if (audioCacheService.isCached(item.uri)) {
                    // current means the service holds an equivalent playlist and this row is its
                    // current one, so pause and stop act on what is actually playing.
                    boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add(14, index, 0, R.string.audio_context_menu_play);
                    }
                    if (current && !audioService.isStopped()) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(15, index, 0, R.string.audio_context_menu_stream);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * showWriteSettingsRationale. If writing is now allowed, the stored sound request continues to
     * the storage permission step; otherwise it is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents and do nothing
     * until the service is bound. Previous and next move the service when it holds this playlist,
     * and otherwise move only the local cursor. Shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            AudioService service;
            Intent serviceIntent;
            int id = v.getId();
            if (id == R.id.play) {
                service = audioService;
                if (service != null) {
                    // The service takes this playlist from the start and is told which track to
                    // play: the playlist's current index, or 0 when there is no playlist. Player
                    // type 0 is sent, as in onStart.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    // The intent carries the service's own play action and targets the service's
                    // class.
                    serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    serviceIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                service = audioService;
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index placed by onCreateTrackContextMenu, and -1 goes to the
     * superclass. Known groups report handled even when their checks fail and nothing happens.
     * Unknown groups return the superclass's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    // Sound settings need both the write-settings grant and storage permission.
                    // With the grant, the flow moves to ensureStoragePermission. Without it, a
                    // rationale leads to the system screen, and onActivityResult resumes the
                    // request from there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                            break;
                        }
                        showWriteSettingsRationale(1, position);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                            break;
                        }
                        showWriteSettingsRationale(2, position);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                            break;
                        }
                        showWriteSettingsRationale(3, position);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                // An empty text falls back to a generic "listening to" line built
                                // from the app's name.
                                String message = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, ResourceHelper.getLabel(this, unknownLabelRes))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Info is not fetched here. The item is stored and the progress dialog shown,
                    // and onPrepareDialog for dialog 3 starts the loader.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download, then play. A bound cache service is called directly. Otherwise an
                    // intent starts the cache service with the address and AUTOPLAY true, matching
                    // the true passed as the call's third argument. Live streams and items that
                    // are not downloadable are skipped.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download only: the same two paths as above, with AUTOPLAY false.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play and stream both go through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently on, within an
                    // equivalent playlist. The start position is reset and autoplay is turned off
                    // before the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resetting progress needs the playback service. The row being played also
                    // seeks to 0. The cached progress is zeroed when the cache service is bound,
                    // and the list redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes through the bound cache service, or through a DELETE intent that
                    // starts the cache service.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.melmevel.song.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and restores saved state.
     * It then obtains the playlist either from the manager or from resource arrays, and finally
     * sets the volume stream and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio204192_activity_title);
        // The control bar is a ViewStub. With the inflated id set to NO_ID, the inflated layout
        // keeps its own id rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view gets a fixed size and a vertical linear layout; refreshPlaylistAdapter
        // attaches the adapter later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (unknownLabelRes == -1) {
            unknownLabelRes = ResourceHelper.getUnknownLabelRes(this);
        }
        boolean showInfoUi;
        // Restores the track info, the title text and the playlist flags. showInfoUi is true when
        // the info dialog was showing or an info fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showInfoUi = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfoUi = false;
        }
        pendingRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager service, which answers with a broadcast. A fixed playlist is built here from the
        // resource arrays and shown at once.
        if (!Audio204192_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio204192_track_types, R.array.Audio204192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist may be up to one day old unless track info is being shown
                long freshness = (!showingTrackInfo && !showInfoUi) ? 86400000L : 0L;
                Intent intent = new Intent("com.melmevel.song.Audio204192.PlaylistManager.action.LOAD", null, this,
                        Audio204192_PlaylistManager.class);
                // Name of the saved playlist file; savePlaylist and openPlaylistManager send the
                // same name.
                intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204192_playlist.json");
                intent.putExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
                startService(intent);
            } else {
                // Built from four resource arrays, in the stored shuffle and repeat modes, under
                // the same storage key that openPlaylistManager uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio204192/playlist_679890_584538_204192";
                expander = expander.withTrackResources(this, R.array.Audio204192_track_files, R.array.Audio204192_track_titles,
                        R.array.Audio204192_track_descriptions, R.array.Audio204192_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still loading, its result will arrive through
            // PlaylistManagerReceiver. A first launch computes the flags now, a recreated activity
            // keeps the saved ones, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio204192_track_types, R.array.Audio204192_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio204192_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        SessionTracker.startSession();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the highlight from the toolbar theme; onToolbarSwatchReady may later pass an
        // accent colour instead.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. onPrepareDialog fills dialog 2
     * and starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                // Cancelling the progress dialog stops the loader, forgets the item and removes
                // the dialog. With no task running, cancelling does nothing.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a pending info loader and drops the service reference; the services are unbound
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // Sharing prefers the service's current track. It then falls back to the
                // playlist's current item, and finally to a line naming the app.
                if (audioService != null && audioService.isPrepared()) {
                    // The text must be non-empty and differ from no_track; for example, "Song"
                    // becomes listening_to with "Song". A space and the item's address follow if
                    // its label includes the address, even when the text itself was rejected.
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.includesUriInLabel()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceHelper.getLabel(this, unknownLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle choices report unhandled, so the superclass also sees them. Repeat choices
            // count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass gets any item not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, the playback state and the current track before the screen may go
     * away.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each field from the trackInfo strings. For dialog 3 it starts the
     * right loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        ScrollView scrollView;
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackTitleView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, Shoutcast and description follow one rule. An empty or null
                // value hides the heading, line and text with GONE; otherwise all three show and
                // the text is set.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, so it runs after the dialog lays
                        // out its new text. This happens only when there is a description.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Live streams ask the Shoutcast info task unless this address failed last time. In
            // that case, or when the address is null, the dialog shows the bare title.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        InfoFetchTask.SongRequestListener responder = new InfoFetchTask.SongRequestListener() {
                            @Override
                            public void onSongInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onRequestError(String htmlData, int htmlCode) {
                                // Recording the failed address makes the next request for it skip
                                // the network.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        InfoFetchTask infoFetchTask = new InfoFetchTask(responder);
                        trackInfoTask = infoFetchTask;
                        infoFetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Files and assets are read by a local info loader. Its listener hands the
                    // result to the handler, which fills the fields and swaps dialog 3 for dialog
                    // 2.
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        LocalInfo localInfo = info instanceof LocalInfo ? (LocalInfo) info : null;
                                        // The title falls back to the item's title when missing or
                                        // empty. A missing artist, album or year becomes empty and
                                        // is hidden. The description here comes from the item.
                                        if (localInfo != null && localInfo.title != null && localInfo.title.length() > 0) {
                                            trackInfoTitle = localInfo.title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoArtist = localInfo != null && localInfo.artist != null ? localInfo.artist : "";
                                        trackInfoAlbum = localInfo != null && localInfo.album != null ? localInfo.album : "";
                                        trackInfoYear = localInfo != null && localInfo.year != null ? localInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoLoader infoLoader = new AssetInfoLoader(listener);
                        trackInfoTask = infoLoader;
                        try {
                            String uriString = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder: folder "audio" and address
                            // "a.mp3" open "audio/a.mp3". A null or empty folder opens the address
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                            infoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onTrackInfo(null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoLoader infoLoader = new FileInfoLoader(listener);
                        trackInfoTask = infoLoader;
                        infoLoader.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission. On a grant, the sound is set for the stored
     * row. An empty result, which the system gives for an interrupted request, or a denial does
     * nothing. Both pending fields are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Resumes the session tracker only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            SessionTracker.resumeSession();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the flags and the title text. The dialog's scroll is read from
     * its view only while the dialog shows; otherwise no scroll is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds either service if needed, and registers whichever of the four
     * receivers are not registered. It then refreshes the seek bar, which stays disabled until the
     * playback connection arrives and calls updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!(serviceBound || serviceBindRequested)) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.melmevel.song.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // onStop unregisters each receiver and nulls its field, so these checks register each
        // receiver once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melmevel.song.broadcast.STATE_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.POSITION_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.TRACK_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerPrivateReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melmevel.song.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melmevel.song.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerPrivateReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerPrivateReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.melmevel.song.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.melmevel.song.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerPrivateReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then stops the cache
     * sync, unbinds both services, unregisters the receivers and forgets the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio204192_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending or lost is released too. Unbinding resets both bind flags so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        SetRingtoneReceiver setRingtoneReceiver = this.setRingtoneReceiver;
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver;
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        AudioCacheServiceReceiver audioCacheServiceReceiver = this.audioCacheServiceReceiver;
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // updateSeekBar sets the title only when the title view is null, so clearing it makes the
        // next update refill the title.
        trackTitleView = null;
        seekBar = null;
        // This also clears a spinner request still waiting for the menu.
        hideRefreshAction();
    }

    /**
     * A background of -1 means the swatch has no colour, so the control bar keeps its own. The
     * accent goes to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkColor, int accentColor) {
        if (bkColor != -1) {
            toolbarColor = bkColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the label for sharing. A titled item gets its non-empty artist, album and year in
     * brackets, comma-separated, then its address if its label includes it. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An untitled item uses
     * its address alone. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo == null || trackInfo.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                }
                if (item.includesUriInLabel()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            }
        }
        // An item with no title and no address gives an empty text, for the callers' fallback.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request first. With storage permission, the sound is set at once and the request
     * cleared. Without it, either a rationale dialog leads to a runtime request, or the request is
     * made directly, and onRequestPermissionsResult finishes the job with the stored row.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions;
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The stored code is used here; it equals the code recorded on
                                // entry unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio204192.this, permissions, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                saveRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                saveRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                saveRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Name of the sound type for the error toasts. Any type other than ringtone, notification or
     * alarm throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * False for a null address or for the one that failed last, so both show the bare title.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE, a device without
     * a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds a playlist equivalent to this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to expand the resource tracks. The manager gets a freshly built playlist
     * through a static setter, the four resource ids and the file name, and is told to save after
     * expanding. The spinner shows until PLAYLIST_EXPANDED arrives, an ERROR_EXPANDING status
     * arrives, or onStop runs.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.melmevel.song.Audio204192.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio204192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio204192/playlist_679890_584538_204192";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio204192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204192_track_files);
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204192_track_titles);
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204192_track_descriptions);
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204192_track_types);
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204192_playlist.json");
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The local current index moves even when nothing can play. Playback starts only if the
     * adapter has an item at the index and the service reference exists. The title view is
     * forgotten so updateSeekBar refills it, and an unbound service is bound again with the same
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            AudioService service = audioService;
            Intent serviceIntent;
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setStartPlaying(false);
            serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            serviceIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Attaches the adapter or points it at the new playlist, and scrolls to the row saved by
     * saveListPosition (0 if none). It then serves a pending refresh: track 0 plays when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter;
        SharedPreferences pref;
        int index;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204192));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter, so it must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melmevel.song.Audio204192.PlaylistManager.action.SAVE", null, this,
                Audio204192_PlaylistManager.class);
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204192_playlist.json");
        Audio204192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
     * playback state name and current track when a playlist exists, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs mounted external storage and a valid, non-live row. A ringtone also needs a phone
     * radio, while notification and alarm sounds do not. The item, playlist folder and type go to
     * SetRingtoneService, and each failure shows a toast naming the reason.
     */
    private void saveRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            Intent intent;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melmevel.song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * If the menu item is ready, the spinner is attached now. Otherwise the flag asks
     * onCreateOptionsMenu to attach it once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up once and caches it; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist and updates the icon. It stores
     * the mode name under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist. The service's playlist is reshuffled only when there
     * is no local playlist, or when hasSameOrder reports a different order. The mode name is
     * stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        AudioService service;
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        service = audioService;
        servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);
        SharedPreferences pref = getSharedPreferences("com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the saved state keeps the text even
     * without a view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The task and pending item are cleared before the UI work is posted, so a cancel arriving
     * meanwhile finds nothing to stop. ShoutcastInfo.empty() and null both show just the title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // With real info, the title gets two line separators and the stream title
                    // appended: "Radio" and "Live Set" give "Radio", a blank line, then "Live
                    // Set". The Shoutcast text lists, one per line, online or offline (a status
                    // other than 0 is online), current and unique listeners, peak, max and
                    // bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, new Object[]{Integer
                                        .valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline +
                                getString(R.string.metadata_peak_listeners, new Object[]{Integer
                                        .valueOf(info.peakListeners)}) + newline +
                                getString(R.string.metadata_max_listeners, new Object[]{Integer
                                        .valueOf(info.maxListeners)}) + newline +
                                getString(R.string.metadata_bitrate, new Object[]{Integer
                                        .valueOf(info.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * The result returns to onActivityResult with code 50. Declining or cancelling drops the
     * request.
     */
    private void showWriteSettingsRationale(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melmevel.song"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list does not equal the old local one, it must be the same as the new
        // one, or the service is left alone. The new index is the service list's index if that row
        // still holds the service's current item; otherwise the item is found in the new list by
        // item, then by address. For example, index -1 with the item found at 5 gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index step was skipped because the
                // service's list equals the old local one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Pause shows only while the service plays this playlist; otherwise play shows. Each button is
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off is the plain icon, dimmed. One-track is the repeat-one icon, highlighted. All-tracks is
     * the plain icon, highlighted. Unknown modes look like off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Shuffle on only re-tints the current drawable with the highlight. Off and unknown modes set
     * the shuffle icon and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Looks the seek bar up on each call and disables it unless the service holds this playlist.
     * When the track is prepared, max becomes the duration and the position and total are shown,
     * with -1 shown as 0:00. The title is filled if the view is not cached, and the once-a-second
     * updater starts while playing.
     */
    private void updateSeekBar() {
        final int position;
        final int duration;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service holds this playlist; the elapsed
            // label follows the drag.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The stored name wins. valueOf throws if the stored string is not a ShuffleMode constant. The
     * playlist, service and SEQUENTIAL fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        AudioService service;
        SharedPreferences pref = getSharedPreferences("com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                service = audioService;
                if (service != null) {
                    result = service.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Mirrors getShuffleMode. The stored REPEAT_MODE name wins, with OFF as its default, and the
     * other sources are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        AudioService service;
        SharedPreferences pref = getSharedPreferences("com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                service = audioService;
                if (service != null) {
                    result = service.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Reconciles cache entries with the current list off the main thread and returns whether
     * anything changed; onPostExecute then redraws the list. It reads the activity's playlist and
     * services directly through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio204192 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            String uri;
            boolean isCurrent;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                changed = false;
            } else {
                // Storage availability and the download setting are read once per run.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadEnabled = CacheSettings.isDownloadAllowed();
                AudioItem currentItem;
                int maxChecks;
                AudioItem item;
                CacheItem cacheItem;
                boolean fileExists;
                CacheItem.Status state;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row here is treated as current.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    maxChecks = activity.playlist.size();
                    // The loop checks for cancellation before each row, so startCacheSync or
                    // onStop can end it early.
                    for (int i = 0; i < maxChecks && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is marked not downloaded when its file is
                                    // gone, or when the file can't be checked because storage is
                                    // unavailable or the address is empty.
                                    fileExists = storageAvailable && activity.audioCacheService != null && uri != null
                                            && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                state = cacheItem.status;
                                // Queued downloads resume when downloads are allowed, but only for
                                // downloadable, non-live items. A playing or streaming status on a
                                // row that is not the service's current one becomes STOPPED.
                                if (downloadEnabled && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's status follows the service: streaming, playing or
                            // paused. A stopped service leaves the status as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    changed = false;
                    maxChecks = activity.playlist.size();
                    for (int i = 0; i < maxChecks && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    fileExists = storageAvailable && activity.audioCacheService != null && uri != null
                                            && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            // The result is the Boolean built above. A cancelled run, or no change, skips the
            // redraw.
            Boolean data = (Boolean) result;
            if (!isCancelled() && data.booleanValue() && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 takes the highlight from the toolbar theme's active colour, if the theme attribute
     * resolves; any other value is used as the highlight itself. The dim colour is the theme's
     * inactive variant of it, or the highlight when no theme resolves. Play, pause, previous, next
     * and the three text views get the highlight, while shuffle and repeat start dimmed until
     * their icon updates re-tint them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.highlightColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.highlightColor = accentColor;
        }
        this.dimColor = this.highlightColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.highlightColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A download that asked for playback starts its track once the file is in the cache.
            if (("com.melmevel.song.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri gives -1 for an address not in this list, and onTrackSelected ignores
                // it.
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("com.melmevel.song.extra.FROM_URI")));
            }
            // A reloaded cache index starts a fresh sync.
            if ("com.melmevel.song.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            // Every cache change redraws the list, whose rows offer entries by cache state.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED updates the
         * buttons, title, seek bar and blink, then redraws the rows. POSITION_CHANGED moves the
         * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
         * title.
         */
        public void onReceive(Context context, Intent intent) {
            String value;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melmevel.song.broadcast.STATE_CHANGED".equals(action)) {
                    value = intent.getStringExtra("com.melmevel.song.extra.STATE");
                    intent.getIntExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(value)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop nulls the seek bar, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the once-a-second updater for the new play.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melmevel.song.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melmevel.song.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    value = intent.getStringExtra("com.melmevel.song.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, other text
                    // becomes an empty title unless the title already shows no_track.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                    setTrackTitle(value);
                } else if (!"com.melmevel.song.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melmevel.song.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melmevel.song.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored
         * modes. PLAYLIST_NOT_LOADED asks the manager to expand from resources instead. An ERROR
         * with ERROR_EXPANDING hides the spinner, and PLAYLIST_SAVED does nothing.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playOrder;
            if ("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or one equivalent to the old local list, and in that case the
                // service takes the new list too.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                loadedPlaylist = Audio204192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist resumes the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    // Cache states are re-synced against the new rows when the cache service is
                    // bound.
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
            } else if ("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                openPlaylistManager();
            } else if ("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();
                loadedPlaylist = Audio204192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // There is no save here: the expand request already asked the manager to save
                    // after expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if (!"com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melmevel.song.Audio204192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melmevel.song.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melmevel.song.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
