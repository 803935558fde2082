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
 * Playlist manager service. It handles the loading, expansion
 * and saving of playlists in the background.
 */
public class Audio204192_PlaylistManager extends IntentService {
    //
    // Locals
    //
    static private Playlist                         currentPlaylist;
    /**
     * Written on the IntentService worker thread and read on the main thread by onDestroy and
     * onStartCommand, so these fields are volatile. setStatus also persists this value so the
     * static is* checks can read it without a service instance.
     */
    volatile private PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so a CANCEL or onDestroy acts on whichever store was
     * created most recently.
     */
    volatile private Playlist.PlaylistStore         playlistStore;
    volatile private Playlist.PlaylistExpander      playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it holds for the rest of
     * this service instance.
     */
    volatile private boolean                        cancelled;
    
    //
    // Static getter/setter
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that EXPAND and SAVE work on. No status is set and no broadcast is
     * sent.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio204192_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /** 
     * Creates an IntentService. 
     */
    public Audio204192_PlaylistManager() {
        // The name is given to the worker thread that IntentService runs onHandleIntent on.
        super("Audio204192_PlaylistManager");
    }

    /**
     * Loads a playlist from persistent storage.
     * @param filename Name of file to load.
     * @param maxAgeInMilliSecs Maximum age in millisecs of the playlist;
     * 0 or less for no limit.
     * @return Playlist object.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {        
        // Stays null on every path except FRESH. On cancel no status is set here, so the status
        // stays LOADING for the caller to report; a failed read is ERROR_LOADING.
        Playlist playlist = null;
        
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Get the current time before loading to work out the age.
                long currentTime = System.currentTimeMillis();
                
                // The clock was read before this call, so time spent loading does not count toward
                // the age.
                playlistStore.load(this, filename);                
                // Only use the data if loading was neither cancelled nor failed.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {                
                    // With the default max age of 86,400,000 ms (24 hours), a timestamp 90,000,000
                    // ms old is STALE and one 3,600,000 ms old is FRESH.
                    long ageInMilliSecs = currentTime - playlistStore.timestamp;

                    // If there is a max age and the playlist is too old
                    // to be fresh enough, it is not returned.
                    if (maxAgeInMilliSecs > 0 &&
                        (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                        // A timestamp later than currentTime gives a negative age, which is also
                        // treated as stale.
                        setStatus(PlaylistStatus.STALE);                    
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);                    
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one. FileNotFoundException is a
                // subclass, so Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);                        
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                                
            }    
        }
        
        return playlist;
    }
    
    /**
     * Saves a playlist to persistent storage.
     * @param filename Filename of file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the store and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);                            
                
                // The new store replaces any store left by an earlier load, so a CANCEL now
                // targets this save.
                playlistStore = new Playlist.PlaylistStore(playlist);    
                if (playlistStore != null) {
                    playlistStore.save(this, filename);
                    // A save that was cancelled or failed is not SAVED.
                    if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.SAVED);
                        
                        // We send a broadcast to let the UI know that the
                        // playlist has been saved
                        Intent intent = new Intent();
                        intent.setAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);
                        // Skips the error path below, which is reached on bad arguments, an
                        // IOException or a cancelled or failed save.
                        return;
                    }
                }                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // An error occurred above, inform UI if possible
        setStatus(PlaylistStatus.ERROR_SAVING);                            
        // broadcastError reads the status field, so ERROR_SAVING must be set first.
        broadcastError(filename, null);
    }    
    
    /**
     * Sets and persists the status of the playlist manager.
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status) {        
        // The field is set before persisting, so broadcasts use the new value even if the
        // preferences are unavailable.
        this.status = status;
        
        // Same preferences file and key as getStatus; both must change together.
        SharedPreferences preferences = 
            getSharedPreferences("com.melmevel.song.Audio204192.PlaylistManager", 
                                 Context.MODE_PRIVATE);        
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS",
                                            status.name());
                // commit() writes synchronously, so a getStatus call straight after sees this
                // value.
                preferencesEditor.commit();
            }                        
        }
    }
    
    /**
     * Broadcasts an error with the current status.
     * @param filename Filename involved, if any.
     * @param playlistId Playlist ID involved, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        
        intent.setAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so callers must call setStatus before this method.
        intent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
            
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, which is not reset when the service stops.
        PlaylistStatus status = getStatus(context);        
        return status == PlaylistStatus.EXPANDING;         
    }
    
    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);        
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;         
    }
    
    /**
     * EXPANDING counts as saving too, since EXPAND can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;         
    }
    
    /**
     * Get our status. If there is no locally stored record of our status
     * it is UNKNOWN.
     * @param context Context to get status from.
     * @return PlaylistStatus of playlist manager.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        
        SharedPreferences preferences = 
            context.getSharedPreferences("com.melmevel.song.Audio204192.PlaylistManager", 
                                         Context.MODE_PRIVATE);        
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = 
                    preferences.getString("STATUS", 
                                          PlaylistStatus.UNKNOWN.name());
                // The stored name must match a PlaylistStatus constant. Otherwise valueOf throws
                // IllegalArgumentException, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }
    
    @Override 
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading or expanding operations,
        // but let a save finish.
        if (status != PlaylistStatus.SAVING) {    
            // The SAVING check covers only the store. The expander below is cancelled whatever the
            // status.
            if (playlistStore != null) {
                if (playlistStore.isStarted() || 
                    playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || 
                playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService hands intents to this method one at a time on its worker thread, so
            // LOAD, EXPAND and SAVE never overlap within one instance.
            final String action = intent.getAction();
                    
            if ("com.melmevel.song.Audio204192.PlaylistManager.action.LOAD".equals(action)) {
                // Load a named playlist from the local filesystem
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = 
                    intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. Passing 0 or less turns the age check
                // off.
                final long maxAgeInMilliSecs = 
                    intent.getLongExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                        86400000L); 
                
                // A null or empty filename is reported as ERROR_LOADING without creating a store.
                if (filename != null && !"".equals(filename)) {                
                    final Playlist playlist = 
                        loadPlaylist(filename, maxAgeInMilliSecs);

                    // If cancelled while reading in, set status as such
                    if (cancelled ||
                        (playlistStore != null &&
                         playlistStore.isCancelled()) ||
                        (playlistExpander != null &&
                         playlistExpander.isCancelled())) {
                        // Cancellation wins over a returned playlist, so a load that finished
                        // before CANCEL arrived is still discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Send a broadcast on getting a playlist back
                        if (playlist != null) {
                            // currentPlaylist is replaced only here, on success. A stale or failed
                            // load leaves the previous one in place.
                            Intent loadedIntent = new Intent();
                            
                            loadedIntent.setAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Save the static playlist for quick access by all
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME",
                                                  filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Load failed or was stale; broadcast the status
                        Intent notLoadedIntent = new Intent();
                        
                        notLoadedIntent.setAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", 
                                                 status.name());
                        notLoadedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME",
                                                 filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.melmevel.song.Audio204192.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist from the given string array resources
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static is read once, so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Preserve playlist ID before we expand it so 
                    // we can send it back in the event of an error
                    String playlistId = sourcePlaylist.id;
                    
                    // These IDs default to 0, which is not a valid resource. getStringArray then
                    // throws Resources.NotFoundException, so all four extras are needed.
                    final int filesResourceId =
                        intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = 
                        intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = 
                        intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = 
                        intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = 
                        intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename still allows
                    // it, and savePlaylist then reports ERROR_SAVING.
                    final Boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                           false));
                    Playlist expandedPlaylist = null;

                    // If cancelled while reading in, set status as such
                    if (cancelled) {
                        // Checked before any resources are read, so a CANCEL that arrived earlier
                        // skips the expansion entirely. It is reported below.
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = 
                                    new Playlist.PlaylistExpander(sourcePlaylist.id, 
                                                                  sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] remoteUris = 
                                        resources.getStringArray(filesResourceId);
                                    final String[] trackTitles =
                                        resources.getStringArray(titlesResourceId);
                                    final String[] trackDescriptions = 
                                        resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = 
                                        resources.getStringArray(trackTypesResourceId);
                                    
                                    // Copy the playlist's settings to the expander
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.category = sourcePlaylist.category;
                                    playlistExpander.artwork = sourcePlaylist.artwork;                    

                                    // This runs on the worker thread, while CANCEL or onDestroy
                                    // may call cancel() on the expander from the main thread.
                                    expandedPlaylist = 
                                        playlistExpander.expand(remoteUris, trackTitles, 
                                                                trackDescriptions, 
                                                                trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // If cancelled while trying to expand, set status as such
                    if (cancelled || (playlistExpander != null &&
                        playlistExpander.isCancelled())) {
                        // Checked before the result, so a cancelled expansion is never reported as
                        // EXPANDED.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so receivers learn of the
                        // expansion even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                                
                        // Send a broadcast on this in response
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                                
                            expandedIntent.setAction("com.melmevel.song.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Save the static playlist for quick access by all
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", 
                                                    expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        
                        // Save the expanded playlist if asked to
                        if (saveAfterExpanding) {
                            // savePlaylist sets its own SAVING and then SAVED or ERROR_SAVING, and
                            // sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources or the expander were unavailable, or when
                        // build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist, neither filename nor ID is known, so the error carries
                    // only the status.
                    broadcastError(null, null);
                }
            } else if ("com.melmevel.song.Audio204192.PlaylistManager.action.SAVE".equals(action)) {
                // Save a named playlist to the local device filesystem
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = 
                    intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
                // Saves the static playlist. A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.melmevel.song.Audio204192.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }            
        }        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any in-progress loading or saving operations
        final String action = (intent != null 
                               ? intent.getAction()
                               : null
                              );
        // Runs on the main thread as soon as the intent arrives, ahead of queued work, which lets
        // CANCEL reach an operation already running on the worker thread.
        if (intent != null &&
            "com.melmevel.song.Audio204192.PlaylistManager.action.CANCEL".equals(action)) {
            // Indicate operation is cancelled so we can set status
            cancelled = true;
            
            // Active load or save operation running, if any,
            // so cancel it.
            if (playlistStore != null) {
                // Unlike onDestroy, this cancels the store even during a save.
                playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
