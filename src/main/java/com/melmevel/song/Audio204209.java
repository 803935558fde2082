/*
 * Shows one audio playlist in a list with a control strip, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloads of single tracks. In onCreate the
 * playlist is either requested from Audio204209_PlaylistManager, which answers with LOADED,
 * NOT_LOADED, EXPANDED or ERROR broadcasts, or built straight from resource arrays; each new list
 * replaces the playlist field and is handed to the playback service through syncServicePlaylist.
 * onStart binds both services and registers four receivers, and onStop saves the list, cancels
 * cache sync, unbinds and unregisters them. Shuffle and repeat modes live in a shared preferences
 * file and are read back whenever they are needed, so toolbar icons, menus and the playlist follow
 * the last saved choice. Track info is a pair of dialogs: preparing the progress dialog starts a
 * loader, and the loader's callback fills fields that preparing the info dialog then shows.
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
import android.text.format.DateUtils;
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
import java.util.Map;

/**
 * Receives control strip clicks through onClick, row taps through onTrackSelected and row long
 * presses through onCreateTrackContextMenu, all wired up in onCreate and setupRecyclerAdapter.
 */
public class Audio204209 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackSelectListener,
                                                            PlaylistAdapter.ContextMenuListener {
    /**
     * These codes double as permission request codes and as the value kept in pendingRequestCode,
     * so onRequestPermissionsResult and handleStoragePermission switch on the same three numbers
     * to pick the ringtone, notification or alarm type.
     */
    final int REQUEST_RINGTONE          = 1;
    final int REQUEST_NOTIFICATION      = 2;
    final int REQUEST_ALARM             = 3;
    /**
     * Result code for the system write-settings screen; it lies outside 1 to 3, so
     * onActivityResult can tell that round trip apart and then resume the pending ringtone
     * request.
     */
    final int REQUEST_GRANT_PERMISSION  = 50;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, and every showDialog call runs
     * onPrepareDialog, which for DIALOG_PROGRESS starts the lookup and for DIALOG_TRACK_INFO
     * copies the track fields into the sheet.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS   = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Text for the track info sheet, set on the main thread by showTrackInfo or a loader callback
	 * just before showDialog, read by onPrepareDialog, and kept across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
    /**
     * Vertical scroll offset of the info sheet; read from the live view in onSaveInstanceState,
     * restored in onCreate and applied after the description text is set.
     */
    int trackInfoScrollY;
	/**
	 * The running loader, kept so the progress dialog's cancel handler, cancelTrackInfoRequest and
	 * onDestroy can stop it; each completion path sets it back to null.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS), since
	 * onPrepareDialog reads it to choose a loader; it is parcelled on save so a recreated activity
	 * knows a request was open.
	 */
	AudioItem gettingTrackInfo;
	View trackInfoView;
    /**
     * True from the moment the info sheet is shown until OK or cancel; onPrepareDialog fills the
     * sheet only while it holds, and onCreate uses it to ask the playlist load for fresh metadata.
     */
    boolean showingTrackInfo;

    /**
     * URI of the last stream whose metadata request failed; a later request for the same URI opens
     * the sheet without fetching. volatile makes a write from any thread visible to the others. It
     * is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 means no ringtone request is waiting; it is set and cleared together with pendingItemId.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the playlist index chosen in the context menu; setRingtone
     * receives it as itemId.
     */
    private int pendingItemId = -1;

    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate asks ResourceHelper for the label resource; both share actions use it when
     * a track yields no label.
     */
    int unknownLabelRes = -1;
    private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored, and AudioServiceReceiver compares it with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;

	/**
	 * True when the playlist has to go through the playlist manager; then onStop saves the list
	 * file and onRestart resumes the session.
	 */
	private boolean playlistExpandable;
    /**
     * When true, the first track is started once the playback service connects or the adapter is
     * set up, and the flag is cleared there; onCreate starts it as false.
     */
    private boolean pendingPlaylistRefresh;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; startRefreshAnimation falls back to
	 * startProgressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    //
    // Playlist controls CardView
    //
    private ImageButton playButton;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them when both
     * exist.
     */
    private ImageButton pauseButton;

	/**
	 * Found lazily by their setters; titleView and seekBar are nulled in onStop, and titleView
	 * also after a track starts, so the next use looks them up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Replaced by applyThemeColors in onCreate and when the toolbar swatch is ready; play, pause,
     * previous, next, the title and both time labels are tinted with it.
     */
    private int accentColor = 0xDfffffff;
    /**
     * Starts equal to the initial accent; applyThemeColors sets it to the toolbar theme's inactive
     * color when a toolbar theme exists. Shuffle and repeat icons use it in their off states.
     */
    private int iconTint = accentColor;

    //
    // Playlist controls
    //
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in savePreferences and to scroll back to it in
     * setupRecyclerAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the manager or the resource expander supplies a list; each PlaylistManager
     * broadcast replaces the whole object. After the service connects it may be the very object
     * the service holds, so index changes made here reach the service too.
     */
    private Playlist playlist;

    //
    // Audio playback service
    //

	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before onServiceConnected sets serviceBound; the pair keeps
	 * onStart from binding twice and lets onStop release a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Taken from the binder's reference on connect and set to null only in onDestroy, so it can
	 * still be non-null while unbound.
	 */
	private AudioService audioService;

    //
    // Audio cache service
    //

    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHandle pendingCacheRequest;

    //
    // Context menu
    //

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon, otherwise it is removed
     * from the options menu.
     */
    private boolean shareInMenu = true;

    //
    // Audio player settings
    //

	private PlayerType playerType = PlayerType.STREAM;

    //
    // Broadcast receivers
    //

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created and registered in onStart only when null, then unregistered and set back to null in
     * onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver  setRingtoneReceiver;
    private PlaylistManagerReceiver  playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Builds the event name from the activity type: "Audio" lower-cased is "audio", and appending
     * "_event" gives "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Toast
    //

    private Toast toast = null;

    //
    // Faux-blink timer
    //

    private boolean titleVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible: titleVisible starts false, so
     * the first tick hides the time, the second shows it, and so on. It is started while playback
     * is paused and stopped, with the time forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (titleVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleVisible = !titleVisible;
        }
    }});

    //
    // Seek bar progress updater
    //

    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time label from the service once a second. It reposts itself only
     * while the service reports playing, so the loop ends by itself after a pause or stop;
     * updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition gives -1 when there is no position; the label then shows "0:00"
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};

	/**
	 * Screen rotation read in onCreate; stays -1 when no display is available.
	 */
	private int displayRotation = -1;

    /**
     * Records the request code and playlist index first, because the permission answer arrives
     * later in onRequestPermissionsResult, which reads pendingItemId. When permission is
     * already held, the ringtone is set at once and the pending pair is cleared.
     */
    private void handleStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // When the permission is missing, the ringtone is set later from
        // onRequestPermissionsResult, using the pending pair recorded above.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted. Therefore, prompt the user to grant permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // One listener serves both buttons of showConfirmDialog, so the
                                // button constant decides: positive asks the system, negative or
                                // any other value drops the pending pair.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request WRITE_EXTERNAL_STORAGE permission. This will call onRequestPermissionResult
                                        ActivityCompat.requestPermissions(Audio204209.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Handle cancelled as Cancel
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });

            } else {
                // Request WRITE_EXTERNAL_STORAGE permission. This will call onRequestPermissionResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted so do the thing
            switch (requestCode) {
                // The three request codes map to the three RingtoneManager types; any other code
                // does nothing but still clears the pending pair below.
                case REQUEST_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default: {
                    break;
                }
            }

            // Clear pending ringtone flags
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Finishes a stream info request. It can be reached from a fetch callback, so all dialog work
     * is posted to the main-thread handler. The task and request item are cleared first, so
     * neither the cancel handlers nor onSaveInstanceState treat the finished request as open.
     */
    void showTrackInfo(final AudioItem requestItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // showDialog must be called on main thread
            handler.post(new Runnable() {
                public final void run() {
                    // Dismiss progress bar
                    removeDialog(DIALOG_PROGRESS);

                    // ShoutcastInfo.empty() is compared by reference here, so only that exact
                    // instance counts as "no stream data".
                    if ((shoutcastInfo != null) &&
                        (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With stream data the title is the item title, a blank line, then the
                        // stream's title: item "Radio One" and stream title "Song A" give "Radio
                        // One", an empty line, "Song A". An empty stream title leaves just the
                        // item title.
                        if (shoutcastInfo.getTitle().length() > 0) {
                            trackTitle = requestItem.title + lineSeparator +
                                         lineSeparator + shoutcastInfo.getTitle();
                        } else {
                            trackTitle = requestItem.title;
                        }


                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a formatted string resource.
                        StringBuilder builder = new StringBuilder();
                        builder.append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                                                   getString(R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        trackShoutcast = builder.toString();
                    } else {
                        trackTitle = requestItem.title;

                        trackShoutcast = "";
                    }

                    // A stream has no artist, album or year here, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum  = "";
                    trackYear   = "";

                    trackDescription = requestItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which reads the fields assigned above, so
                    // every assignment must come before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(requestItem.uri);
                }
            });
        }
    }

    /**
     * Stops a running track info lookup, as onDestroy does.
     */
    void cancelTrackInfoRequest() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
    }

    /**
     * The info sheet is filled in onPrepareDialog, so an open sheet is shown again to refill it.
     */
    void updateTrackInfo() {
        if (showingTrackInfo) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * A new info sheet starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for one item. Present artist, album and year go in one pair of
     * parentheses, comma separated, in that order: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)". With no title the URI is used alone. A non-empty label is
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                int    parenCount  = 0;
                String artistLabel = audioItem.artist;
                String albumLabel  = audioItem.album;
                String yearLabel   = audioItem.year;
                boolean hasArtist  = (artistLabel != null && artistLabel.length() > 0);
                boolean hasAlbum   = (albumLabel  != null && albumLabel.length()  > 0);
                boolean hasYear    = (yearLabel   != null && yearLabel.length()   > 0);

                trackLabel += audioItem.title;

                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    parenCount++;

                    if (hasArtist) {
                        trackLabel += artistLabel;

                        if (hasAlbum) {
                            trackLabel += ", " + albumLabel;
                        }

                        if (hasYear) {
                            trackLabel += ", " + yearLabel;
                        }
                    } else if (hasAlbum) {
                        trackLabel += albumLabel;

                        if (hasYear) {
                            trackLabel += ", " + yearLabel;
                        }
                    } else if (hasYear) {
                        trackLabel += yearLabel;
                    }

                    // parenCount is at most 1 here, so exactly one closing parenthesis is added.
                    while (parenCount-- > 0) {
                        trackLabel += ")";
                    }
                }

                // Items that carry their address in the label get the URI appended after a space,
                // so "Song (Ann)" becomes "Song (Ann) " followed by the URI.
                if (audioItem.includesUriInLabel()) {
                    // Label contains URL
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                // No title. Use URI.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        // An item with no title and no address gives an empty text, for the callers' fallback.
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at itemId, not a live stream,
     * and for the ringtone type a device with telephony. The first failed check shows a long
     * toast; only when all pass is SetRingtoneService started with the item, the playlist's folder
     * and the type, and its outcome comes back as a broadcast.
     */
    private void setRingtone(final int itemId, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                // An index the playlist does not accept, such as the -1 left when no request is
                // pending, gives a null item and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Can't use streaming audio as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't assign ringtone if not on phone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the sound
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.melmevel.song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative index is ignored, so a failed URI lookup passed in from AudioCacheServiceReceiver
     * starts nothing.
     */
    @Override
    public final void onTrackSelected(int itemId) {
        if (itemId >= 0) {
            playTrackAt(itemId);
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and 11-19 cache actions, and must match the cases in onContextItemSelected. The item id carries
	 * the playlist index.
	 */
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add 'Track info' item
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }

            // The cache entries apply to remote items that are not live streams and follow the
            // item's cache state. Pause and stop apply to the row the service is on.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive() &&
                    audioCacheService != null) {
                // The cache service is asked about the item's URI; which entries appear depends on
                // whether it is downloaded and on its download status.
                CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                if (cacheItem.downloaded) {
                    // A row counts as playing only when the service holds a playlist that is the
                    // same as this one and the row is that playlist's current index.
                    boolean playingItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (playingItem && audioService.isPlaying()) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add(14, itemId, 0, R.string.audio_context_menu_play);
                    }
                    // Stop is offered only while the service is not already stopped on this row.
                    if (playingItem && !audioService.isStopped()) {
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, itemId, 0, R.string.audio_context_menu_reset_progress);
                    menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.status == CacheItem.Status.QUEUED ||
                        cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    // A queued or running download can only be cancelled; no play or delete
                    // entries are added then.
                    menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    // Anything neither downloaded nor downloading gets download-and-play, download
                    // only and stream.
                    menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                    menu.add(15, itemId, 0, R.string.audio_context_menu_stream);
                }
            }
        }
    }

	/**
	 * Selects itemId in the playlist, hands the playlist to the service with start position 0,
	 * then sends the service's play action carrying the index. The item is read through the
	 * adapter, so with no adapter or no service only the playlist's current index changes. If not
	 * yet bound it binds with the same intent; otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ?
            adapter.getItem(itemId) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStartPlaying(false);

            // Start playing track on a thread.
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", itemId);
            startService(startIntent);

            // Dropping the cached title view makes updateSeekBar look it up again and reload the
            // now-playing text.
            titleView = null; // Invalidate
            if (!serviceBound) {
                // Bind service to activity
                bindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Connection to the playback service. On connect it shares the playlist with the service: if
     * the service already holds the same list, the activity adopts the service's object so both
     * see one index; if the service holds none or an empty one, it receives the activity's list. A
     * paused service starts the blinking time, and the shuffle and repeat icons are redrawn from
     * the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
	    @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the cast expects the
            // BinderWrapper that AudioService returns.
            audioService = (AudioService) ((BinderWrapper) service).reference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);
                }

                // A refresh requested before the connection plays the first track now and is
                // cleared.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);

                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * Connection to the cache service: once connected it names this activity's pending download
     * file and starts a sync of cache records against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((BinderWrapper) service).reference.get();
            cacheBound = true;

            audioCacheService.setPendingFile("Audio204209_cache.dat");

            // Start cache synchronisation
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A pending cache request is dropped together with the connection.
            cacheBound           = false;
            pendingCacheRequest  = null;
        }
    };

    /**
     * Starts the cache sync anew, on connect, on a new list while bound and on the cache service's
     * LOADED, cancelling one still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Looked up on first use; if the layout has no such view the label is skipped.
     */
    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

	/**
	 * Asks the playlist manager to rebuild the list from resources. An expander-built list with
	 * the stored modes is placed in the manager's static slot before the EXPAND request is sent
	 * with the resource array ids and the file name, and SAVE_AFTER_EXPANDING asks for the result
	 * to be written. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
	 * which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
        Intent startIntent = new Intent(
                "com.melmevel.song.Audio204209.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio204209_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio204209/playlist_679890_584538_204209";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio204209_PlaylistManager.setCurrentPlaylist(expander.build());

        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Audio204209_track_files);
        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Audio204209_track_titles);
        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             R.array.Audio204209_track_descriptions);
        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             R.array.Audio204209_track_types);
        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME",
                             "Audio204209_playlist.json");
        startIntent.putExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(startIntent);

        startRefreshAnimation();
    }

	/**
	 * Handles the control strip. Play resends the playlist and its current index with player type
	 * 0; pause and stop send the service's actions. Previous and next go to the service only while
	 * it plays this playlist; otherwise they just move the local cursor and redraw the list.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start playing track on a thread.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    startIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX",
                                         playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist or absent, the buttons move this list's
                // cursor without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Move the playlist back one item and update the list view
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Advance the playlist to next item and update the list view
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

                    default: { }
                }
            }
		}
	}

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant for
     * this, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        // Only Phones can receive telephone calls
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The menu group selects the action and the item id carries the playlist index, as set in
     * onCreateTrackContextMenu. An item id of -1 goes to the superclass. Every recognised group reports
     * the event as handled, even when a disabled flag or a missing playlist means nothing
     * happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didSomething;

        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; once held, the storage
                        // permission step follows. Without it the system settings screen is
                        // offered, and onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                    }

                    break;

                case 2: // Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                        }
                    }

                    break;

                case 3: // Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                        }
                    }

                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text comes from buildTrackLabel; an empty label falls
                                // back to listening_to with the unknown-track label.
                                String listeningTo = buildTrackLabel(audioItem);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ResourceHelper.getLabel(this, unknownLabelRes));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem requestItem = playlist.getItem(itemId);
                        if (requestItem != null) {
                            requestItem.source.isLive();
                            // gettingTrackInfo is set before the progress dialog is shown, because
                            // onPrepareDialog reads it to start the matching loader.
                            gettingTrackInfo = requestItem;

                            // Display progress bar
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are queued. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it.
                        // Cases 11 and 12 differ only in the third download argument and the
                        // AUTOPLAY extra; with autoplay, AudioCacheServiceReceiver starts the
                        // track once it is cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; there is no intent route for it.
                case 13: // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Play and stream both go through playTrackAt, which starts the item at its index.
                case 14: // Play
                    playTrackAt(itemId);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are left alone.
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;

                // For the playing row the service seeks to 0 and the cached progress is reset; for
                // any other row only the stored progress is reset, and only with a bound cache
                // service. The list is redrawn when either happened.
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean playingItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playingItem) {
                            audioService.startPosition = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);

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

                // Removes the cached file, directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19: // Remove
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.melmevel.song.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.melmevel.song.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by every recognised group after its break.
            didSomething = true;
        } else {
            didSomething = super.onContextItemSelected(item);
        }

        return didSomething;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml: with lastBadHtml "x", URI "x"
     * gives false and URI "y" gives true. A null URI also gives false, so that stream opens the
     * sheet without a fetch.
     */
    private boolean isNewTrackHtml(String audioUri) {

        return ((audioUri != null) &&
            !audioUri.equals(lastBadHtml));

    }

    /**
     * False unless the cache service is bound and the URI is non-empty; CacheSyncTask reads false
     * as a missing file.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * OK and Cancel share onClickListener, which tells them apart by the button constant;
     * dismissing with back or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                           DialogInterface.OnClickListener onClickListener,
                                           DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void savePlaylistFile() {
		Intent saveIntent = new Intent(
				"com.melmevel.song.Audio204209.PlaylistManager.action.SAVE",
				null, this, Audio204209_PlaylistManager.class);

		saveIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204209_playlist.json");

		// The manager reads the list from its static slot, so it is set before the SAVE request is
		// sent. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
		Audio204209_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist, so another list's playback
        // shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color. Any other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // A later setColorFilter replaces the earlier one, so the accent filter on the
                    // next line is what the icon shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                // SHUFFLE only changes the tint and keeps the drawable already set.
                case SHUFFLE:
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when turning shuffle on, then does the same
     * for the service's list unless that list already has the same order as the local one. The
     * mode name is committed to the shared file that getShuffleMode reads, and the toast shows
     * only for a non-empty message, so menu calls passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update mode

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Mix up playlist
                playlist.shuffle();
            }
        }

        Playlist currentServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Mix up playlist
                if (playlist == null || !currentServicePlaylist.hasSameOrder(playlist)) {
                    currentServicePlaylist.shuffle();
                }
            }
        }

        // Update icon
        updateShuffleIcon(shuffleMode);

        // Save preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the icon and commits the mode name
     * under REPEAT_MODE, where getRepeatMode reads it back. Unlike shuffle, track order is not
     * touched.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update flag
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update icon
        updateRepeatIcon(repeatMode);

        // Update preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen; the result code is not read, the permission is
        // checked again instead. If granted and a request is pending, the chain continues with the
        // storage step; otherwise the pending pair is dropped.
        if (requestCode == REQUEST_GRANT_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // We have permission, so do the thing
                    handleStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // Permission needed to write Ringtone was not granted.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds each managed dialog once. The info sheet's inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels a running loader and removes the dialog, so it is
     * built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Stop fetching track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced to show in the toolbar with the share icon.
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The refresh action is kept only when the list can be refreshed; an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The three-argument superclass method is given the inflater, and its result is returned.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Cancels any running lookup and clears the open request before dropping the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

        audioService = null;
	}

    /**
     * didSomething decides whether the superclass also sees the item: share, stop, refresh and
     * go-to-current-track always count as handled, the repeat items only with a playlist, and the
     * shuffle items never, so those also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        boolean didSomething = false;
        switch (itemId) {
            case R.id.share: {
                String listeningTo = "";
                // With a prepared service the share text is its now-playing text, unless that is
                // empty or equals no_track, plus the URI for items that carry it. Otherwise the
                // text is built from this list's current item. Either path can end empty, which
                // falls back to the unknown label.
                if (audioService != null && audioService.isPrepared()) {
                    String audioName = audioService.getNowPlayingText();
                    if (audioName != null && audioName.length() > 0 &&
                            !audioName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, audioName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.includesUriInLabel()) {
                        // Label contains URL
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackLabel(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ResourceHelper.getLabel(this, unknownLabelRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                didSomething = true;

                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                didSomething = true;
                break;
            }

            // Saves the scroll position, then asks the manager to rebuild the list.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();

                didSomething = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    didSomething = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    didSomething = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    didSomething = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;
            }

            default: { }
        }

        if (!didSomething) {
            didSomething = super.onOptionsItemSelected(item);
        }

        return didSomething;
    }

    @Override
	protected void onPause() {
        super.onPause();

		// Saves the first visible row, playback state and current track each time the activity
		// leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

    /**
     * For DIALOG_TRACK_INFO, each of the artist, album, year, stream and description sections is
     * shown only when its field is non-empty, heading and divider included. For DIALOG_PROGRESS it
     * starts the lookup for gettingTrackInfo: stream metadata for live items, an asset loader for
     * assets and a file loader otherwise; each path ends by posting the info sheet.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // A null or empty title still gets a placeholder, since the title section
                        // is never hidden.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line    = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line  = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line  = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line  = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line  = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_PROGRESS) {
            final AudioItem requestItem = gettingTrackInfo;
            if (requestItem != null) {
                // Live items need stream metadata from the network; other items are read from
                // their file or asset.
                if (requestItem.source.isLive()) {
                    // Get shoutcast metadata
                    if (isNewTrackHtml(requestItem.uri)) {
                        // A stream URI equal to lastBadHtml skips the network fetch and shows the
                        // dialog with ShoutcastInfo.empty().
                        gettingTrackInfo = requestItem;

                        InfoFetchTask.SongRequestListener receivedListener = new InfoFetchTask.SongRequestListener() {
                            @Override
                            public void onSongInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(requestItem, shoutcastInfo);
                            }

                            @Override
                            public void onRequestError(String htmlData, int htmlCode) {
                                // A failing stream is remembered, and the sheet still opens with
                                // ShoutcastInfo.empty(), showing only the item's own title and
                                // description.
                                lastBadHtml = requestItem.uri;
                                showTrackInfo(requestItem, ShoutcastInfo.empty());
                            }
                        };

                        // Get metadata from audio stream
                        InfoFetchTask infoFetchTask = new InfoFetchTask(receivedListener);
                        // Kept so the progress dialog's cancel handler can stop it.
                        trackInfoTask = infoFetchTask;
                        infoFetchTask.execute(new String[]{requestItem.uri});
                    } else {
                        showTrackInfo(requestItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = requestItem;

                    // Called by the asset or file loader; a null info leaves artist, album and
                    // year null, which hides their sections. description is never assigned here,
                    // so the sheet always shows the item's own description.
                    TrackInfoListener infoReceivedListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String  album           = null;
                            String  artist          = null;
                            String  year            = null;
                            String  shoutcastLabel  = ShoutcastInfo.empty().getTitle();
                            String  description     = null;

                            if (info != null) {
                                artist = info.artist;
                                album = info.album;
                                year = info.year;
                            }

                            // Cleared before posting, as in showTrackInfo.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                final String finalDescription = description;
                                final String finalAlbum = album;
                                final String finalArtist = artist;
                                final String finalYear = year;
                                final String finalShoutcastLabel = shoutcastLabel;

                                // showDialog must be called on main thread
                                handler.post(new Runnable() {
                                    public final void run() {
                                        // Dismiss progress bar
                                        removeDialog(DIALOG_PROGRESS);

                                        // Show track info dialog
                                        trackTitle = requestItem.title;
                                        trackAlbum  = finalAlbum;
                                        trackArtist = finalArtist;
                                        trackYear   = finalYear;
                                        trackShoutcast = finalShoutcastLabel;
                                        if (finalDescription != null && finalDescription.length() > 0) {
                                            trackDescription = finalDescription;
                                        } else {
                                            trackDescription = requestItem.description;
                                        }
                                        trackInfoScrollY  = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by path under the playlist's folder: folder "music" and
                    // URI "a.mp3" give "music/a.mp3"; an empty or null folder leaves the URI as it
                    // is.
                    if (requestItem.isAsset()) {
                        // This is an asset
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(infoReceivedListener);
                        trackInfoTask = assetInfoLoader;
                        try {
                            String assetUri = requestItem.uri;

                            String assetFolderName = playlist != null ? playlist.folder : null;
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                assetUri = assetFolderName + "/" + assetUri;
                            }

                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the sheet still opens with just the
                            // item's title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                // showDialog must be called on main thread
                                handler.post(new Runnable() {
                                    public final void run() {
                                        // Dismiss progress bar
                                        removeDialog(DIALOG_PROGRESS);

                                        // Show track info (or not)
                                        trackTitle = requestItem.title;
                                        trackAlbum  = "";
                                        trackArtist = "";
                                        trackYear   = "";
                                        trackShoutcast = ShoutcastInfo.empty().getTitle();
                                        trackDescription = requestItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by URI on a background task.
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(infoReceivedListener);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{requestItem.uri});
                    }
                }
            } else {
                // With no request item the progress dialog is removed and a not-found toast is
                // shown.
                if (handler != null) {
                    // showDialog must be called on main thread
                    handler.post(new Runnable() {
                        public final void run() {
                            // Dismiss progress bar
                            removeDialog(DIALOG_PROGRESS);

                            Toast.makeText(Audio204209.this,
                                    getString(R.string.error_could_not_get_track_info_not_found),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; an unexpected repeat value checks
     * Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending item index, not a parameter, says which track to use. An empty result array, as
     * for a cancelled request, sets nothing. The pending pair is cleared afterwards for every
     * request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending ringtone flags
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The stored name wins: "ONE_TRACK" in the file gives ONE_TRACK, and a missing key gives OFF
     * through the default. The playlist, service and OFF fallbacks apply only when no preferences
     * object comes back. Enum.valueOf throws IllegalArgumentException for a stored name that is
     * not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE: a missing key gives SEQUENTIAL, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.melmevel.song.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
	protected void onRestart() {
		super.onRestart();

        // Resumes the session only for lists that go through the playlist manager.
        if (playlistExpandable) {
            SessionTracker.resumeSession();
        }
	}

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read back in onCreate, including "LastBad7Html". The scroll offset is
     * taken from the live sheet only while it shows; otherwise it is not saved and onCreate
     * restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

		state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		state.putString("TrackInfoTitle",   trackTitle);
		state.putString("TrackInfoAlbum",   trackAlbum);
		state.putString("TrackInfoArtist",  trackArtist);
		state.putString("TrackInfoYear",    trackYear);
		state.putString("TrackInfoShoutcast",  trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);
		// Saved so a refresh animation requested before the menu existed survives recreation.
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction",       needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",    playlistExpandable);
        state.putString ("StatusText",              statusText);
	}

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color, and the controls keep their background. An accent of -1 makes
        // applyThemeColors take the toolbar theme's color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible or the list is empty.
	 * These are the activity's own preferences, separate from the
	 * "com.melmevel.song.AudioActivity" file that holds the modes.
	 */
	private void savePreferences() {
        // With no layout manager nothing is saved, not even the playback state.
        if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				
			    if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleItem);
					
					// The playback state is stored by enum name, and the current index may be -1
					// when nothing is selected.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
			    }
			}
		}
	}
		
    /**
     * Same-as comparison against the service's list; false whenever audioService or the playlist
     * is null.
     */
    private boolean isPlayingCurrentPlaylist() {
		return ( (audioService != null) &&
				 playlist != null &&
				 playlist.isSameAs(audioService.getPlaylist()) );
	}

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepareComparison();
                // Both callers assign the field before calling, so playlist here is newPlaylist.
                // An equal list needs no repositioning; a service list that is not even the same
                // as the new one stays with the service, and the method returns without handing
                // anything over.
                if (!playlistFromService.isEqualTo(playlist)) {
                    if (!playlistFromService.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while its item there is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list by item, then by URI; if the track moved from index 2 to 5, either
                    // lookup gives 5. A null current item gives -1, and an invalid index leaves
                    // the new list's selection alone.
                    int servicePlaylistIndex = playlistFromService.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(playlistFromService.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Whenever the service already held a list, the new list takes over its playback
                // state before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new list goes to the service with start position 0 on every path that gets here,
            // also when the service held no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
	
    @Override
	protected void onStart() {
		// Reads the default play mode, binds the playback and cache services, registers the four
		// receivers and refreshes the seek bar. The bind flags make a second onStart before onStop
		// bind nothing more.
		super.onStart();

        // Set player type from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind this activity to audio service
		if ((!serviceBound) && (!bindRequested)) {
			// bindRequested is set before binding, so a bind still waiting for onServiceConnected
			// is not requested again and onStop still unbinds it.
			bindRequested = true;
			
			// The START action with player type 0 goes along with the bind; BIND_AUTO_CREATE
			// creates the service when it is not running.
			Intent startIntent = new Intent("com.melmevel.song.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
			
	        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind this activity to audio cache service
        if (!cacheBound) {
            // cacheBindRequested lets onStop unbind a cache bind that has not connected yet.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Register broadcast audioServiceReceiver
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
            IntentFilter filter = new IntentFilter("com.melmevel.song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melmevel.song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerPrivateReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerPrivateReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melmevel.song.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.LOADED");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                registerPrivateReceiver(audioCacheServiceReceiver, filter);
            }
        }

        //
        // Update UI
        //

		updateSeekBar();
    }

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving, cancels cache sync,
		// unbinds both services, unregisters every receiver and drops cached views, undoing
		// onStart.
		super.onStop();

        if (playlistExpandable && !Audio204209_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Stop cache synchronisation
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbind audio service and unregister broadcast receivers
		if (serviceBound || bindRequested) {
			// A bind still pending or lost is released too. Both flags are reset so the next
			// onStart binds again.
			unbindService(playbackConnection);
			serviceBound  = false;
			bindRequested = false;
		}
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        //
        // Update UI
        //

        titleView = null; // Invalidate

        // Invalidate seek bar
        seekBar = null;

        // The refresh animation ends with the stop, and startProgressPending is cleared with it.
        stopRefreshAnimation();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives and responds to broadcasts from AudioService
     */
	public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Everything is ignored unless the service is playing this activity's playlist, so another
         * list's playback leaves this screen alone. State changes update title, buttons, seek bar
         * and blinking, then redraw the list; position changes move the seek bar; text changes set
         * the title; errors show their message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isPlayingCurrentPlaylist();

            if (isPlaying) {
                if ("com.melmevel.song.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name, which valueOf maps back to a
                    // PlaybackState.
                    String stateName = intent.getStringExtra("com.melmevel.song.extra.STATE");
                    intent.getIntExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing current playlist. Update.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    // Show current time
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before resetting.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    // Show current time
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopped current playlist. Revert to neutral state.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {

                                // The title is blanked unless it already shows no_track.
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    // Show current time
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused keeps the last position and blinks the time instead of resetting
                        // it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time while paused
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.melmevel.song.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update UI with new play position
                    if (seekBar != null) {
                        // Position updates are skipped while no seek bar is cached.
                        int position = intent.getIntExtra("com.melmevel.song.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if ("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // 'Now playing' text has changed
                    String nowPlayingText = intent.getStringExtra("com.melmevel.song.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. A non-empty one is blanked when the service is
                    // stopped and the title holds something other than no_track, so a stopped
                    // player does not keep showing the old name.
                    if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText); // Update title text view
                } else
                if (!"com.melmevel.song.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.melmevel.song.broadcast.ERROR".equals(action)) { // Error occurred
                    String errorMessage = intent.getStringExtra("com.melmevel.song.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // Update status text view
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.melmevel.song.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melmevel.song.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * list, apply the stored modes, sync it with the service and refresh the adapter; LOADED also
	 * saves it and restarts the blinking time for a paused service. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Playlist loaded
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist: the service is refreshed when it has no list or was on the one
                // being replaced.
                boolean needServiceRefresh =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio204209_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Data may have changed. Refresh the list adapter.
                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back to the file.
                    savePlaylistFile();

                    if (needServiceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    // A new list means new cache rows, so sync starts again while the cache
                    // service is bound.
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
            } else
            if ("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Playlist not loaded
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else
            if ("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // Playlist expanded
                // As in the LOADED case, evaluated against the old playlist before it is replaced.
                boolean forceReset =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio204209_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Data may have changed. Refresh the list adapter.
                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forceReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }

                // Stopped whether or not the manager supplied a list.
                stopRefreshAnimation();
            } else
            if (!"com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.melmevel.song.Audio204209.PlaylistManager.broadcast.ERROR".equals(action)) { // Error occurred
                String statusCode = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status comes as an enum name; only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING: // Couldn't expand playlist
                            stopRefreshAnimation();
                            break;

                        default: {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts: autoplay downloads start their track, LOADED
     * restarts the sync, and every broadcast in the filter redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download that asked for playback starts its track once the file is in the cache.
            if (("com.melmevel.song.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) &&
                    intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false) && playlist != null) {
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("com.melmevel.song.extra.FROM_URI")));
            }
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

    /**
     * -1 asks for the accent from the toolbar theme's active color; with no toolbar theme the
     * current accent stays. iconTint becomes the toolbar theme's inactive color when such a theme
     * exists, else the accent. Transport buttons, title and times get the accent, while shuffle
     * and repeat get iconTint as their off state.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // No accent color specified.
            // Extract color from the toolbar theme, if any.
            int toolbarThemeId = ThemeUtils.getResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getActiveColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // Reset before the theme lookup, so without a toolbar theme the icons share the accent.
        this.iconTint = this.accentColor;

        int toolbarThemeId = ThemeUtils.getResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // Extract toolbar icon color from the toolbar theme.
            iconTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control strip, wires the buttons, restores the track info and status state,
		// then picks the playlist source. If the manager is idle it decides whether the list is
		// expandable: expandable lists are loaded from the JSON file through the manager, others
		// are built at once from the resource arrays. If the manager is already loading, a fresh
		// start only checks expandability again and shows the refresh animation while it expands.
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio204209_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Audio controls not loaded
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (this.unknownLabelRes == -1) {
            this.unknownLabelRes = ResourceHelper.getUnknownLabelRes(this);
        }

        // True when a track info request or sheet existed before recreation; it makes the load
        // below ask for metadata with no cached age.
        boolean trackInfoShownAgain = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                // Track info dialog will be seen again
                trackInfoShownAgain = true;
            } else {
                if (showingTrackInfo) {
                    // Track info dialog will be seen again
                    trackInfoShownAgain = true;
                }
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear   = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText); // Restore
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh is never pending at creation.
        pendingPlaylistRefresh = false;

        // A new load or build starts only while the manager is not loading, so a load already
        // running is not sent again.
        if (!Audio204209_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio204209_track_types,
                    R.array.Audio204209_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Expand playlist and load metadata for all audio tracks
                long maxAge = 0;

                if (!(showingTrackInfo || trackInfoShownAgain)) {
                    // Accept metadata up to one day old unless track info is showing or pending
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // Load playlist
                Intent loadIntent = new Intent("com.melmevel.song.Audio204209.PlaylistManager.action.LOAD",
                        null, this, Audio204209_PlaylistManager.class);

                loadIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME",
                        "Audio204209_playlist.json");
                // The age limit travels with the LOAD request and the file name; the manager
                // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadIntent.putExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(loadIntent);
            } else {
                // Get playlist items from raw resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.storageKey = "Audio204209/playlist_679890_584538_204209";

                // Non-expandable lists are built here from the four resource arrays with the
                // stored modes, so the adapter can be set at once without the manager.
                Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(this,
                        R.array.Audio204209_track_files,
                        R.array.Audio204209_track_titles,
                        R.array.Audio204209_track_descriptions,
                        R.array.Audio204209_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // Data may have changed. Refresh the list adapter.
                setupRecyclerAdapter();
            }
		} else {
            // On a fresh start during a load, expandability is checked again so the refresh action
            // appears; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                // Force check the playlists resources
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio204209_track_types,
                        R.array.Audio204209_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio204209_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// The hardware volume keys change music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

		SessionTracker.startSession();

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. For a prepared service it sets the maximum to the duration, shows position and
     * total time ("0:00" for -1), restarts the once-a-second updater while playing and sets the
     * play and pause buttons. The listener forwards only user drags.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist = (audioService != null) &&
                    isPlayingCurrentPlaylist();

            seekBar.setEnabled(isCurrentPlaylist);

            if (audioService != null && isCurrentPlaylist) {
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title view dropped after starting a track is refilled with the service's
                    // now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get current seek position
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Get duration
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater loop, which stops itself once playback stops.
                    if (audioService.isPlaying()) {
                        // If playing, update SeekBar every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
                        // Progress set by code, such as by the updater, is ignored; a drag always
                        // updates the time label but seeks only while the service is on this
                        // playlist.
                        if (byUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Each call scrolls
     * back to the row stored by savePreferences, 0 when none was stored.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            int layoutId = R.layout.audio_list_row_audio204209;

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, // Context
                        this, // TrackSelectListener
                        this, // ContextMenuListener
                        playlist, // Playlist
                        layoutId)); // Layout resource
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Refresh list from service
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                // The first track starts when the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this list, is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    // Stopped, or paused on another playlist. Play the first track.
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204209_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // Disable custom window color
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // Enable toolbar
    }

    @Override
    protected boolean isDetailActivity() {
        return false; // This activity is a top-level activity
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private void startRefreshAnimation() {

        // With no refresh item yet, the request is recorded and onCreateOptionsMenu starts it once
        // the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the action view and any pending start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressPending = false;
    }

    /**
     * One Toast is created lazily and reused: each call replaces its text and shows it again. Null
     * or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Display text in message based toast
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package.
     * OK opens it with REQUEST_GRANT_PERMISSION, and onActivityResult continues from the recorded
     * pair; Cancel, back or any other button drops the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request WRITE_SETTINGS permission.
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                grantIntent.setData(Uri.parse("package:com.melmevel.song"));
                                Audio204209.this.startActivityForResult(grantIntent, REQUEST_GRANT_PERMISSION);
                                break;
                            }

                            default: {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Handle cancelled as Cancel
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * fields through activity, which startCacheSync sets before execute. It returns whether any
     * record changed, and onPostExecute redraws the list only then and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio204209 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isUpdated;

            // With no playlist or no cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded record is kept only when storage is available and its file exists;
                // with storage unavailable the test fails for each item, so every downloaded
                // record is marked not downloaded.
                boolean validateFiles = CacheSettings.isStorageAvailable();
                boolean resumePendingDownloads = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // which the loop matches against each row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    isUpdated = false;

                    // isCancelled is checked on each pass, so a newer sync or onStop can stop the
                    // loop between items.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(validateFiles && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);

                                    isUpdated = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;

                                // Queued downloads are sent again when downloads are allowed; a
                                // PLAYING or STREAMING record that is not the service's current
                                // row on this list becomes STOPPED.
                                if (resumePendingDownloads &&
                                        cacheItemStatus == CacheItem.Status.QUEUED) {
                                    // Reschedule download
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (
                                        (cacheItemStatus == CacheItem.Status.PLAYING ||
                                                cacheItemStatus == CacheItem.Status.STREAMING) &&
                                                (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Mark cached item as stopped
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

                                    isUpdated = true;
                                }
                            }

                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Update player status for cached item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        isUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        isUpdated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        isUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file check runs; statuses are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    isUpdated = false;

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(validateFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);

                                isUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                isUpdated = false;
            }

            // Boxed for AsyncTask's Object result and unboxed in onPostExecute.
            return new Boolean(isUpdated);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object isUpdatedObject) {
            Boolean isUpdated = (Boolean)isUpdatedObject;

            // A cancelled task leaves the list alone even if it changed records, since a newer
            // sync or onStop has taken over.
            if (!isCancelled() && isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
