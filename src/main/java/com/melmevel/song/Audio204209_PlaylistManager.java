/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through broadcasts and through a status name stored in private shared
 * preferences. onHandleIntent dispatches on the intent action: LOAD reads a store from a file and
 * checks its age, EXPAND rebuilds the current playlist from four string-array resources and may
 * then save it, and SAVE writes the current playlist. The static currentPlaylist is where results
 * are handed between requests and to callers. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the store or expander that a running request is using.
 */
package com.melmevel.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling some actions related to Playlists in a background thread.
 *
 * The publicly accessible PlaylistManager actions/tasks are:
 *
 * Load a Playlist from the app's filesystem.
 * Expand a Playlist with the files, titles, descriptions and track types from the app's resources.
 * Save a (possibly already-expanded) Playlist to a file.
 * Cancel a running load or expansion.
 *
 * The 'getCurrentPlaylist' method is used to hand off Playlist data to a caller.
 *
 * The status of the last operation is saved in the app's Shared Preferences.
 */
public class Audio204209_PlaylistManager
    extends IntentService {

  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled = false;
  /**
   * Holds the store of the latest load or save, so onStartCommand and onDestroy can mark it
   * cancelled while it runs.
   */
  private volatile Playlist.PlaylistStore loader;
  /**
   * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * it, and setStatus keeps it in step with the stored value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander;

  public Audio204209_PlaylistManager() {
    super("Audio204209_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Returns the playlist only when the load was neither cancelled nor failed and the file is fresh
   * enough; otherwise it returns null and the status records the reason. A cancelled load sets no
   * status here, so the caller checks for cancellation itself.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        // The time is taken before reading, so time spent in load does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.isFailed())) {
          // Return it only if it was modified within maxAgeMilliSeconds, if specified.
          long age = now - loader.timestamp;
          // A maxAgeMilliSeconds of zero or less turns the check off. With the default 86400000
          // and a file timestamp 90000000 ms before now, age exceeds the limit, so the status is
          // STALE and null is returned. A timestamp in the future gives a negative age, which also
          // counts as stale.
          if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  /**
   * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED with the filename on
   * success. Both the SAVE action and EXPAND with saving requested call this.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets a CANCEL reach this save, but onDestroy leaves it alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistStore(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // A save that was cancelled or failed is not SAVED.
          saved = !loader.isCancelled() && !loader.isFailed();
          if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(saveIntent);
          }
        } catch (IOException e) {
          // An IOException leaves saved false, so the shared error path below reports it.
          e.printStackTrace();
        }
      }
    }
    // This also covers a null playlist, a null or empty filename and a cancelled save, not only a
    // failed write. The status is set first because broadcastError reports the current status.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  /**
   * commit writes synchronously, so the static status queries see the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = this.getSharedPreferences("com.melmevel.song.Audio204209.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  /**
   * Sends ERROR with the current status name. The filename and playlist id are added only when
   * non-null: load and save failures pass a filename, and expand failures pass the id.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      intent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    sendBroadcast(intent);
  }
  /**
   * Reads the status stored by setStatus, so any component with a context can check progress
   * without binding to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    // EXPANDING counts for both isLoading and isSaving, because an expand request may end with a
    // save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  /**
   * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for a
   * name that is not a PlaylistStatus constant.
   */
  private static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.melmevel.song.Audio204209.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  @Override
  public void onCreate() {
    super.onCreate();
  }
  @Override
  public void onDestroy() {
    // A store is not cancelled while the status is SAVING, so a save in progress can finish. A
    // running load store or expander is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
      loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
    }
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.melmevel.song.Audio204209.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
        // Uses one day in milliseconds when the extra is absent; a caller can pass 0 to skip the
        // age check in loadPlaylist.
        long maxAge = intent.getLongExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked first, so a CANCEL that arrived during the load is reported as
          // CANCELLED_LOADING even if a playlist was read. The expander checked here may be left
          // from an earlier EXPAND request.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null){
            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              resultIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(resultIntent);
            }
          } else {
            // With no cancellation and no playlist, loadPlaylist has already set STALE, NOT_FOUND
            // or ERROR_LOADING, and the STATUS extra tells the receiver which.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(resultIntent);
          }
        } else {
          // Reached for a missing or empty filename; no load is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.melmevel.song.Audio204209.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        String filename;
        String oldId;
        if (playlist != null) {
          // The id is kept because playlist may be replaced or set to null, and error broadcasts should
          // name the playlist that was requested.
          oldId = playlist.id;
          int resFiles = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", 0);
          int resTitles = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", 0);
          int resDescriptions = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int resTrackTypes = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
          // Save after expanding only if requested and the filename is not empty.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            playlist = null;
          } else if (playlist != null) {
            // Bind the Playlist to the files, titles, descriptions and track types from the app's resources.
            Resources res = getResources();
            if (res != null) {
              // Expansion runs synchronously in this thread.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.artwork = playlist.artwork;
                playlist = expander.expand(res.getStringArray(resFiles), res.getStringArray(resTitles),
                    res.getStringArray(resDescriptions), res.getStringArray(resTrackTypes)).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }
          // As with loading, a cancellation wins over a result, and the error names the requested
          // playlist by oldId.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.melmevel.song.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before the optional save, so the save writes the
              // expanded playlist. The status then moves from EXPANDED to SAVING and on to SAVED
              // or ERROR_SAVING.
              currentPlaylist = playlist;
              resultIntent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(resultIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.melmevel.song.Audio204209.PlaylistManager.action.SAVE".equals(action)) {

        // SAVING is stored even when savePlaylist then rejects a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.melmevel.song.Audio204209.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancellation
      // takes effect at once instead of waiting in the request queue. stopSelf then asks the
      // service to stop, and onDestroy cancels what is still running.
      if ("com.melmevel.song.Audio204209.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The super call queues every intent for onHandleIntent, CANCEL included, which that method
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
