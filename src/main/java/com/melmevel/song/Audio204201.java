/*
 * Runs an audio player screen: a track list in a RecyclerView, play, pause, previous and next
 * buttons, a seek bar, shuffle and repeat indicators, and per-track context actions for ringtones,
 * sharing, track info and caching. onStart binds AudioService and AudioCacheService and registers
 * four broadcast receivers, and onStop unbinds and unregisters them, so the service and receiver
 * fields may be null outside that span. The track list is either built from resource arrays or,
 * when it is expandable, loaded, expanded and saved through Audio204201_PlaylistManager, whose
 * broadcasts hand each new Playlist back to be synced with the service. Playback commands reach
 * AudioService as started intents, and its state, position and error broadcasts drive the buttons,
 * seek bar and title. Shuffle and repeat choices are stored in one shared preferences file and
 * applied again to every new list.
 */
package com.melmevel.song;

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
import android.support.v4.content.ContextCompat;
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

/**
 * Serves as the click listener for every control button and as the adapter's track-selection and
 * context-menu callback, which is why refreshPlaylistAdapter passes this instance three times when
 * it builds the adapter.
 */
public class Audio204201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, so these two must
     * stay apart from the ringtone, notification and alarm groups (1 to 3) and from the literal
     * cache groups 11 to 19.
     */
    private static final int                    TRACK_INFO_MENU_ID = 6;
    private static final int                    SHARE_ID = 4;
    /**
     * Request codes for the storage permission. Each code is also the action passed to
     * setRingtoneOrSound, and onRequestPermissionsResult maps it back to a RingtoneManager type: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private static final int                    REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int                    REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int                    REQUEST_PERMISSION_RINGTONE = 1;

    /**
     * Dialog ids for showDialog. onCreateDialog builds both dialogs. onPrepareDialog fills the
     * info sheet from the trackInfo fields, and for the fetching dialog it starts the lookup.
     */
    protected static final int                  DIALOG_TRACK_INFO = 2;

    static final int                            DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Group ids for the three sound actions. They equal the matching REQUEST_PERMISSION codes, but
     * the two are used apart: the group id chooses the branch and the request code travels with
     * the permission request.
     */
    private static final int                    ALARM_PLAYLIST_MENU_GROUP_ID = 3;

    private static final int                    NOTIFICATION_PLAYLIST_MENU_GROUP_ID = 2;

    private static final int                    RINGTONE_PLAYLIST_MENU_GROUP_ID = 1;

    /**
     * Extra that carries the player type on intents sent to the audio service; this screen puts 0
     * on its start and play intents.
     */
    protected static final String               EXTRA_PLAYER_TYPE = "com.melmevel.song.extra.PLAYER_TYPE";

    private static final String                 ANALYTICS_EVENT_TYPE_DEFAULT = "Audio";

    /**
     * File name handed to the playlist manager on every load, expand and save, so all three
     * operations work on the same stored list.
     */
    private static final String                 PLAYLIST_FILENAME = "Audio204201_playlist.json";
    private static final String                 PLAYLIST_STORAGE_KEY = "Audio204201/playlist_679890_584538_204201";
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. onCreate passes it as the largest
     * cache age a loaded list may have, or 0 while track info is showing or pending.
     */
    private static final int                    MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

    private int toolbarColor;
    String statusText;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same pattern as the player pair below: the bound flag is set only in cacheConnection, and
     * the requested flag lets onStop unbind a bind that has not connected yet.
     */
    private boolean cacheServiceBound, cacheBindRequested;

    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    protected RecyclerView recyclerView;
    /**
     * Set when a refresh animation is asked for before onCreateOptionsMenu has stored
     * refreshMenuItem; onCreateOptionsMenu starts the animation then. It is saved and restored
     * with the instance state.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable list.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the label resource has not been looked up; onCreate resolves it once, and the share
     * actions use it when a track has no usable text.
     */
    int unknownLabelRes = -1;
    private Playlist playlist;

    private ServiceHandle serviceCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * -1 in either field means no sound request is waiting. setRingtoneOrSound and
     * requestWriteSettingsPermission fill both, and each denial, cancel or finished request sets
     * both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingListIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for active controls. applyThemeColors replaces it at the end of onCreate and again when
     * the toolbar swatch arrives, and inactiveTint is derived from it there.
     */
    private int activeTint = -536870913;
    /**
     * Cached title view. playTrackAt and onStop set it to null so the next setTrackTitle finds the
     * view again, and updateSeekBar reads null as a sign that the title must be refreshed from the
     * service.
     */
    private TextView trackTitleView;

    private int inactiveTint = -536870913;

    /**
     * serviceBound is set only by the connection callback. serviceBindRequested stops a second
     * bindService between the request and the callback. onStop unbinds and clears both once a bind
     * was requested, whether or not it has completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates adding its context menu entries and also acting on them in
     * onContextItemSelected, so turning one off removes both paths.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Content of the info sheet, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Flipped on every blink tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Texts for the track info sheet. They are kept as fields so onSaveInstanceState can store
     * them and onPrepareDialog can refill the sheet after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose track info is being looked up. onPrepareDialog for the fetching dialog reads it,
     * and onSaveInstanceState stores it under GettingTrackInfo so a recreated screen can start the
     * lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelling the fetching dialog and onDestroy both cancel it and set it
     * to null.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live item whose stream lookup failed. isDifferentFromLastHtml compares
     * against it so the same failing address is not fetched again, and it is saved under
     * LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    private int lastRotation = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item was removed; start
     * and stop of the refresh animation check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track resources describe a list the playlist manager must expand. It decides
     * whether onCreate loads through the manager and whether onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once both the list and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter each clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Set when a configuration-change instance is retained and set back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to the audio service. On connect it syncs the seek bar, settles which Playlist
     * object the screen and the service share, and redraws the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder must be a BinderWrapper, or this cast throws.
            audioService = (AudioService) ((BinderWrapper) binder).reference.get();
            // Set only here; onStop clears it, and playTrackAt checks it to decide whether to bind
            // again.
            serviceBound = true;

            // The service field was null before this point, so the seek bar, times and title can
            // only be brought up to date now.
            updateSeekBar();

            // A paused service stops the time blink so the current time stays steady while paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.stop();
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's list without
                // starting playback, so later play commands have a list to work on.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance, so both share one current index and playback state and
                    // the rows show the service's position.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending autoplay starts the first track now, because the list and the service
                // are only both available at this point.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; its binder is read the same way as the audio service's.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((BinderWrapper) binder).reference.get();
            cacheServiceBound = true;

            cacheService.setPendingFile("Audio204201_cache.dat");

            // The status task reads cacheService, so it can only start after the connection has
            // set it.
            startCacheStatusTask();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceCallback = null;
        }
    };

    /**
     * Starts the cache status task anew, on connect, on a new list while bound and on the cache
     * service's LOADED, cancelling one still running.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null)
            cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        // The task reads this activity's fields from its background thread, so it must receive the
        // activity before execute.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses joined by ", ", then the uri when the item asks for it. Example:
     * title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)", which is
     * passed through R.string.listening_to. With no title the uri alone is used.
     */
    private String getListeningToText(AudioItem anItem) {

        String base = "";

        if (anItem != null) {

            String title = anItem.title;

            if ((title != null) && (title.length() > 0)) {

                //
                // Append any relevant attributes to the title.
                //
                String artist = anItem.artist;
                String album = anItem.album;
                String year = anItem.year;

                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);

                //
                // If we have one or more relevant attributes,
                // create a description.
                //
                if (gotArtist || gotAlbum || gotYear) {

                    //
                    // Start description with the title.
                    //
                    base = title + " (";

                    // Whichever attribute comes first opens the parentheses without a comma; each
                    // later one is preceded by ", ".
                    if (gotArtist) {

                        base += artist;

                        if (gotAlbum)
                            base += ", " + album;
                        if (gotYear)
                            base += ", " + year;
                    }
                    else if (gotAlbum) {

                        base += album;

                        if (gotYear)
                            base += ", " + year;
                    }
                    else if (gotYear)
                        base += year;

                    //
                    // Terminate the description.
                    //
                    base += ")";

                } else
                    base = title;


                //
                // Append the URI to the track info.
                //
                if (anItem.includesUriInLabel()) {

                    if (base.length() > 0)
                        base += " ";

                    base += anItem.uri;
                }

            } else {
                //
                // Fall back to the URI.
                //
                String uri = anItem.uri;

                if ((uri != null) && (uri.length() > 0))
                    base = anItem.uri;
                else
                    base = "";
            }
        }

        // An item with no title and no address gives an empty text, for the callers' fallback.
        return base.length() > 0 ? getString(R.string.listening_to, base) : "";
    }

    /**
     * Handles the audio service broadcasts registered in onStart. Every action is ignored unless
     * the service holds this screen's list, so playback started from another list does not move
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            if (isPlaylistPlaying()) {

                if ("com.melmevel.song.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melmevel.song.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track being prepared shows its title, the pause button and a blinking
                        // 0:00, because no position is known yet.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.stop();

                            break;
                        }

                        // onStop sets seekBar to null, so a stop that arrives before updateSeekBar
                        // has run again must look the view up before resetting it.
                        case Stopped: {

                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stopped player keeps the no-track message but clears any track
                            // title, so a stale title is not shown next to a stopped player.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // Rows show per-track playback state, so every state change redraws the list.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.melmevel.song.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates move the bar and the time label together; nothing moves
                    // until updateSeekBar has found the bar.
                    if (seekBar != null) {

                        int seekPos = intent.getIntExtra("com.melmevel.song.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.melmevel.song.broadcast.ERROR".equals(action)) {

                    String message = intent.getStringExtra("com.melmevel.song.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);

                } else if ("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.melmevel.song.extra.NOW_PLAYING_TEXT");

                    // An empty text falls back to the no-track message, while a real title is
                    // blanked when the service is stopped and a title is already shown, as in the
                    // Stopped case.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {

                        //
                        // If we're stopped and a track title is shown, clear the text.
                        //
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    text = "";
                            }
                        }
                    }
                    setTrackTitle(text);

                }
            }
        }
    }

    /**
     * Points the list and the service at aListIndex and asks the service to play it with a started
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * the service has not connected yet.
     */
    private void playTrackAt(int aListIndex) {

        AudioItem audioItem = null;

        // The list's current index moves before the item lookup, so it changes even when the
        // lookup then finds no item.
        if (playlist != null)
            playlist.setCurrentIndex(aListIndex);

        //
        // Establish track being selected.
        //
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(aListIndex) : null;
        if (audioItem != null) {


            //
            // Attach the current playlist to the service.
            //
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setStartPlaying(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio204201.this, audioService.getClass());
                playIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", aListIndex);
                startService(playIntent);

                // With the cached title view cleared, the next updateSeekBar refreshes the title
                // from the service's now-playing text.
                trackTitleView = null;

                //
                // Bind to the audio service if needs be.
                //
                if (!serviceBound) {

                    // audioService can still be set after onStop or a disconnect while
                    // serviceBound is false, so the bind is made again here with the play intent.
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

                } else
                    updateSeekBar();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen; null or
     * empty messages show nothing.
     */
    private void showToast(String aMessage) {

        if ((aMessage != null) && (aMessage.length() > 0)) {

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }

    /**
     * aPlaying is true when the caller believes playback is active. The pause button shows only when
     * this playlist is also in the service; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean aPlaying) {

        boolean triggerPlaying = aPlaying && isPlaylistPlaying();

        //
        // Switch the visibility of the play and pause buttons when the
        // stream state changes.
        //
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (triggerPlaying == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (triggerPlaying == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * Returns false for a null uri, so a missing address never counts as new and no fetch starts
     * for it.
     */
    private boolean isDifferentFromLastHtml( String aUri) {

        boolean isDifferent = false;
        if (aUri != null) {

            isDifferent = !aUri.equals(lastTrackInfoHtml);
        }
        return isDifferent;
    }

    /**
     * Fills the track info fields from the item and, when given, the stream statistics, then swaps
     * the fetching dialog for the info sheet. The work is posted to the handler because fetch
     * listeners call this; the task and pending item are cleared first so a state save in between
     * does not store a finished lookup.
     */
    void showTrackInfo( final AudioItem anItem,  final ShoutcastInfo aShoutcastInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Removing rather than dismissing makes showDialog build a new progress dialog
                    // the next time a lookup starts.
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    //
                    // Cache the data for the dialog.
                    //
                    if ((aShoutcastInfo == null) || (aShoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = anItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // The song title is appended after two line separators: the item title, a
                        // blank line, then the song title.
                        if (aShoutcastInfo.getTitle().length() > 0)
                            trackInfoTitle = anItem.title + newline + newline + aShoutcastInfo.getTitle();
                        else
                            trackInfoTitle = anItem.title;

                        // Statistics text, one line each: online when status is nonzero, offline
                        // otherwise; current and unique listeners; peak; maximum; bitrate. Each
                        // line is joined by the platform line separator.
                        trackInfoShoutcast =
                                (aShoutcastInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(aShoutcastInfo.currentListeners),
                                        Integer.valueOf(aShoutcastInfo.uniqueListeners))
                                        + newline
                                        + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(aShoutcastInfo.peakListeners))
                                        + newline
                                        + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(aShoutcastInfo.maxListeners))
                                        + newline
                                        + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(aShoutcastInfo.bitrate));
                    }
                    // Empty artist, album and year hide those rows in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = anItem.description;

                    // The sheet opens at the top for a new item; only a restored sheet keeps its
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(anItem.uri);
                }
            });
        }
    }

    /**
     * The info sheet is filled in onPrepareDialog, so an open sheet is shown again to refill it.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo)
            showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the finished lookup, so a state save does not persist it.
     */
    void resetTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The request is stored so onActivityResult (request code 50) can retry through
     * setRingtoneOrSound after the user returns from system settings. pendingListIndex holds
     * the list index passed in. Any answer other than positive, and cancelling, clear both values.
     */
    private void requestWriteSettingsPermission( int aPermissionCode,  int aListIndex) {

        //
        // Show a permission prompt, then attempt to do
        // our required task again.
        //
        pendingPermissionCode = aPermissionCode;
        pendingListIndex = aListIndex;

        // One listener handles both buttons, so it switches on which button was pressed; only OK
        // leaves the pending values set for onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, final int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {

                        //
                        // Start intent to open system settings dialog for this app.
                        //
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page of this app's own package rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.melmevel.song"));
                        // Request code 50 is what onActivityResult matches to retry the sound
                        // request.
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {

                        pendingPermissionCode = -1;
                        pendingListIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingPermissionCode = -1;
                pendingListIndex = -1;
            }
        });
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint; any other value is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode aMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (aMode) {

                case OFF: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, redraws the indicator and stores the mode's
     * name under REPEAT_MODE, which getRepeatModePref and the playlist builders read back. commit
     * writes before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode aMode, String aMessage) {

        //
        // Set the selected repeat mode.
        //
        if (audioService != null)
            audioService.setRepeatMode(aMode);

        if (playlist != null)
            playlist.repeatMode = aMode;

        updateRepeatIndicator(aMode);

        //
        // Store the selected repeat mode.
        //
        SharedPreferences prefs = getSharedPreferences("com.melmevel.song.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aMode.name());
                editor.commit();
            }
        }

        //
        // Show a message if requested.
        //
        if ((aMessage != null) && (aMessage.length() > 0))
            showToast(aMessage);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum.valueOf throws for a stored
     * name RepeatMode does not declare. The list and service fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModePref() {

        Playlist.RepeatMode repeatMode = null;

        //
        // Load the repeat mode.
        //
        SharedPreferences prefs = getSharedPreferences("com.melmevel.song.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {

            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        //
        // If no value found, obtain defaults.
        //
        if (repeatMode == null) {

            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sends the item at aListIndex, the list's folder and the sound type to SetRingtoneService.
     * Before that it needs mounted external storage, a list, a valid index and a stored track, and
     * a ringtone also needs a phone. Each failed check shows a long toast instead.
     */
    private void setRingtone( final int aListIndex,  final int aRingtoneType) {

        //
        // Check that we can access the external storage first.
        // If we can, get the media item selected and send it to the
        // ringtone service.
        //
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem selectedItem = null;

                if (playlist.isValidIndex(aListIndex)) {
                    selectedItem = playlist.getItem(aListIndex);
                }

                if (selectedItem != null) {

                    //
                    // Live streams can't be saved.
                    //
                    if (selectedItem.source.isLive()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (aRingtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent setIntent = new Intent(this, SetRingtoneService.class);

                        setIntent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.melmevel.song.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);

                        startService(setIntent);
                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            // getRingtoneTypeName throws for a type other than the three RingtoneManager ones, so
            // the message can only be built for those.
            String message;
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(aRingtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    //
    // Order of playlist tracks.
    //
    private void setPlaylistMode(Playlist.ShuffleMode aMode, String aMessage) {

        //
        // Set the selected playlist mode.
        //
        if (playlist != null) {
            // Switching to SHUFFLE reorders the activity's list in place; switching back to
            // SEQUENTIAL only changes the flag here.
            playlist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE) {

                //
                // Only shuffle the service list if it's different from the activity's list.
                //
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
                        servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored value change even when there is no list or service yet, so
        // the choice applies to the next list built.
        updateShuffleIndicator(aMode);

        //
        // Store the selected playlist mode.
        //
        SharedPreferences prefs = getSharedPreferences("com.melmevel.song.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Stored under PLAYLIST_MODE next to REPEAT_MODE; getShuffleModePref, the menu
                // check marks and the playlist builders read it back.
                editor.putString("PLAYLIST_MODE", aMode.name());
                editor.commit();
            }
        }

        //
        // Show a message if requested.
        //
        if ((aMessage != null) && (aMessage.length() > 0))
            showToast(aMessage);
    }

    /**
     * With no stored value the default is SEQUENTIAL. Enum.valueOf throws for a stored name that
     * ShuffleMode does not declare.
     */
    private Playlist.ShuffleMode getShuffleModePref() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.melmevel.song.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Reached only when the preferences object is null, since a stored or default name always
        // gives a value otherwise.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in the inactive tint; SHUFFLE only
     * switches to the active tint and keeps whatever drawable the view already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode aMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            switch (aMode) {

                case SEQUENTIAL: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {

                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {

                    indicator.setImageDrawable(getResources().getDrawable(com.melmevel.song.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Builds the event name from the type: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {

        return ANALYTICS_EVENT_TYPE_DEFAULT.toLowerCase() + "_event";
    }

    /**
     * Both buttons share clickListener, and a back press or outside touch reaches cancelListener
     * instead, so callers clear their pending state in both places.
     */
    private void showConfirmDialog( final String confirm,  final DialogInterface.OnClickListener clickListener,  final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirm).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        String typeName = null;

        switch (type) {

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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * list. When the track is prepared it sets the range, position, both times and the title, and
     * starts the one-second progress updater if playing. When another list plays, the bar is
     * disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            //
            // Need to enable seekbar prior to seeking.
            //
            if ((audioService != null) && (isPlaylistPlaying())) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());


                    int position = audioService.getPosition();
                    // -1 means the service has no position, which shows as 0:00; the total time
                    // follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {

                        setTotalTimeText(TimeFormatter.format(total));
                    } else {

                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second update chain; progressUpdater reposts itself for as
                    // long as the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else
                    seekBar.setProgress(0);

                // Only user drags seek, and only when the service still plays this list; changes
                // made by code pass fromTouch false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromTouch) {

                        if (fromTouch && (audioService != null)) {

                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Keeps the play and pause buttons in step with the service each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is connected, a list is loaded and the service's list isSameAs
     * it. Most controls and broadcasts use this as their gate.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the view up on first use; when the layout has no such view the text is dropped.
     * setTotalTimeText works the same way.
     */
    private void setCurrentTimeText( String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText( String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when no view is found, so the Stopped checks and the state save
     * still see the latest title.
     */
    private void setTrackTitle( String aTitle) {

        statusText = aTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(aTitle);
    }

    /**
     * Asks the playlist manager to expand the list from the four resource arrays and save the
     * result to PLAYLIST_FILENAME. The PLAYLIST_EXPANDED broadcast brings the new list back and
     * stops the refresh animation started here, as does an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {

        Intent iExpand = new Intent("com.melmevel.song.Audio204201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio204201_PlaylistManager.class);
        Playlist aPlaylist = createPlaylistBuilder().build();
        // The base list is handed over through a static setter rather than the intent, so it has
        // to be set before startService.
        Audio204201_PlaylistManager.setCurrentPlaylist(aPlaylist);

        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204201_track_files);
        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204201_track_titles);
        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204201_track_descriptions);
        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204201_track_types);
        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        iExpand.putExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(iExpand);

        startRefreshAnimation();
    }

    /**
     * Builder without track resources, carrying the storage key, automatic expansion, the stored
     * modes and this class's name; expandPlaylist supplies the tracks through the intent.
     */
    private Playlist.PlaylistExpander createPlaylistBuilder() {

        Playlist.PlaylistExpander builder;

        builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = PLAYLIST_STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();

        return builder;
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, and otherwise
     * just swaps its list. It then scrolls back to the row saved as listIndex and, if autoplay is
     * pending and the service is connected, may start track 0.
     */
    private void refreshPlaylistAdapter() {

        int firstIndex;

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio204201));
            else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            //
            // Scroll the list back to the same item that was visible when this activity
            // was last paused.
            //
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {

                // listIndex is written by savePlaylistScrollState in onPause and before a refresh;
                // it is 0 when nothing was saved.
                firstIndex = state.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstIndex);
            }

            if (autoPlayPending && (playlist != null) && (audioService != null)) {

                boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is idle or paused on another list.
                // Example: paused on this same list, nothing restarts and the paused track keeps
                // its place; paused on another list, track 0 plays.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    //
    // Hand a newly loaded playlist to the audio service, carrying over the
    // current track and playback state when the service already plays this list.
    //
    private void syncWithServicePlaylist(Playlist aNewPlaylist) {

        // Nothing happens until the service is connected and a new list exists.
        if ((audioService != null) && (aNewPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepareComparison();
                // When the service's list equals the activity's current one, the new list keeps
                // its own index; otherwise the service list must at least be the same as the new
                // one, or the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSameAs(aNewPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service is
                    // actually on. Otherwise that item is searched for in the new list, by item
                    // first and then by uri, and an index is applied only when it is valid.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            currentIndex = aNewPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = aNewPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }

                    if (aNewPlaylist.isValidIndex(currentIndex))
                        aNewPlaylist.setCurrentIndex(currentIndex);
                }

                // Carries the service's playback state over so the new rows show it.
                aNewPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, its list equaled the current one, or it was
            // the same as the new one; in each case the service adopts the new list.
            audioService.setPlaylist(aNewPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the current list to PLAYLIST_FILENAME; as with expansion, the list is passed through
     * the manager's static setter before the intent is started.
     */
    private void savePlaylist() {

        Intent iSave = new Intent("com.melmevel.song.Audio204201.PlaylistManager.action.SAVE", null, this, Audio204201_PlaylistManager.class);
        iSave.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio204201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iSave);
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (no row fully visible) stored as 0,
     * together with the list's playback state name and current index. Nothing is stored when the
     * layout manager does not exist yet.
     */
    private void savePlaylistScrollState() {

        int lastIndex = 0;

        if (layoutManager != null) {

            lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1)
                lastIndex = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {

                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {

                    editor.putInt("listIndex", lastIndex);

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
     * Below Android 6.0 writing system settings needs no runtime grant, so the answer is true;
     * from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean answer = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            answer = Settings.System.canWrite(this);
        }

        return answer;
    }

    /**
     * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; without a
     * telephony manager the answer stays true.
     */
    private boolean hasPhoneService() {

        boolean hasPhoneService = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            hasPhoneService =  telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Builds the controls, list and restored state, then decides where the list comes from. If the
     * manager is idle, an expandable list is requested from its cache file and anything else is
     * built from resources and shown at once. If the manager is busy, its later broadcast delivers
     * the list. It ends with session, rotation and theme setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio204201_activity_title);

        //
        // Convert the stub for the controls layout into an instance
        // of the controls layout.
        //
        ViewStub viewStub =(ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {

                viewStub.setVisibility(View.GONE);
            }
        }

        //
        // Configure the buttons.
        //
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout is expected to contain the list; findViewById returning null here would fail
        // on the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // Resolved once per instance; -1 marks the label as not looked up yet.
        if (unknownLabelRes == -1) {

            unknownLabelRes = ResourceHelper.getUnknownLabelRes(this);
        }

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a lookup was running or the sheet was open, which
            // makes the cached list expire at once below.
            trackInfoPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // Autoplay starts cleared on every create.
        autoPlayPending = false;

        //
        // Detect whether we want to load fresh data.
        //
        if (!Audio204201_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio204201_track_types, R.array.Audio204201_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                //
                // Load cached playlist.
                //
                long cacheAge;
                // Example: a fresh open gets a cache age of 86,400,000 ms, so a saved list up to a
                // day old is reused; with track info showing or pending the age is 0.
                if (!showingTrackInfo && !trackInfoPending) {

                    cacheAge = MAX_PLAYLIST_AGE;
                } else {

                    cacheAge = 0;
                }

                Intent iLoad = new Intent("com.melmevel.song.Audio204201.PlaylistManager.action.LOAD", null, this, Audio204201_PlaylistManager.class);
                iLoad.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                iLoad.putExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver expand the list from its resources.
                startService(iLoad);
            } else {

                playlist = makePlaylist();
                refreshPlaylistAdapter();
            }
        } else {

            // A restored state already carries these flags, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio204201_track_types, R.array.Audio204201_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress again if an expansion is still running from before.
            if (Audio204201_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        SessionTracker.startSession();

        // Records the rotation at creation.
        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null)
            lastRotation = currentDisplay.getRotation();

        // -1 tells applyThemeColors to take the highlight color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the info sheet around a freshly inflated view and the fetching dialog as an
     * indeterminate progress dialog; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {

                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState both reach into
                // this view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // updateTrackInfoViews and a recreated screen stop reopening the
                                // sheet.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();

                break;
            }

            case DIALOG_FETCHING_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling acts only while a lookup task exists; it stops the task and
                        // drops the pending item so the lookup is not restarted.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {

                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Scroll position and playback state are saved on every pause so refreshPlaylistAdapter
        // can restore them later.
        savePlaylistScrollState();

        retainingInstance = false;
    }

    /**
     * For the info sheet, shows each section (artist, album, year, stream statistics, description)
     * together with its heading and divider only when its text is non-empty. For the fetching
     * dialog, starts the lookup for pendingTrackInfoItem, or removes the dialog when no item is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        View descriptionHeading, descriptionLine;
        ScrollView scrollView;
        TextView textView;
        TextView artistText;
        View artistHeading;
        View artistLine;
        TextView albumText;
        View albumHeading;
        View albumLine;
        TextView yearText;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        AudioItem audioItem;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && (trackInfoView != null)) {

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {

                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)  trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the sheet has been laid out;
                        // trackInfoScrollY is 0 for a new item and the saved offset after
                        // recreation.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }

                } else {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_FETCHING_TRACK_INFO) {

            audioItem = pendingTrackInfoItem;
            if (audioItem != null) {

                if (audioItem.source.isLive()) {

                    // Live items query stream information by their uri, unless that uri was the
                    // last one to fail; then the sheet opens straight away without statistics.
                    if (isDifferentFromLastHtml(audioItem.uri)) {

                        pendingTrackInfoItem = audioItem;
                        InfoFetchTask.SongRequestListener listener = new InfoFetchTask.SongRequestListener() {

                            // Remembering the failing uri means reopening the sheet for the same
                            // stream shows it without statistics and without fetching again.
                            public final void onRequestError(String aHtml, int aCode) {

                                lastTrackInfoHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            public final void onSongInfo( ShoutcastInfo aShoutcastInfo) {

                                //
                                // Update dialog on UI thread.
                                //
                                showTrackInfo(audioItem, aShoutcastInfo);
                            }
                        };

                        // The task is stored so cancelling the fetching dialog or destroying the
                        // screen can cancel it.
                        InfoFetchTask fetchTask = new InfoFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});

                    } else {

                        //
                        // Update dialog on UI thread.
                        //
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {

                    pendingTrackInfoItem = audioItem;

                    //
                    // Setup listener.
                    //
                    TrackInfoListener listener = new TrackInfoListener() {

                        // Clears the task and pending item before posting, then fills the sheet on
                        // the UI thread; a null response leaves artist, album and year blank so
                        // their rows are hidden.
                        public final void onTrackInfo( final TrackInfo aResponse) {

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        removeDialog(DIALOG_FETCHING_TRACK_INFO);

                                        if (aResponse != null) {
                                            trackInfoAlbum = aResponse.album;
                                            trackInfoArtist = aResponse.artist;
                                            trackInfoYear = aResponse.year;
                                        } else {
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by path: with playlist folder "music" and uri "a.mp3" the
                    // path is "music/a.mp3"; with no folder, or an empty one, the uri is used as
                    // it is.
                    if (audioItem.isAsset()) {

                        AssetInfoLoader loader = new AssetInfoLoader(listener);
                        trackInfoTask = loader;
                        try {

                            String audioPath = null;

                            String audioFileName = audioItem.uri;
                            String audioFolderName = playlist != null ? playlist.folder : null;

                            if (audioFolderName != null && !"".equals(audioFolderName)){
                                audioPath = audioFolderName + "/" + audioFileName;
                            } else{
                                audioPath = audioFileName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the fallback below.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});

                        } catch (IOException e) {
                            // On failure the sheet still opens with the item's own title and
                            // description.
                            e.printStackTrace();
                            //
                            // Clear queued values.
                            //
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Non-asset items are read by their uri.
                        FileInfoLoader loader = new FileInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    }
                }
            } else {

                // With no pending item the progress dialog is removed through the handler rather
                // than during this prepare call.
                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A lookup still running is cancelled so its listener does not post into a destroyed
        // screen.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the reference keeps the destroyed screen from holding the service object.
        audioService = null;
    }

    @Override
    protected void onStart() {

        // Binds both services and registers all four receivers. Each step is guarded by its flag
        // or null check, so a second onStart without an onStop in between does not bind or
        // register twice. It ends by refreshing the seek bar.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        //
        // Start audio service and attach to this activity.
        //
        if (!serviceBound && !serviceBindRequested) {

            // Set before bindService so a second onStart or playTrackAt does not bind again while
            // the connection is pending.
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.melmevel.song.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Start the cache service and attach to this activity.
        //
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Register for service broadcasts.
        //
        if (audioServiceReceiver == null) {

            // Audio service broadcasts handled by AudioServiceReceiver, which acts on them only
            // while this screen's list is playing.
            IntentFilter filter = new IntentFilter("com.melmevel.song.broadcast.STATE_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.POSITION_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.TRACK_CHANGED");
            filter.addAction("com.melmevel.song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerPrivateReceiver(audioServiceReceiver, filter);
        }

        //
        // Register for ringtone broadcasts.
        //
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.melmevel.song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melmevel.song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerPrivateReceiver(ringtoneReceiver, filter);
        }

        //
        // Register for playlist manager broadcasts.
        //
        if (playlistManagerReceiver == null) {

            // Playlist manager broadcasts; the action names carry this screen's class, so another
            // player screen's list operations do not arrive here.
            IntentFilter filter = new IntentFilter("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melmevel.song.Audio204201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerPrivateReceiver(playlistManagerReceiver, filter);
        }

        //
        // Register for cache service broadcasts.
        //
        if (cacheServiceReceiver == null) {

            // Cache service broadcasts; each one redraws the list, and LOADED also restarts the
            // status scan.
            IntentFilter filter = new IntentFilter("com.melmevel.song.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.LOADED");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerPrivateReceiver(cacheServiceReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {

        // Saves an expandable list unless a save is already running, cancels the cache scan,
        // unbinds both services, unregisters the receivers and drops cached views so onStart finds
        // them again.
        super.onStop();

        if (playlistExpandable && !Audio204201_PlaylistManager.isSaving(this))
            savePlaylist();

        // The scan reads fields that are torn down here, so it is cancelled first.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cleared so the next onStart looks these views up again; clearing seekBar also ends the
        // progress updater's chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the pending lookup item only while a lookup runs, reads the live scroll offset of an
     * open sheet, and stores the sheet texts, refresh flags and current status text for onCreate
     * to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);


        View scrollView;

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                // The offset is read from the sheet's scroll view at save time, so a restored
                // sheet reopens at the same place.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // The session is resumed only for an expandable list.
        if (playlistExpandable)
            SessionTracker.resumeSession();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded list replaces the current
     * one, takes the stored modes, is synced with the service and redrawn; a list that could not
     * be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive( Context context,  Intent intent) {

            String action;

            action = intent.getAction();
            // Loaded from the saved file. isServicePlaylist is computed before the list field
            // changes: when the service had no list or held the old one, it is handed the new one
            // afterwards.
            if ("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                //
                // Preserve existing status.
                //
                boolean isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // The loaded list may carry its own modes, so the stored preferences are applied
                // over them.
                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio204201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // The freshly loaded list is saved back right away.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service stops the blink, as in onServiceConnected.
                    if ((audioService != null) && isPlaylistPlaying())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.stop();
                        }
                    // The cache scan runs again over the new list, but only while the cache
                    // service is bound, since the task reads cacheService.
                    if (cacheServiceBound)
                        startCacheStatusTask();
                }
            } else if ("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                //
                // Preserve flags and previous state.
                //
                boolean isServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // Expanded from resources. Handled like a load, without the extra save because the
                // expand intent asked the manager to save; the refresh animation stops whether or
                // not a list arrived.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio204201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    //
                    // Assign the expanded playlist so we can play it.
                    //
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (cacheServiceBound)
                        startCacheStatusTask();
                }
                stopRefreshAnimation();
            } else if ("com.melmevel.song.Audio204201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melmevel.song.Audio204201.PlaylistManager.broadcast.ERROR".equals(action)) {

                //
                // Handle playlist manager errors.
                //
                String statusName = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation;
                // PlaylistStatus.valueOf throws for a status name the enum does not declare.
                if (statusName != null) {

                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with the progress layout. Before the menu exists the request is
     * remembered in startProgressWhenReady, and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears the remembered request even when there is no menu item, so a later menu creation does
     * not start the animation.
     */
    void stopRefreshAnimation() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.melmevel.song.R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when showShareAction is set, and
        // removed from the menu otherwise.
        if (showShareAction) {

            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {

                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {

                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(com.melmevel.song.R.drawable.ic_share_black_24dp);
                }
            }

        } else
            menu.removeItem(com.melmevel.song.R.id.share);

        // The refresh item exists only for expandable lists; keeping the item lets a remembered
        // animation start now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        handled = false;
        switch (item.getItemId()) {

            // Shares the service's now-playing text when a track is prepared, adding the uri when
            // the item asks for it; otherwise it uses the list's current item. An empty result
            // falls back to the unknown label, so the shared text is never empty.
            case R.id.share:
                //
                // Perform the share action.
                //
                String anIntentTitle = "";
                AudioItem audioItem;

                //
                // Establish text that will be shared, from the playing track if there
                // is one, otherwise from the playlist's current item.
                //
                if ((audioService != null) && (audioService.isPrepared())) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        anIntentTitle = getString(R.string.listening_to, nowPlaying);

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {

                        if (audioItem.includesUriInLabel()) {

                            if (anIntentTitle.length() > 0)
                                anIntentTitle += " ";
                            anIntentTitle += audioItem.uri;
                        }
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    anIntentTitle = getListeningToText(playlist.getCurrentItem());

                //
                // We always have a title to use, even if we have to use the generic default.
                //
                if (anIntentTitle.length() == 0)
                    anIntentTitle = getString(R.string.listening_to, ResourceHelper.getLabel(this, unknownLabelRes));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, anIntentTitle);
                startActivity(sendIntent);

                handled = true;
                break;

            // Stop goes through a started intent so the service handles it like its other
            // commands.
            case R.id.stop:

                //
                // Stop the service.
                //
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            // A manual refresh saves the scroll position first, then expands the list again from
            // its resources.
            case R.id.refresh:
                savePlaylistScrollState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Returns false, so the base class also receives this item; the sequential item below
            // does the same.
            case R.id.shuffle_mode_on:

                //
                // Set shuffle playback mode without an update message.
                //
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:

                //
                // Set sequential playback mode without an update message.
                //
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;


            // Each repeat item is handled here only when a list exists; without one it goes to the
            // base class.
            case R.id.repeat_mode_off:

                //
                // Set repeat mode without an update message.
                //
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;

                } else
                    handled = false;

                break;

            case R.id.repeat_mode_single:

                //
                // Set repeat mode without an update message.
                //
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;

                break;

            case R.id.repeat_mode_all:

                //
                // Set repeat mode without an update message.
                //
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;

                break;

            // This item only shows the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this, com.melmevel.song.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
        if (shuffleRoot != null) {

            SubMenu shuffleMenu = shuffleRoot.getSubMenu();
            if (shuffleMenu != null) {

                MenuItem checkedItem = shuffleMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
        if (repeatRoot != null) {

            SubMenu repeatMenu = repeatRoot.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatModePref();

                final int checkedId;
                switch (repeatMode) {

                    case OFF:

                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:

                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View aView) {

        if (aView != null) {

            switch (aView.getId()) {

                // Hands the activity's list to the service and plays from the list's current
                // index, or index 0 when there is no list.
                case R.id.play:

                    if (audioService != null) {

                        //
                        // Assign the playlist to the audio service, then start playing.
                        //
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio204201.this, audioService.getClass());
                        playIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, Audio204201.this, audioService.getClass()));
                    break;

                case R.id.stop:

                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, Audio204201.this, audioService.getClass()));
                    break;

                // While this list plays, the service moves to the previous track; otherwise only
                // the list's current index moves and the rows are redrawn, without starting
                // playback.
                case R.id.prev:

                    //
                    // Move to the previous item in the playlist.
                    //
                    boolean isPlaying = isPlaylistPlaying();
                    // isPlaylistPlaying is true only with a connected service, so audioService is
                    // non-null in this branch.
                    if (isPlaying)
                        startService(new Intent(audioService.getPreviousAction(), null, Audio204201.this, audioService.getClass()));
                    else {
                        if (playlist != null) {

                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                    break;

                // Mirrors previous: the service skips ahead while this list plays, otherwise the
                // list advances with a MANUAL reason and the rows are redrawn.
                case R.id.next:

                    //
                    // Move to the next item in the playlist.
                    //
                    isPlaying = isPlaylistPlaying();
                    if (isPlaying)
                        startService(new Intent(audioService.getNextAction(), null, Audio204201.this, audioService.getClass()));
                    else {
                        if (playlist != null) {

                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference and shows
                // which one is now on.
                case R.id.indicator_shuffle:

                    //
                    // Toggle the shuffle state from its current setting,
                    // showing a message.
                    //
                    if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a message each time.
                case R.id.indicator_repeat:

                    //
                    // Cycle through the three repeat states.
                    //
                    Playlist.RepeatMode repeatMode = getRepeatModePref();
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

                    break;
            }
        }
    }

    /**
     * pendingListIndex holds the list index stored by setRingtoneOrSound. Both pending values
     * are cleared after every result, including denials and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // An empty grantResults array means the request ended without an answer, which is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Negative indexes are ignored; the cache receiver passes indexOfUri's result here, which can
     * be -1 for a uri not in the list.
     */
    @Override
    public final void onTrackSelected(int listIndex) {

        if (listIndex >= 0) {

            playTrackAt(listIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the list index, which
     * onContextItemSelected depends on. The group ids must stay distinct: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11-19 cache. Entries are added only for a
     * valid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int listIndex) {

        if ((playlist != null) && playlist.isValidIndex(listIndex)) {

            AudioItem aListItem = playlist.getItem(listIndex);

            if (aListItem != null) {
                menu.setHeaderTitle(aListItem.title);
                menu.add(TRACK_INFO_MENU_ID, listIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled) {

                // The ringtone entry is offered only on devices with a phone, the same rule
                // setRingtone checks.
                if (hasPhoneService()) {

                    /*
                     * Set as Ringtone Action
                     */
                    menu.add(RINGTONE_PLAYLIST_MENU_GROUP_ID,
                            listIndex,
                            0,
                            com.melmevel.song.R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {

                /*
                 * Set as Notification Sound Action
                 */
                menu.add(NOTIFICATION_PLAYLIST_MENU_GROUP_ID,
                        listIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {

                /*
                 * Set as Alarm Sound Action
                 */
                menu.add(ALARM_PLAYLIST_MENU_GROUP_ID,
                        listIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {

                /*
                 * Share Action
                 */
                menu.add(SHARE_ID,
                        listIndex,
                        0,
                        R.string.audio_context_menu_share);
            }

            //
            // Cache actions apply to remote items that are not live streams and follow the
            // item's cache state. Pause and stop apply to the row the service is on.
            //
            if ((aListItem != null) && aListItem.isDownloadable() && !aListItem.source.isLive() && (cacheService != null)) {

                // Cached items offer play or pause, stop for the current track, reset and delete;
                // queued or downloading items offer cancel; any other status offers
                // download-and-play, download and stream.
                CacheItem.Status status = cacheService.getStatus(aListItem.uri);
                if (cacheService.isCached(aListItem.uri)) {

                    // A row is current only when the service holds this list and the row is the
                    // list's current index; pause and stop are offered only for that row.
                    boolean isCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex);
                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    else
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
                    if (isCurrent && !audioService.isStopped())
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, listIndex, 0, R.string.audio_context_menu_reset_progress);
                    menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                } else if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                    menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                    menu.add(15, listIndex, 0, R.string.audio_context_menu_stream);
                }
            }
        }
    }

    /**
     * The item id carries the list index and the group id chooses the action. Known groups report
     * handled even when no action could run, while unknown groups and an id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean isHandled = false;

        int listIndex;
        listIndex = item.getItemId();
        if (listIndex != -1) {

            AudioItem audioItem = null;

            switch (item.getGroupId()) {

                case RINGTONE_PLAYLIST_MENU_GROUP_ID:

                    if (ringtoneMenuEnabled) {
                        // Writing a system sound needs the write-settings grant first; without it
                        // the user is sent to the settings page and onActivityResult retries.
                        if (canWriteSettings()) {

                            setRingtoneOrSound(REQUEST_PERMISSION_RINGTONE, listIndex);
                        }
                        else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, listIndex);
                        }
                    }

                    break;

                case NOTIFICATION_PLAYLIST_MENU_GROUP_ID:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {

                            setRingtoneOrSound(REQUEST_PERMISSION_NOTIFICATION_SOUND, listIndex);
                        }
                        else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, listIndex);
                        }
                    }

                    break;

                case ALARM_PLAYLIST_MENU_GROUP_ID:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {

                            setRingtoneOrSound(REQUEST_PERMISSION_ALARM_SOUND, listIndex);
                        }
                        else {

                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, listIndex);
                        }
                    }

                    break;

                case SHARE_ID:

                    if (shareMenuEnabled) {

                        AudioItem aListItem = null;
                        String titleString = null;
                        boolean gotTitle;
                        Intent sendIntent = null;

                        if (playlist != null) {

                            aListItem = playlist.getItem(listIndex);
                            if (aListItem != null) {

                                // getListeningToText returns an empty string when the item has
                                // neither title nor uri, which triggers the unknown-label
                                // fallback.
                                titleString = getListeningToText(aListItem);

                                gotTitle = titleString.length() > 0;
                                if (!gotTitle)
                                    titleString = getString(R.string.listening_to, ResourceHelper.getLabel(this, unknownLabelRes));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, titleString);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }

                    break;

                case TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem aListItem = playlist.getItem(listIndex);
                        if (aListItem != null) {

                            aListItem.source.isLive();

                            // The dialog's prepare step reads this field and starts the lookup, so
                            // it must be set before showDialog.
                            pendingTrackInfoItem = aListItem;
                            showDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }

                    break;

                // Download and play. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true is sent. The DOWNLOADED or ALREADY_IN_CACHE
                // broadcast with AUTOPLAY then plays the track through the cache receiver.
                case 11:

                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            // The direct call passes true in the same place group 12 passes false,
                            // matching the AUTOPLAY extra of the intent path.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {

                                Intent downloadIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download only, with AUTOPLAY false, so the cache broadcast redraws the list
                // without playing.
                case 12:

                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {

                                Intent downloadIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; with no connection this action does nothing.
                case 13:

                    if (playlist != null) {

                        if (cacheService != null) {

                            audioItem = playlist.getItem(listIndex);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }

                    }
                    break;

                // Play and stream both play the row through playTrackAt; they differ only in which
                // cache state offers them.
                case 14:

                    playTrackAt(listIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:

                    playTrackAt(listIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service holds this list and the row is its current
                // track, the same test used when the menu was built.
                case 16:

                    //
                    // Pause the current item.
                    //
                    if ((audioService != null) && (playlist != null)) {

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio204201.this, audioService.getClass()));
                        }
                    }

                    break;

                case 17:

                    //
                    // Stop the current item.
                    //
                    if ((audioService != null) && (playlist != null)) {

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio204201.this, audioService.getClass()));
                        }
                    }

                    break;

                // Resets saved progress to zero. The current track is also sought to 0 in the
                // service, and the list is redrawn only when something changed.
                case 18:

                    //
                    // Reset the progress of the specified track to zero.
                    // Applies to both the currently playing track and
                    // tracks that aren't playing.
                    //
                    if ((audioService != null) && (playlist != null)) {

                        boolean modifiedPlaylist;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {

                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getTrackUri(listIndex), 0);

                            modifiedPlaylist = true;
                        } else if (cacheService != null) {

                            cacheService.setProgress(playlist.getTrackUri(listIndex), 0);
                            modifiedPlaylist = true;
                        } else
                            modifiedPlaylist = false;

                        if (modifiedPlaylist) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Deletes the cached file directly through the bound service, or with a DELETE
                // intent when it is not bound.
                case 19:

                    if (playlist != null) {
                        AudioItem anItem = playlist.getItem(listIndex);
                        if (anItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(anItem.uri);
                            else {

                                Intent delIntent = new Intent("com.melmevel.song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.melmevel.song.extra.FROM_URI", anItem.uri);
                                startService(delIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group matched above counts as handled even when it had nothing to do.
            isHandled = true;

        } else
            isHandled = super.onContextItemSelected(item);

        return isHandled;
    }


    /**
     * Return the track list from the resource bundle. This is the list of
     * audio tracks that will be shown in the Audio activity.
     *
     * @return the Playlist equivalent of the tracks held in the resource bundle.
     */
    private Playlist makePlaylist() {
        // Uses the same storage key as createPlaylistBuilder, so a list built here and one
        // expanded by the manager share stored state.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = PLAYLIST_STORAGE_KEY;

        Playlist.PlaylistExpander resourceBuilder = builder.withTrackResources(this,
                R.array.Audio204201_track_files,
                R.array.Audio204201_track_titles,
                R.array.Audio204201_track_descriptions,
                R.array.Audio204201_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleModePref();
        resourceBuilder.repeatMode = getRepeatModePref();
        resourceBuilder.ownerClassName = getClass().getName();

        return resourceBuilder.build();
    }

    /**
     * With -1, takes the active color from the toolbar theme; otherwise uses the given highlight.
     * The inactive tint is derived from the active one when a toolbar theme exists and equals it
     * otherwise. Play, pause, previous, next and the text views get the active tint; shuffle and
     * repeat get the inactive one.
     */
    private void applyThemeColors(int aHighlightColor) {

        int toolbarThemeResId;
        ImageView imageView;
        TextView textView;

        //
        // Take the highlight color from the toolbar theme unless one was given.
        //
        if (aHighlightColor == -1) {

            toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {

                activeTint = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else
            activeTint = aHighlightColor;

        // Starts equal to the active tint, so without a toolbar theme both tints are the same.
        inactiveTint = activeTint;
        toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {

            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    @Override
    protected void onToolbarSwatchReady(int aSwatchColor, int aHighlightColor) {

        LinearLayout layout;

        // -1 means no swatch, which leaves the controls' background as it is while the tints are
        // still applied.
        if (aSwatchColor != -1) {

            //
            // Color the controls layout with the toolbar swatch.
            //
            toolbarColor = aSwatchColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(aHighlightColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {

            String action = intent.getAction();
            // A download that asked for playback starts its track once the file is in the cache.
            if (("com.melmevel.song.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false) && (playlist != null))
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("com.melmevel.song.extra.FROM_URI")));
            // A loaded cache means stored statuses may have changed, so the scan restarts.
            if ("com.melmevel.song.AudioCache.broadcast.LOADED".equals(action))
                startCacheStatusTask();

            // Every cache change redraws the list, whose rows follow the cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {

            String action;

            action = intent.getAction();
            if ("com.melmevel.song.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melmevel.song.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible; the receiver starts the
     * blink when a track prepares, plays or stops, and stops it on pause.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable(){ @Override public final void run() {
        if (currentTimeView != null) {
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            // The flip happens only while the time view exists, so the phase does not change while
            // it is missing.
            blinkVisible = blinkVisible ? false : true;
        }
    }});

    /**
     * Moves the bar and time label to the service's position, then posts itself again after 1000
     * ms while the service is playing. The chain ends when playback stops or onStop sets seekBar
     * to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int aPosition = audioService.getPosition();
                    if (aPosition != -1) {

                        seekBar.setProgress(aPosition);
                        setCurrentTimeText(TimeFormatter.format(aPosition));
                    } else {

                        seekBar.setProgress(aPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause sets the flag back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the request, then checks the storage permission. Without it, the rationale dialog or
     * a direct request follows, and the answer returns to onRequestPermissionsResult under the
     * same code. With it, the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneOrSound(int permissionRequestCode, int listIndex) {
        pendingPermissionCode = permissionRequestCode;
        pendingListIndex = listIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(com.melmevel.song.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the stored code rather than the parameter, so the result
                                // arrives with whatever request is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio204201.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingPermissionCode = -1;
                                pendingListIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingListIndex = -1;
                    }
                });

            }
            else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }

        }
        else {

            switch (permissionRequestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingListIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings page. The result code is not
        // checked: the grant is read again, and only a pending request with both values set is
        // retried.
        if (requestCode == 50) {

            if (canWriteSettings() == true) {

                if ((pendingPermissionCode != -1) && (pendingListIndex != -1))
                    setRingtoneOrSound(pendingPermissionCode, pendingListIndex);
            }
            else {
                pendingPermissionCode = -1;
                pendingListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio204201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return ANALYTICS_EVENT_TYPE_DEFAULT;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the cached file exists
     * on disk.
     */
    private boolean isFileValid(String aUri) {

        return (cacheService != null) && (aUri != null) && (aUri.length() > 0)
                && new File(cacheService.getFilePath(aUri)).exists();
    }

    /**
     * Reconciles the cache records with the files and the player off the UI thread. For each track
     * it clears the downloaded flag when storage is unavailable or the file is missing, starts
     * queued downloads when allowed, and sets the current track's status from the service.
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        Audio204201 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean changedAny;
            changedAny = false;

            // With no list or no bound cache service the scan does nothing and reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean canDownload;
                boolean canDelete;
                AudioItem currentItem;
                int i;
                AudioItem item;
                String key;
                CacheItem cacheInfo;
                CacheItem.Status status;

                canDelete = CacheSettings.isStorageAvailable();
                canDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Current-track status is set only for this screen's list; for another list
                    // the current item is AudioItem.empty().
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isPlaylistPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int length = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling stops it between
                    // tracks.
                    for (i = 0; (i < length) && !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);
                        if (item != null) {

                            key = item.uri;
                            boolean isSameTrack = item.matches(currentItem);

                            //
                            // Update status for the item if it needs it.
                            //
                            if (activity.cacheService.contains(key)) {

                                cacheInfo = activity.cacheService.getItem(key);
                                if (cacheInfo.downloaded) {

                                    // A downloaded record is cleared when storage is unavailable
                                    // or its file no longer exists, so the row stops offering
                                    // playback from the cache.
                                    if (!(canDelete && activity.isFileValid(key))) {

                                        activity.cacheService.setDownloaded(key, false);
                                        changedAny = true;
                                    }
                                }

                                status = cacheInfo.status;
                                // Queued downloads are started here only when downloads are
                                // allowed and the item is downloadable and not live.
                                if (canDownload && status == CacheItem.Status.QUEUED) {

                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {

                                    // A record left as playing or streaming is reset to STOPPED
                                    // unless it is the current track of this list.
                                    if (!isPlaylistPlaying || !isSameTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changedAny = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: streaming or playing
                            // while it plays, paused while it is paused.
                            if (isPlaylistPlaying && isSameTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        changedAny = true;
                                    }
                                    else {

                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        changedAny = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a connected service only the downloaded flags are checked, since no
                    // track can be current.
                    int length = activity.playlist.size();
                    for (i = 0; (i < length) && !isCancelled(); i++) {

                        item = activity.playlist.getItem(i);
                        if (item != null) {

                            key = item.uri;

                            //
                            // Update status for the item even if we're not playing anything
                            // at the moment.
                            //
                            if (activity.cacheService.contains(key)) {

                                cacheInfo = activity.cacheService.getItem(key);
                                if (cacheInfo.downloaded) {

                                    if (!(canDelete && activity.isFileValid(key))) {

                                        activity.cacheService.setDownloaded(key, false);
                                        changedAny = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedAny);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated;
            RecyclerView.Adapter adapter;

            isUpdated = (Boolean) result;
            // A cancelled scan does not redraw even when it reported changes.
            if (!isCancelled() && isUpdated) {

                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
