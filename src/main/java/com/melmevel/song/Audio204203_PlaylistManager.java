/*
 * Background worker that loads, expands and saves one shared static current playlist, handling
 * queued intents one at a time on the IntentService worker thread. onHandleIntent picks the work
 * by action. Load reads through a PlaylistStore and replaces currentPlaylist when the file is
 * fresh. Expand builds a new playlist from four resource string arrays and can then save it, and
 * save writes currentPlaylist. Each step records a PlaylistStatus that setStatus mirrors into
 * private shared preferences for the static query helpers, and each outcome goes out as a
 * broadcast. CANCEL is intercepted in onStartCommand on the main thread, which is why loader,
 * expander and cancelled are volatile.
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
 * IntentService that loads, expands and saves the current playlist in the
 * background and reports the outcome through broadcasts.
 * <br />
 * The current status is also kept in shared preferences, so that it can be
 * read with {@link #isLoading}, {@link #isSaving} and {@link #isExpanding}.
 */
public class Audio204203_PlaylistManager extends IntentService {
    	
    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio204203_PlaylistManager() {
        super("Audio204203_PlaylistManager");
    }
    	
    /**
     * @return a playlist or null if it could not be read or is too old
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns a playlist only when the load neither failed nor was cancelled and the file is
		// young enough; every other path returns null and leaves the reason in status. Example:
		// with maxAgeMillisecs 86400000 and a timestamp 25 hours old, age is 90000000, so the
		// result is STALE and null. A maxAgeMillisecs of zero or less skips the age check.
		Playlist replacement = null;
		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
		// the load while it runs.
		loader = new Playlist.PlaylistStore();
		if (loader != null)
			try {	
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. A cancel leaves the status as it was, a
				// failure is ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) { 
					// cancelled or failed: nothing to read
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A negative age means the stored timestamp lies in the future, and that is
					// treated as stale too.
					final long age = time - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						replacement = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
		    } catch (FileNotFoundException ex) {
		    	// FileNotFoundException is a subclass of IOException, so it must be caught first
		    	// to report NOT_FOUND instead of ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		return replacement;
    }
    	
    /**
     * Static, so it outlives each service instance and is the playlist that SAVE writes and EXPAND
     * starts from.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked after a load and before and after an
     * expansion.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Missing playlist or filename, including an empty one, fails at once with ERROR_SAVING.
     * Otherwise the status moves through SAVING to SAVED, with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING with an error broadcast that carries the filename but no playlist id.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replacing the loader field lets a CANCEL reach this save; onDestroy, by contrast,
	    	// leaves the store alone while status is SAVING.
	    	loader = new Playlist.PlaylistStore(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		
	    		loader.save(this, filename);
				// A save that was cancelled or failed is not SAVED.
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
    }
    
    /**
     * Stores the status, also in shared preferences so that other components
     * can read it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	// The field is set first because broadcastError reads it for its STATUS extra. commit
    	// writes synchronously, so readStatus in another component sees the new value once this
    	// returns.
    	status = newStatus;
		final SharedPreferences sp = this.getSharedPreferences("com.melmevel.song.Audio204203.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
    }
    
    /**
     * Per instance, while the copy in shared preferences persists across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Call only after setStatus, since the STATUS extra is the current field value. Null filename
     * or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);    	
    }
    
    /**
     * These helpers read the persisted status and not the field, so they work from any component
     * without a service instance. EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Falls back to UNKNOWN when the preferences or the key are absent. The stored string is
     * always written by name(), so valueOf maps it back to the same constant.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.melmevel.song.Audio204203.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Cancels a started or running load, but not while status is SAVING, and cancels a running
     * expander before the service goes away.
     */
    @Override
    public void onDestroy() {
    	/* a save in progress is left to finish */
    	if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
    		loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
	    if (expander != null && (expander.isStarted() || expander.isRunning()))
	    	expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.melmevel.song.Audio204203.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is recorded before the filename is checked, so a bad request still
            	// passes briefly through LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
            	// Default maximum age is 86400000 ms, which is 24 hours.
            	final long maxAge = intent.getLongExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename == null || "".equals(filename)) { 
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
		            final Playlist playlist = loadPlaylist(filename, maxAge);
		            // Cancellation is checked first, so a playlist that finished loading just
		            // before a cancel is not published.
		            if (cancelled 
		            		|| (loader != null && loader.isCancelled()) 
		            		|| (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
		            } else {
		            	// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND, so
		            	// receivers can tell the cases apart.
		            	final Intent intentNotLoaded = new Intent();
		            	intentNotLoaded.setAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
		            	intentNotLoaded.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
		            	sendBroadcast(intentNotLoaded);
		            }  
            	}
            } else if ("com.melmevel.song.Audio204203.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
		    	final Playlist expanded;
            	// Read into a local once, so the expansion works on one consistent playlist even
            	// if the static field changes.
            	final Playlist playlist = currentPlaylist;
            	final String playlistId;
            	if (playlist != null) {
            		playlistId = playlist.id;
	            	// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
	            	// for an id that does not exist, so callers must supply all four.
	            	final int filesResId = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	 
	            	
	            	final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
	            	// An empty filename turns the save off. A null filename still passes this
	            	// test, and savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	if (cancelled) {
	            		expanded = null;
	            	} else
	            	if (playlist != null) {
		            		final Resources resources = this.getResources();
		            		if (resources != null) {
		            			// Stored in the field so that a CANCEL arriving during expand()
		            			// can stop it.
		            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            			if (expander != null) {
		            				final String[] files = resources.getStringArray(filesResId);
		            				final String[] titles = resources.getStringArray(titlesResId);
		            				final String[] descriptions = resources.getStringArray(descriptionsResId);
		            				final String[] trackTypes = resources.getStringArray(trackTypesResId);
		            				final Playlist.PlaylistExpander playlistExpander = expander;
		            				/* carry the remaining details of the playlist over */
		            				playlistExpander.description = playlist.description;
		            				playlistExpander.artwork = playlist.artwork;
		            				playlistExpander.author = playlist.author;
		            				playlistExpander.category = playlist.category;
									expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            			} else
		            				expanded = null;
			            	} else
			            		expanded = null;
	            	} else
	            		expanded = null;
	            	// Cancellation wins over a result, so a playlist built just before the cancel
	            	// is dropped and CANCELLED_EXPANDING is reported with the old id.
	            	if (cancelled || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
	            	} else if (expanded != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.melmevel.song.Audio204203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
		            	// The save runs after the EXPANDED broadcast, so status then moves on to
		            	// SAVING and to SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding)
		            		savePlaylist(expanded, filename);
	            	} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
	            	}
            	} else {
	            	// No current playlist to expand, so the error broadcast has neither filename
	            	// nor id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            } else if ("com.melmevel.song.Audio204203.PlaylistManager.action.SAVE".equals(action)) {
            	// A null current playlist or a missing filename ends as ERROR_SAVING inside
            	// savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.melmevel.song.Audio204203.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
          }
        }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while another intent is still being handled. stopSelf then ends the service, and
     * onDestroy cancels again.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
	    	if ("com.melmevel.song.Audio204203.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	        	stopSelf();
	    	}
    	}
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
