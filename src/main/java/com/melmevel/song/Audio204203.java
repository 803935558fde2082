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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the toolbar buttons and also the adapter's
 * track-select and context-menu callback, which is why setupList passes this three times to
 * PlaylistAdapter.
 */
public class Audio204203 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, the activity's own file, which saveListPosition uses for listIndex,
	 * playerState and currentTrack.
	 */
	private static final String PREFS_NAME = "com.melmevel.song.AudioActivity";

	// Saved instance states
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The scroll key is
	 * written only while the info sheet is open, so onCreate reads it with a default of 0.
	 */
	private static final String STATE_LASTBAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Dialog IDs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * IDs for the managed dialogs. showDialog leads to onCreateDialog the first time and to
	 * onPrepareDialog on every showing.
	 */
	static final int PROGRESS_DIALOG = 3;

	// Intent request codes
	private static final int SYSTEM_SETTINGS_REQUEST = 50;

	// Permission type values for requesting specific permissions
	private static final int PERMISSION_RINGTONE = 1;
	/**
	 * Used both as the pending permission type and as the request code passed to
	 * requestPermissions, so onRequestPermissionsResult switches on these same values to choose
	 * the sound type.
	 */
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * A context menu entry's group id selects the action in onContextItemSelected, and its item id
	 * carries the playlist position. The group values must therefore stay distinct from one
	 * another.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	// Context menu and share options
	private static final boolean RINGTONE_ENABLED = true;
	/**
	 * Build-time switches, copied into the per-instance flags ringtoneEnabled through
	 * shareMenuEnabled that the menus actually read.
	 */
	private static final boolean NOTIFICATION_ENABLED = true;
	private static final boolean ALARM_ENABLED = true;
	private static final boolean SHARE_ENABLED = true;
	private static final boolean SHARE_OPTIONS_TITLE_ENABLED = true;

	private static boolean initialFlag = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

	// Colors
	private int toolbarColor;    // Swatch color
	/**
	 * Default tints, replaced in applyThemeColors once the toolbar theme or a swatch text color is
	 * known.
	 */
	private int activeColor = -536870913;     // Text and active button tint
	private int inactiveColor = -536870913;   // Tint for inactive indicator buttons

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected clears
	 * serviceBound but leaves this reference as it is.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindRequested is set as soon as bindService is called, so onStop unbinds even if the
	 * connection has not completed yet.
	 */
	private boolean cacheServiceBound, cacheBindRequested;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * At most one scan is kept: startCacheScan cancels the previous one before starting a new one,
	 * and onStop cancels it and sets this field to null.
	 */
	private CacheScanTask cacheScanTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog has work to do. It is
	 * saved as a Parcelable so that a recreated activity can resume the same lookup.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info loader, kept so cancelling the progress dialog, cancelTrackInfoRequest and
	 * onDestroy can stop it.
	 */
	TrackInfoLoader trackInfoLoaderTask;
	/**
	 * Address of the last station whose info request failed. It is written from the loader's error
	 * callback, and volatile makes that write visible to other threads. isDifferentFromLastHtml
	 * uses it to skip a second fetch for the same station.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is managed by Audio204203_PlaylistManager rather than built from
	 * local resources. It decides whether onStop saves the playlist and whether onRestart resumes
	 * the session.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupList starts track 0 and then clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean configChangeRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only when the refresh action is kept in the menu, otherwise null. That is why the start
	 * and stop animation methods check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True from the moment the info sheet is requested until OK or cancel. onPrepareDialog fills
	 * the sheet only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. It can be replaced by the service's own instance on connect, or by
	 * the manager's playlist when a LOADED or EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	private ServiceHandle serviceHandle;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the unknown label resource has not been looked up yet; onCreate fills it once.
	 */
	int unknownLabelRes = -1;
	/**
	 * -1 in both fields means no request is pending. Otherwise they carry the sound type and row
	 * across the confirmation dialog, the system settings screen and the permission result.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the text of the current one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneEnabled = RINGTONE_ENABLED;
	private boolean notificationEnabled = NOTIFICATION_ENABLED;
	private boolean alarmEnabled = ALARM_ENABLED;
	private boolean shareEnabled = SHARE_ENABLED;
	private boolean shareMenuEnabled = SHARE_OPTIONS_TITLE_ENABLED;
	/**
	 * Phase of the pause blink: each tick applies the current phase and then flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, on the main thread, so runnables posted from
	 * loader callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Receives the player service. On connect it reconciles the two playlists and refreshes the
	 * playback controls and mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a BinderWrapper whose reference yields the service instance, which
			// works only because the service runs in this process.
			audioService = (AudioService) ((BinderWrapper) service).reference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service that is already paused when we connect makes the current time start
			// blinking at once, matching the Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Share the playlist with the service, or take over the service's copy of it
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// If the service holds the same playlist, the activity adopts the service's
					// instance so both share one index and state, and the adapter is pointed at
					// it. A different non-empty service playlist is left alone, and the activity
					// keeps its own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setStartPlaying(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks, so it takes the activity's playlist. Its start
					// position is reset and its start-playing flag is cleared, so handing it over
					// does not begin playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
				}

				// A refresh that was waiting for the service starts from the first track now that
				// the service is available.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateModeIndicators();
		}

		// Received when the service unexpectedly disconnects.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, so onStart's check on serviceBound and
			// serviceStartRequested decides whether to bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same in-process BinderWrapper cast as the player connection.
			cacheService = (AudioCacheService) ((BinderWrapper) service).reference.get();
			cacheServiceBound = true;
			// The cache service is given this activity's cache data file name before the first
			// scan runs against it.
			cacheService.setPendingFile("Audio204203_cache.dat");
			startCacheScan();
		}

		// Received when the service unexpectedly disconnects.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Both the bound flag and serviceHandle are dropped when the cache service goes away.
			serviceHandle = null;
		}
	};

	/**
	 * Starts the cache scan anew, on connect, on a new list while bound and on the cache service's
	 * LOADED, cancelling one still running.
	 */
	private void startCacheScan() {
		if (cacheScanTask != null) {
			// cancel(true) interrupts the old task. Its loop checks isCancelled on every row, and
			// a cancelled AsyncTask calls onCancelled instead of onPostExecute, so it cannot
			// redraw the list afterwards.
			cacheScanTask.cancel(true);
		}
		cacheScanTask = new CacheScanTask();
		cacheScanTask.execute();
	}

	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time according to blinkOn and then flips it. A stopped
			// blink can therefore leave the view hidden, which is why stopTimeBlink sets it
			// visible again.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Update the seekbar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Moves the seek bar to the service position and then posts itself again after 1000
			// ms, but only while the service is playing. Once playback pauses the chain ends, and
			// updatePlaybackUi restarts it. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Check progress again in 1 second, continue updating until pause
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs on a background thread and reconciles the cache records for every playlist row with the
	 * files on disk and with the player's state. It returns whether any record changed, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheScanTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			// With no playlist or no cache service there is nothing to check, and the result is
			// false.
			if ((playlist != null) && (cacheService != null)) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (audioService != null) {
					// activeItem is an empty item when the service plays another list, so matches
					// fails for every row and no row is treated as the current track.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem activeItem = (isCurrentPlaylist) ? (audioService.getCurrentItem()) : (AudioItem.empty());
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.matches(activeItem);
							if (cacheService.contains(fromUri)) {
								// Check if file is missing
								CacheItem cacheItem = cacheService.getItem(fromUri);
								// A downloaded flag is cleared when storage is unavailable or the
								// file is gone. For example, with storage unmounted every
								// downloaded row is reset, even though its file may still exist.
								if (cacheItem.downloaded && !(storageAvailable && cachedFileExists(fromUri))) {
									cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// Queued downloads resume only while downloading is allowed, and
								// only for downloadable items that are not live. Otherwise a row
								// still marked PLAYING or STREAMING that is not the service's
								// current track is set back to STOPPED.
								if (downloadAllowed && (cacheStatus == CacheItem.Status.QUEUED)) {
									// Resume any queued downloads
									if (item.isDownloadable() && !item.source.isLive()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (((cacheStatus == CacheItem.Status.PLAYING)
										|| (cacheStatus == CacheItem.Status.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									// No longer playing current track
									cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped service leaves the
							// status unchanged. These branches mark the scan as changed every time
							// they run, even when the status was already the same.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only missing files are checked; playback statuses
					// are not touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							// Check if file is missing
							if (cacheService.contains(fromUri) && cacheService.getItem(fromUri).downloaded
									&& !(storageAvailable && cachedFileExists(fromUri))) {
								cacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background result is always a Boolean, so the cast holds. The cancel check stops
			// a superseded scan from redrawing the list.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Null or empty addresses count as not cached. Otherwise the answer comes from the file path
	 * that the cache service maps the address to.
	 */
	private boolean cachedFileExists(String fromUri) {
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Called from loader callbacks, possibly off the main thread. It clears the task references at
	 * once and posts the dialog work to the handler. The sheet fields are set before showDialog
	 * because onPrepareDialog reads them to fill the views.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Install the info so it is available if dialog is destroyed/re-created by orientation change
		trackInfoLoaderTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					// Compared by reference with ShoutcastInfo.empty(), which is what the error
					// paths pass, so any other info object fills the station section.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String newline = System.getProperty("line.separator");
						// The stream's current title goes below the item title after a blank line.
						// For example, item title A and stream title B give A, newline, newline,
						// B.
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. The listener line formats the current
						// and unique counts, and the peak, max and bitrate each get a line of
						// their own.
						String statusString = (info.status != 0) ?
								(getString(R.string.metadata_status_online))
								: (getString(R.string.metadata_status_offline));
						String listeners = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = statusString
								+ newline + listeners
								+ newline + peakListeners
								+ newline + maxListeners
								+ newline + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Stations carry no tags, so artist, album and year stay empty and their
					// sections are hidden; the description comes from the playlist item.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills the sheet only
					// while it is true.
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stops a running track info lookup, as onDestroy does.
	 */
	void cancelTrackInfoRequest() {
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}
		gettingTrackInfo = null;
	}

	/**
	 * The info sheet is filled in onPrepareDialog, so an open sheet is shown again to refill it.
	 */
	void updateTrackInfo() {
		if (showingTrackInfo) {
			showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * A new info sheet starts at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Replaces the refresh item's icon with the progress layout. Without a menu it only records
	 * the request, which onCreateOptionsMenu carries out later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Menu ready: show animation
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Menu not ready: flag to show animation as soon as available
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when the menu is absent, so a later onCreateOptionsMenu will not
	 * start an animation that is no longer wanted.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTimeBlink() {
		// Requires both the timer and the time view. It stops the blink and forces the time
		// visible, since the last tick may have hidden it.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * onStop drops the seekBar reference, so it is looked up again here before being reset.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Reads the persisted modes rather than the playlist, so the indicators match what the menus
	 * and buttons show.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. If
	 * the service holds an unrelated playlist, the method returns and leaves it alone.
	 */
	private void setPlaylistAssigned(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				if (!current.isEqualTo(this.playlist)) {
					// The service's list is neither equal to the activity's playlist nor the same
					// list as the new one, so it is playing something else and nothing is handed
					// over.
					if (!current.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by address. For example, after a reload that
					// moves the playing track from row 2 to row 5, the lookup gives 5.
					int index = current.getCurrentIndex();
					// If the selection does not match the service's item, select the service's item instead
					if ((index == -1)
							|| !(AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found stays -1 and fails this check, so the new list
					// keeps its own selection.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the rows show the right play
				// or pause state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, or had one the same as or equal to the new
			// list; in both cases the service takes the new list with its start position reset.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Rebuilds the seek bar, time texts, title and play/pause buttons from the service. All of it
	 * is done only when the service plays this activity's playlist; otherwise the seek bar is
	 * disabled.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop nulls the reference and the views may be new
		// after recreation.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// Seekbar
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when titleView is null. playTrackAt and onStop
					// null it so that the next call here rewrites the title.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Total duration
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// State
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Idle or in error
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. User drags seek the service only while
				// it plays this list, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					/** Fired when the progress level has been changed. Applies to touch or arrow key changes. **/
					@Override
					public void onProgressChanged(SeekBar unused, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar unused) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg) {
					}
				});
				// Called only on this branch, so the buttons change only while the service is on
				// this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Service cleared
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * False when either side is missing. Otherwise isSameAs decides whether the service plays this
	 * activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean is = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist current = audioService.getPlaylist();
			is = (playlist.isSameAs(current));
		}
		return is;
	}

	/**
	 * Write-settings access needs explicit approval only from Android 6.0 (API 23) on; older
	 * versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * A device with no telephony radio reports PHONE_TYPE_NONE and cannot take a ringtone. If the
	 * telephony service is unavailable the device is assumed to have a phone.
	 */
	private boolean hasPhoneHardware() {
		boolean ok = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			ok = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return ok;
	}

	/**
	 * Records the pending type and row, then acts at once if storage permission is granted.
	 * Otherwise it shows a rationale dialog when the system asks for one, or requests the
	 * permission directly, with the type as request code so onRequestPermissionsResult can finish
	 * the job.
	 */
	private void requestStoragePermission(int type, int menuItemId) {
		// See if permission was previously granted
		pendingPermissionType = type;
		pendingPermissionItem = menuItemId;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Proceed; retry the permission request
										ActivityCompat.requestPermissions(Audio204203.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									// Negative falls through to default on purpose, so declining
									// and any other button both clear the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										// Abort
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Abort
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// Already has permission
			switch (type) {
				// Each permission type maps to the matching RingtoneManager type, and the pending
				// fields are cleared once the action has been handed off.
				case PERMISSION_RINGTONE:
					setTrackAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_SOUND:
					setTrackAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_SOUND:
					setTrackAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Opens the system screen where the user grants write-settings access to this package.
	 * onActivityResult then checks the result under SYSTEM_SETTINGS_REQUEST and continues to the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(int type, int menuItemId) {
		pendingPermissionType = type;
		pendingPermissionItem = menuItemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Open the system settings screen for this app
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.melmevel.song"));
								startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								// Abort
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Abort
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Needs mounted external storage, a playlist, a valid row and a track that is not live; a
	 * ringtone also needs phone hardware. Each failed check shows a toast instead. The work goes
	 * to SetRingtoneService with the item, its folder and the type.
	 */
	private void setTrackAsSound(int menuItemId, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(menuItemId)) {
					item = playlist.getItem(menuItemId);
				}
				if (item != null) {
					// getSoundTypeName throws for any type other than the three RingtoneManager
					// types, which are the only ones passed here.
					boolean live = item.source.isLive();
					if (live) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Use service so this will continue if activity is backgrounded
						if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Items that pass are handed to the service, which answers with the
							// RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens
							// for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melmevel.song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melmevel.song.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Selects the row and asks the service to play it. Nothing happens without an adapter item at
	 * the position or without a service reference.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// recyclerView is used without a null check, so this relies on onCreate having set it.
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			// Use service so this will continue if activity is backgrounded
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setStartPlaying(false);
				// The service gets the playlist first, so the TRACK_INDEX extra refers to that
				// same list.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Nulling titleView makes updatePlaybackUi write the new track's title.
				titleView = null;
				// If the connection was lost, the same play intent is used to bind again; the
				// connection callback then refreshes the controls.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Turns a RingtoneManager type into its label and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int type) {
		String name;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			name = getString(R.string.ringtone);
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			name = getString(R.string.notification_sound);
		} else if (type == RingtoneManager.TYPE_ALARM) {
			name = getString(R.string.alarm_sound);
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds the share and now-playing text. For example, title T with album A and year Y but no
	 * artist gives T (A, Y); an item that includes its address in the label adds a space and the
	 * address. Without a title the address alone is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				s = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses appear only when at least one of album, artist or year is
				// present, and the parts are joined with commas in that order.
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				}
				boolean episodic = item.includesUriInLabel();
				if (episodic) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					s = item.uri;
				}
			}
		}
		// An item with no title and no address gives an empty text, for the callers' fallback.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the RecyclerView and the ViewStub for the controls that onCreate
		// uses.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Order matters here. The controls must be inflated before their buttons are wired, and the
	 * list must exist before a locally built playlist is passed to setupList. Saved state is
	 * restored before the playlist is loaded because it decides the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio204203_activity_title);

		// Attach toolbar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ID that the inflated layout declares instead of giving it the stub's
			// ID.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Inflated toolbar layout: assign click handlers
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is expected in the layout; later code dereferences recyclerView without
		// checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label used when a track has no name is looked up once and then reused by both share
		// paths.
		if (unknownLabelRes == -1) {
			unknownLabelRes = ResourceHelper.getUnknownLabelRes(this);
		}

		// Rehydrate soonest
		boolean showingProgressDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LASTBAD_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Either an info lookup in progress or an open sheet counts as a dialog being
			// restored.
			showingProgressDialog = (gettingTrackInfo != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Load the playlist, either through the playlist manager or from local resources
		pendingRefresh = false;
		// If the manager is already loading, no second load is started. The playlist stays null
		// until its LOADED or EXPANDED broadcast arrives.
		boolean loading = Audio204203_PlaylistManager.isLoading(this);
		if (!loading) {
			// The track type and file arrays decide whether the playlist needs the manager or can
			// be built directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio204203_track_types,
					R.array.Audio204203_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), passed as MAX_AGE_MILLISECS. It
				// drops to 0 when a dialog is being restored.
				long maxAge = (!showingTrackInfo && !showingProgressDialog) ? 86400000L : 0L;
				Intent serviceIntent = new Intent("com.melmevel.song.Audio204203.PlaylistManager.action.LOAD", null,
						this, Audio204203_PlaylistManager.class);
				serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
				serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(serviceIntent);
			} else {
				// Populate from local resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio204203/playlist_679890_584538_204203";
				Playlist.PlaylistExpander filled = expander.withTrackResources(this, R.array.Audio204203_track_files,
						R.array.Audio204203_track_titles,
						R.array.Audio204203_track_descriptions, R.array.Audio204203_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = loadShuffleMode();
				filled.repeatMode = loadRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				setupList();
			}
		} else {
			// On a fresh start the expandability is computed here; after recreation the values
			// restored above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio204203_track_types,
						R.array.Audio204203_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation for an expansion already in progress; if the menu is not
			// ready yet, the request is deferred.
			boolean expanding = Audio204203_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshAnimation();
			}
		}

		// Use media stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		// The session started here is resumed in onRestart only when the playlist is expandable.
		SessionTracker.startSession();

		// Get display rotation
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			// Stays -1 when no display is available.
			displayRotation = disp.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Puts the playlist into the manager before sending SAVE with the file name that LOAD and
	 * EXPAND also use.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.melmevel.song.Audio204203.PlaylistManager.action.SAVE", null,
				this, Audio204203_PlaylistManager.class);
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
		// The playlist reaches the manager through this static setter, not through the intent, so
		// it must be set before startService.
		Audio204203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Saves the list scroll position and the selection in the activity's own preferences;
	 * setupList reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// With no fully visible row, NO_POSITION is stored as 0, so the list restores to the
			// top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state is stored by enum name, together with the current
						// index, which may be -1.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * row.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio204203);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll index
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// If service is not playing this playlist, start at first track
			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// A waiting refresh starts track 0 only if the service is stopped, or is paused on
				// a different list; an active or paused same list is left as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it survives both recreation and a later
		// launch.
		saveListPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
	 * an unknown stored name and never returns null, so the fallbacks below apply only when the
	 * preferences are unavailable.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is going through a configuration change; onPause clears it
		// again.
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-sheet and refresh state that onCreate reads back. The sheet's scroll offset
	 * is taken from the live view so that the reopened sheet returns to it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Loading task
		if (gettingTrackInfo != null) {
			// Saved only while a lookup is running; its presence in onCreate marks a progress
			// dialog to restore.
			outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(STATE_LASTBAD_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only when the sheet is open and inflated; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create this activity's options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share menu
		if (shareMenuEnabled) {
			// The share item is pinned to the action bar with its own icon.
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

		// Add refresh action if applicable
		if (needRefreshAction) {
			// Reference is retained so the progress animation can be started and stopped later
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Carries out a refresh animation that was requested before this menu existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// With the refresh action removed, the reference is dropped, so the animation methods
			// become no-ops.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the entry for the saved shuffle and repeat modes in their submenus each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Activate checkbox for current item in shuffle and repeat submenus
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Items this switch does not mark as handled also reach the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Pass to share intent
				String text = "";
				// While the service has a prepared track, the share text uses its now-playing
				// text, unless that text is empty or is the no_track placeholder.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					// Items that include their address in the label get the address appended after
					// a space.
					if (playingItem != null && playingItem.includesUriInLabel()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a prepared track, the selected row is described by formatNowPlaying.
					// If every source is empty, the unknown label is used.
					AudioItem selectedItem = playlist.getCurrentItem();
					text = formatNowPlaying(selectedItem);
				}
				if (text.length() == 0) {
					String name = ResourceHelper.getLabel(this, unknownLabelRes);
					text = getString(R.string.listening_to, name);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// Saves the scroll position before the expansion replaces the list, so the reload can
			// scroll back to it.
			case R.id.refresh: {
				saveListPosition();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so these items also go to the base class.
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
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// The entry always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		// Unhandled items, and the shuffle items, fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save the result. Its
	 * PLAYLIST_EXPANDED or ERROR broadcast ends the refresh animation.
	 */
	private void startPlaylistExpansion() {
		Intent serviceIntent = new Intent("com.melmevel.song.Audio204203.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio204203_PlaylistManager.class);
		// The expander carries the same storage key and modes as the local build in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio204203/playlist_679890_584538_204203";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The target playlist reaches the manager through its static setter before the EXPAND
		// intent is sent.
		Audio204203_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resources for the tracks to expand
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio204203_track_files);
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio204203_track_titles);
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio204203_track_descriptions);
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio204203_track_types);
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to save the list, which is why the EXPANDED
		// handler does not call savePlaylist itself.
		serviceIntent.putExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The animation starts only after startService has been called.
		startRefreshAnimation();
	}

	/**
	 * Yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the indicator, then persists it.
	 * The menu passes null, so only indicator taps show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffles the activity's playlist and persists the mode; switching to SEQUENTIAL does not
	 * shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,  String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service keeps its own list object, so the mode has to be set there as well.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder reports that its order
				// differs from ours. Without an activity playlist it is always shuffled.
				boolean reshuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio204203_activity_title);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument. Dismissing the
	 * dialog any other way calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
										  DialogInterface.OnCancelListener cancelListener) {
		// The support-library AlertDialog is created and shown at once; it is not a managed
		// dialog, so it is not restored after rotation.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Empty or null text shows nothing. The shared toast is created lazily and reused.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * False for a null address; otherwise true unless the address is that of the last failed
	 * station. For example, after station X fails once, another lookup for X skips the fetch and
	 * shows an empty sheet.
	 */
	private boolean isDifferentFromLastHtml(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	/**
	 * The view is looked up lazily. onStop does not null it, so the same reference is used after a
	 * restart.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored with the instance.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Tints the controls. color -1 means the active color comes from the toolbar theme; any other
	 * value is used as given.
	 */
	private void applyThemeColors(int color) {
		// Active color is used for buttons and text
		if (color == -1) {
			// A theme attribute of 0 means none was resolved, and the previous activeColor is
			// kept.
			int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			activeColor = color;
		}

		// Get button tint color for inactive indicators
		inactiveColor = activeColor;
		// The inactive tint is derived from the themed context and the active color. It falls back
		// to the active color when there is no toolbar theme.
		int toolbarAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarAttr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarAttr), activeColor);
		}

		// Set color-tinted icon image buttons
		ImageView v = (ImageView) findViewById(R.id.play);
		// Play, pause, previous, next and the three texts take the active tint.
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(activeColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both mode indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator tint the active modes.
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Reads the preferred play mode, binds both services and registers the receivers, each only if
	 * not already done. This must pair with onStop, which releases them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Update preferred play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind the audio service, if it is not already bound
		if (!serviceBound && !serviceStartRequested) {
			// bindService with BIND_AUTO_CREATE creates the service without startService.
			// serviceStartRequested blocks a second bind before the connection arrives.
			serviceStartRequested = true;
			Intent playIntent = new Intent("com.melmevel.song.audio.action.START", null, this, AudioService.class);
			// The START intent also carries a PLAYER_TYPE extra of 0.
			playIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBindRequested lets onStop unbind even before the connection arrives.
		if (!cacheServiceBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers, which relay service state to the UI
		if (audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter iFilter = new IntentFilter("com.melmevel.song.broadcast.STATE_CHANGED");
			iFilter.addAction("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.melmevel.song.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.melmevel.song.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.melmevel.song.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// registerPrivateReceiver is used for each receiver, and the null field checks
				// prevent registering twice.
				registerPrivateReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.melmevel.song.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.melmevel.song.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerPrivateReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerPrivateReceiver(playlistReceiver, iFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.melmevel.song.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.melmevel.song.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerPrivateReceiver(cacheReceiver, iFilter);
			}
		}

		// Refreshes the controls with whatever service reference is held now; the connection
		// callback refreshes them again once it is bound.
		updatePlaybackUi();
	}

	/**
	 * Returning from the write-settings screen: if access was granted, the pending request moves
	 * on to the storage permission; if not, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean permitted;
		switch (requestCode) {
			case SYSTEM_SETTINGS_REQUEST:
				// The result code is ignored here; the permission is checked again directly.
				permitted = canWriteSettings();
				if (permitted) {
					// Both pending fields must be set for the request to continue.
					if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
						requestStoragePermission(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the permission type recorded in requestStoragePermission, so each case
	 * maps to its RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				// An interrupted request arrives with an empty grantResults array, and then
				// nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Shows the shuffle state. SEQUENTIAL and unknown modes show the shuffle icon with the
	 * inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL: {
					// Show shuffle icon with the inactive tint
					Drawable iconDrawable = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(iconDrawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE: {
					// Tint with the active color
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Shows the repeat state. OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon
	 * active, ALL_TRACKS the repeat icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (mode) {
				case OFF: {
					Drawable iconDrawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					v.setImageDrawable(iconDrawable);
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Only ONE_TRACK swaps to a different icon; the other modes share the repeat icon.
				case ONE_TRACK: {
					// Show repeat one icon with the active tint
					Drawable iconDrawable = getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					v.setImageDrawable(iconDrawable);
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					// Show repeat icon with the active tint
					Drawable iconDrawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					v.setImageDrawable(iconDrawable);
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable iconDrawable = getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp);
					v.setImageDrawable(iconDrawable);
					v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Releases everything that onStart acquired and saves the playlist.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving it
		if (playlistExpandable && !Audio204203_PlaylistManager.isSaving(this)) {
			// Skips the save while the manager is already writing, for example after an expansion
			// that saves on its own.
			savePlaylist();
		}

		// Stop task
		if (cacheScanTask != null) {
			// The scan is stopped before the cache service is unbound, and it will not redraw the
			// list afterwards.
			cacheScanTask.cancel(true);
			cacheScanTask = null;
		}

		// Unregister service connection
		if (serviceBound || serviceStartRequested) {
			// The flags are cleared together so that the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// The cache service is unbound even if only a bind was requested.
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Both views are looked up again after a restart, since their references are dropped here.
		titleView = null;
		seekBar = null;

		// Stop refresh progress animation
		stopRefreshAnimation();
	}

	/**
	 * Stops any info lookup and drops the player service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Builds the managed dialogs; their contents are filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface unused, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface unused) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case PROGRESS_DIALOG: {
				// An indeterminate progress dialog whose cancel stops the lookup.
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface unused) {
						// Cancel stops a running lookup and forgets its item, so the dialog will
						// not start it again.
						if (trackInfoLoaderTask != null) {
							trackInfoLoaderTask.cancel(true);
							trackInfoLoaderTask = null;
							gettingTrackInfo = null;
							removeDialog(PROGRESS_DIALOG);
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

	/**
	 * Runs each time a managed dialog is shown. For the info sheet it fills the views; for the
	 * progress dialog it starts the lookup for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The sheet is filled only while it is meant to be open and its view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView t;
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				View v, labelV;

				// Artist
				v = trackInfoView.findViewById(R.id.artist_heading);
				labelV = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text together when its value is
				// non-empty, and hides all three otherwise. The album, year, station and
				// description sections below follow the same pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Album
				v = trackInfoView.findViewById(R.id.album_heading);
				labelV = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Year
				v = trackInfoView.findViewById(R.id.year_heading);
				labelV = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				labelV = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				// Description
				v = trackInfoView.findViewById(R.id.description_heading);
				labelV = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						// The scroll offset is restored only in the description branch.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier could be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (labelV != null) {
						labelV.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// gettingTrackInfo is restored in onCreate, so a progress dialog shown again picks up
			// the same item.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live stations get station metadata from the network; files get their tags read
				// locally.
				if (item.source.isLive()) {
					// Station: get Shoutcast metadata
					if (isDifferentFromLastHtml(item.uri)) {
						// The fetch is skipped for the station that failed last time, and the
						// sheet opens with empty info instead.
						gettingTrackInfo = item;
						InfoFetchTask infoTask = new InfoFetchTask(
								new InfoFetchTask.SongRequestListener() {
									@Override
									public void onSongInfo(ShoutcastInfo info) {
										showTrackInfo(item, info);
									}

									@Override
									public void onRequestError(String htmlData, int htmlCode) {
										// Remembering the failed address makes the next request
										// for this station skip the fetch.
										lastBadHtml = item.uri;
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
						trackInfoLoaderTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					} else {
						// The station's info fetch failed last time, so it is not repeated.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Audio file: read track tags
					gettingTrackInfo = item;
					// May run off the main thread, so the fields are set here and only the dialog
					// calls are posted to the handler.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Results that are not LocalInfo are replaced by an empty one, so the
							// tag fields below are never read from another type.
							LocalInfo tags = info instanceof LocalInfo ? (LocalInfo) info : new LocalInfo();
							trackInfoLoaderTask = null;
							gettingTrackInfo = null;
							trackInfoTitle = tags.title;
							trackInfoAlbum = tags.album;
							trackInfoArtist = tags.artist;
							trackInfoYear = tags.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					// Assets are opened through AssetManager.openFd, with the playlist folder
					// prefixed.
					if (item.isAsset()) {
						// Track in assets folder
						AssetInfoLoader infoTask = new AssetInfoLoader(listener);
						trackInfoLoaderTask = infoTask;
						try {
							String fromUri = item.uri;
							// For example, folder music and address a.mp3 give music/a.mp3;
							// without a folder the address is used as it is.
							String folder = playlist != null ? playlist.folder : null;
							// A null or empty folder leaves the address as the full asset path.
							String fullAssetPath = (folder != null && !"".equals(folder))
									? folder + "/" + fromUri : fromUri;
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
						} catch (IOException e) {
							// A missing or unopenable asset ends the lookup and opens the sheet
							// with the item's title and description only.
							e.printStackTrace();
							trackInfoLoaderTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Other files are read by FileInfoLoader from the item's address.
						FileInfoLoader infoTask = new FileInfoLoader(listener);
						trackInfoLoaderTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to look up, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Only a manager-loaded playlist resumes the session on restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			SessionTracker.resumeSession();
		}
	}

	/**
	 * Called with the toolbar's swatch and text color. A swatch of -1 keeps the current
	 * background; the colors are applied again either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
			}
		}
		// A textColor of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Asks the shared checker whether the parent activity can be reached, passing material.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called by the adapter and by the cache receiver. Negative positions, such as -1 from an
	 * address not found by indexOfUri, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and when the service
	 * is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int playVisibility;
		int pauseVisibility;
		// Another playlist playing counts as not playing here, so the play button stays visible.
		if (playing && isPlayingCurrentPlaylist()) {
			playVisibility = View.GONE;
			pauseVisibility = View.VISIBLE;
		} else {
			playVisibility = View.VISIBLE;
			pauseVisibility = View.GONE;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * Handles the toolbar buttons, most of them by sending intents to the player service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// The service gets our playlist and is told to play its current index, or index 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no selection the index is -1 and is passed to the service as it is.
					int index = (playlist != null) ? (playlist.getCurrentIndex()) : 0;
					playIntent.putExtra("com.melmevel.song.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous track: through the service if it plays this playlist, else just move the selection
				if (isPlayingCurrentPlaylist()) {
					// isPlayingCurrentPlaylist is true only with a service, so audioService is not
					// null here.
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Without the service on this list, only the selection moves and the rows are
					// redrawn; nothing plays.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Next track: through the service if it plays this playlist, else just move the selection
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// The next selection uses the playlist's MANUAL advance rule.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// A tap toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// A tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds a row's context menu. The group picks the action and the item id carries the row
	 * position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry needs an item. A row without one keeps the generic title and its
				// sound and share entries.
				menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is shown only on devices that report phone hardware.
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// The cache entries apply to remote items that are not live streams and follow the
			// item's cache state. Pause and stop apply to the row the service is on.
			if ((item != null) && item.isDownloadable() && !item.source.isLive() && (cacheService != null)) {
				// The status is read before the cached check so that queued and downloading rows
				// can offer cancel.
				CacheItem.Status status = cacheService.getStatus(item.uri);
				if (cacheService.isCached(item.uri)) {
					// The row is current only when the service plays this list and this row is its
					// selection.
					boolean current = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (current && audioService.isPlaying()) {
						menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					} else {
						menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					// Stop is offered only for the current row while the service is not stopped.
					if (current && !audioService.isStopped()) {
						menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_reset_progress);
					menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				} else if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
					// A download that is queued or running offers only cancel.
					menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					// An uncached, idle row offers download-and-play, download, or stream.
					menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
			}
		}
	}

	/**
	 * Dispatches context menu entries by group. An item id of -1 carries no row and goes straight
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						// Write-settings access is checked first, then the storage permission;
						// both paths end in setTrackAsSound.
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
						}
					}
					break;
				}
				case CONTEXT_GROUP_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case CONTEXT_GROUP_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, position);
						}
					}
					break;
				}
				// Shares the row's formatted text, falling back to the unknown label when
				// formatNowPlaying returns nothing.
				case CONTEXT_GROUP_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String shareText = formatNowPlaying(track);
								// An item with no title and no address yields empty text and gets
								// the fallback.
								if (shareText.length() == 0) {
									String name = ResourceHelper.getLabel(this, unknownLabelRes);
									shareText = getString(R.string.listening_to, name);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Starting the progress dialog starts the lookup, because onPrepareDialog reads
				// gettingTrackInfo.
				case CONTEXT_GROUP_INFO: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							track.source.isLive();
							// Must be set before showDialog, which calls onPrepareDialog right
							// away.
							gettingTrackInfo = track;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				}
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							// Uses the bound service when present; otherwise a DOWNLOAD intent
							// with AUTOPLAY reaches it.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								// The intent path sends the same request to the service by its
								// DOWNLOAD action.
								Intent intent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melmevel.song.extra.FROM_URI", track.uri);
								intent.putExtra("com.melmevel.song.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CONTEXT_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melmevel.song.extra.FROM_URI", track.uri);
								intent.putExtra("com.melmevel.song.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Play and stream both go through playTrackAt; the service decides how to play the
				// item.
				case CONTEXT_GROUP_PLAY: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_GROUP_STREAM: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the service's current track on this
				// list.
				case CONTEXT_GROUP_PAUSE: {
					if ((audioService != null) && (playlist != null)) {
						// Any other row leaves the service untouched.
						boolean sameTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (sameTrack) {
							audioService.startPosition = 0;
							audioService.setStartPlaying(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_STOP: {
					if ((audioService != null) && (playlist != null)) {
						boolean sameTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (sameTrack) {
							audioService.startPosition = 0;
							audioService.setStartPlaying(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// Resets the row's saved progress to 0, and on the current track also seeks the
				// player to the start.
				case CONTEXT_GROUP_REWIND: {
					if ((audioService != null) && (playlist != null)) {
						boolean seeked;
						boolean sameTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						// The current track is rewound both in the player and in the cache.
						if (sameTrack) {
							audioService.startPosition = 0;
							audioService.setStartPlaying(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(position), 0);
							}
							seeked = true;
						} else if (cacheService != null) {
							// Other rows only have their stored progress reset.
							cacheService.setProgress(playlist.getTrackUri(position), 0);
							seeked = true;
						} else {
							seeked = false;
						}
						if (seeked) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service or through a DELETE intent;
				// the cache broadcasts then redraw the list.
				case CONTEXT_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent("com.melmevel.song.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melmevel.song.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			// Each group handled above counts as consumed, even if it did nothing for this row.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Recognises the two SetRingtoneService broadcasts and takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melmevel.song.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melmevel.song.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Adopts the manager's playlist after a load or an expansion and keeps the service and list in
	 * step. A failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// update is decided against the old playlist, before it is replaced below.
				boolean update = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands over the playlist through a static getter; a null result
				// leaves everything unchanged.
				Playlist filePlaylist = Audio204203_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null) {
					playlist = filePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync with service and update UI
					setPlaylistAssigned(playlist);
					setupList();
					updateModeIndicators();

					// The freshly loaded list is saved through the manager.
					savePlaylist();

					// The service takes the new list only if it had none or held the same list as
					// before.
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					// Cache records are rechecked only while the cache service is bound.
					if (cacheServiceBound) {
						startCacheScan();
					}
				}
			} else if ("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				startPlaylistExpansion();
			} else if ("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same update as a load, except that it does not save, since the expansion saves
				// on its own, and it ends the refresh animation.
				boolean update = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist filePlaylist = Audio204203_PlaylistManager.getCurrentPlaylist();
				if (filePlaylist != null) {
					playlist = filePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync with service and update UI
					setPlaylistAssigned(playlist);
					setupList();
					updateModeIndicators();

					// The service takes the new list only if it had none or held the same list.
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					if (cacheServiceBound) {
						startCacheScan();
					}
				}

				// Stop refreshing the action
				stopRefreshAnimation();
			} else if ("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.melmevel.song.Audio204203.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation. valueOf throws for a status name the
				// enum does not know.
				String status = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_EXPANDING: {
							// Stop refreshing the action
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache changes: starts an autoplay track, rescans after the cache loads, and
	 * redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A download that asked for playback starts its track once the file is in the cache
			if (("com.melmevel.song.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false) && (playlist != null)) {
				// The URI is turned into a row by indexOfUri; -1 for an unknown address is ignored
				// by onTrackSelected.
				onTrackSelected(playlist.indexOfUri(intent.getStringExtra("com.melmevel.song.extra.FROM_URI")));
			}
			if ("com.melmevel.song.AudioCache.broadcast.LOADED".equals(action)) {
				// A LOADED cache is rescanned so rows match the records just read.
				startCacheScan();
			}
			// Every cache change redraws the list, whose rows offer entries by cache state
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves player broadcasts into the controls. Everything is ignored while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Do not update if the service is playing another playlist
			if (isPlayingCurrentPlaylist()) {
				// Each state sets the buttons, the blink and the time, then the rows are redrawn.
				if ("com.melmevel.song.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.melmevel.song.extra.STATE");
					intent.getIntExtra("com.melmevel.song.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the pause button and resets the time to 0:00 before the
						// track starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						// A stop resets the seek bar and clears the title unless it already shows
						// no_track.
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						}
						// Playing runs the full refresh, which also restarts the progress updater.
						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						}
						// Paused shows play and starts the time blink.
						case Paused: {
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						}
					}
					// Rows are redrawn after every state change so that each row shows its play
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.melmevel.song.broadcast.POSITION_CHANGED".equals(action)) {
					// Update seek bar position
					if (seekBar != null) {
						// The position extra defaults to 0.
						int seekPosition = intent.getIntExtra("com.melmevel.song.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.melmevel.song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update track title
					String topMessage = intent.getStringExtra("com.melmevel.song.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty text while stopped blanks the
					// title unless it already shows no_track. For example, a stopped player
					// sending a track name leaves the title empty.
					if ((topMessage == null) || (topMessage.length() == 0)) {
						topMessage = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
									topMessage = "";
								}
							}
						}
					}
					setTrackTitle(topMessage);
				} else if ("com.melmevel.song.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changed: do nothing
				} else if ("com.melmevel.song.broadcast.ERROR".equals(action)) {
					// Show error message
					String errorText = intent.getStringExtra("com.melmevel.song.extra.ERROR_MESSAGE");
					// An error message replaces the title; a missing message leaves it unchanged.
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}
}
