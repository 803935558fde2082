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
 * Manages a playlist.
 *
 * The manager can load, expand and save playlists.
 */
public class Radio190785_PlaylistManager extends IntentService {

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * For loading or saving the playlist, and cancelling.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	
	/**
	 * For expanding the playlist and cancelling.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * True if cancelled, false otherwise.
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist manager's status. 
	 * Stored in the shared preferences and included in broadcasts, so
	 * receivers can tell why a load failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Radio190785_PlaylistManager() {

		// Pass to the super class.
		super("Radio190785_PlaylistManager");
		
	}
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return
	 * The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		// Return the current playlist.
		return currentPlaylist;
		
	}
	
	/**
	 * Loads a playlist from internal storage.
	 * 
	 * @param filename
	 * The filename identifying the playlist.
	 * @param maxAgeMillisecs
	 * The playlist's maximum age in milliseconds. Older playlists are stale.
	 * @return
	 * The playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Initialize a return value.
		Playlist playlist = null;
		
		// Reset.
		playlistStore = new Playlist.PlaylistStore();
		
		// Go through the steps of an assignment operation because of
		// multi-threaded cancellation.
		if (playlistStore != null) {
			
			// The time is read before the file, so the measured age does not include the time
			// spent reading.
			try {
				
				// Get the current time in milliseconds.
				long currentTimeMillis = System.currentTimeMillis();
				
				// Load the store's contents from internal storage.
				playlistStore.load(this, 
						filename);
				
				// Successfully loaded?
				if (!playlistStore.isCancelled() && 
					!playlistStore.isFailed()) {
					
					// Did the playlistStore's contents expire?
					long playlistAgeMillisecs = currentTimeMillis - playlistStore.timestamp;
					// A maxAgeMillisecs of zero or less turns expiry off. A negative age means the
					// stored timestamp is in the future, and that also counts as stale. Example
					// with a maximum of 86400000: a store written 90000000 ms ago is STALE, one
					// written 1000 ms ago is FRESH. A cancelled read sets no status here, so the
					// caller's LOADING remains and null is returned.
					if (maxAgeMillisecs > 0 &&
							(playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					
						// Set the status.
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// No, not stale.
				
						// Convert the store's contents to a playlist.
						playlist = playlistStore.getPlaylist(this);
						
						// Set the status.
						setStatus(PlaylistStatus.FRESH);
						
					}
					
				} else if (playlistStore.isFailed()) {

					// A read that failed without throwing is a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);

				}
								
			} catch (FileNotFoundException fileNotFoundException) {

				// Set the status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
				// Warning, no print needed.

			} catch (IOException ioException) {
				
				// Print the exception.
				ioException.printStackTrace();
				
				// Set the status.
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			} 

		}
		
		// Return the playlist, null or otherwise.
		return playlist;
		
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 * The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		// Set the current playlist.
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Saves a playlist to internal storage.
	 *
	 * @param playlist
	 * The playlist.
	 * @param filename
	 * The filename identifying the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Is there nothing to save, or no filename?
		if (playlist == null || filename == null || "".equals(filename)) {

			// Set the status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the error.
			broadcastError(filename, null);
			
			// Done.
			return;
			
		}

		// Set the status.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a store from the playlist.
		// Go through steps of assignment due to thread sync.
		playlistStore = new Playlist.PlaylistStore(playlist);
        // Returning here changes no status and sends no broadcast.
        if (playlistStore == null) {
        	
        	// Done.
        	return;
        	
        }
		
		// Save the store's contents to internal storage.
		try {
			
			// Only an IOException leads to ERROR_SAVING. Any other exception propagates out of the
			// service.
			playlistStore.save(this, 
					filename);

			// A save that was cancelled or failed is not SAVED, and goes on to the error below.
			if (!playlistStore.isCancelled() && 
				!playlistStore.isFailed()) {

				// Set the status.
				setStatus(PlaylistStatus.SAVED);

	        	// Notify via broadcast that the playlist was saved.
	        	Intent responseIntent = new Intent();
	        	// The filename extra tells receivers which playlist was written.
	        	responseIntent.setAction("com.melmevel.song.Radio190785.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
	        	sendBroadcast(responseIntent);

	        	// Done.
	        	return;

			}

		} catch (IOException ioException) {
			
			// Print the exception.
			ioException.printStackTrace();
			
		} 
	
		// Set the status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast the error.
		broadcastError(filename, null);
			
	}
	
	/**
	 * Sets the playlist manager's status.
	 * 
	 * @param status
	 * The status.
	 */
	private void setStatus(PlaylistStatus status) {
	
		// Update the status.
		this.status = status;

		// Get the shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.melmevel.song.Radio190785.PlaylistManager", Context.MODE_PRIVATE);
		
		// Did we get the shared preferences?
		if (sharedPreferences != null) {
			// Yes.
			
			// Get a shared preferences editor.
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			
			// Did we get a shared preferences editor?
			if (sharedPreferencesEditor != null) {
				// Yes.
				
				// Store the status.
				sharedPreferencesEditor.putString("STATUS", this.status.name());
				
				// Commit the status.
				sharedPreferencesEditor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * Broadcasts an error message.
	 * 
	 * @param filename
	 * The filename of the playlist being loaded or saved.
	 * @param playlistId
	 * The playlist ID of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		
    	// Broadcast the error with the current status.
    	Intent responseIntent = new Intent();
    	// The status extra carries whatever was set last, so callers must call setStatus before
    	// broadcasting the error.
    	responseIntent.setAction("com.melmevel.song.Radio190785.PlaylistManager.broadcast.ERROR");
    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", status.name());
    	
    	// Filename?
    	if (filename != null) {
    		
    		// Yes. Add content.
    		responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
    		
    	}
    	
    	// Playlist ID?
    	if (playlistId != null) {
    		
    		// Yes, Add content.
    		responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    		
    	}
    	
    	sendBroadcast(responseIntent);
		
	}
	
	/**
	 * Determines if the playlist manager is currently expanding a playlist.
	 * 
	 * @param context
	 * The current context.
	 * @return
	 * True if expanding, false if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		// Get the playlist manager's status.
		PlaylistStatus status = getStatus(context);
		
		// Is it expanding?
		if (status == PlaylistStatus.EXPANDING) {
			
			// Yes, return true.
			return true;

		}
		
		// Not expanding, return false.
		return false;
		
	}
	
	/**
	 * Determines if the playlist manager is currently loading a playlist.
	 * 
	 * @param context
	 * The current context.
	 * @return
	 * True if loading, false if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		// Get the playlist manager's status.
		PlaylistStatus status = getStatus(context);
		
		// Is it loading?
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			// Yes.
			
			// Return true. If expanding, loading.
			return true;

		}
		
		// Not loading, return false.
		return false;
		
	}
	
	/**
	 * Determines if the playlist manager is currently saving a playlist.
	 * 
	 * @param context
	 * The current context.
	 * @return
	 * True if saving, false if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		// Get the playlist manager's status.
		PlaylistStatus status = getStatus(context);
		
		// Is it saving or expanding?
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			
			// Yes, return true. If expanding, soon it may be saving.
			return true;

		}
		
		// Not saving, return false.
		return false;
		
	}
	
	/**
	 * Gets the playlist manager's status.
	 * 
	 * @param context
	 * The current context.
	 * @return
	 * The status, PlaylistStatus.UNKNOWN by default.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		
		// Initialize a return value.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		// Get the shared preferences.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmevel.song.Radio190785.PlaylistManager", Context.MODE_PRIVATE);
		
		// Did we get the shared preferences?
		if (sharedPreferences != null && sharedPreferences.contains("STATUS") == true) {
			// Yes.
			
			// Get the status.
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			// Create the return value.
			returnValue = PlaylistStatus.valueOf(status);
			
		}
		
		// Return the status.
		return returnValue;
		
	}
	
	@Override
	public void onCreate() {

		// Pass to the parent class.
		super.onCreate();
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Are we currently saving?
		if (status != PlaylistStatus.SAVING && 
			// No, and was there a store?
			playlistStore != null &&
			// Yes, need to cancel the store.
			(playlistStore.isStarted() ||
					playlistStore.isRunning())) {
		
			// Cancel the store.
			playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
			
		}
		
		// Was there a playlist expander?
		if (playlistExpander != null && 
			// Yes, need to cancel the expander.
			(playlistExpander.isStarted() ||
			 playlistExpander.isRunning())) {
		
			// Cancel the expander.
			playlistExpander.cancel();
			
		}
		
		// Pass to the parent class.
		super.onDestroy();
		
	}
	
	/**
	 * Loads a playlist, expands it, or saves it, based on the intent action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService calls this on its worker thread, one intent at a time. A null intent does
		// nothing.
		if (intent != null) {
			
			final String action = intent.getAction();
					    
			// LOAD?
			if ("com.melmevel.song.Radio190785.PlaylistManager.action.LOAD".equals(action)) {
				
				// Yes. 
				
				// Set the status.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the extras. The default maximum age is one day.
				final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, which is one day. An extra of zero or less
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.melmevel.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Did we get a filename?
				if (filename == null || "".equals(filename)) {
					
					// Set the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast the error.
					broadcastError(filename, null);
					
					// Done.
					return;
					
				}
				
				// Load the playlist from internal storage.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Were we cancelled?
				if (cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {

					// Set the status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Send an error.
					broadcastError(filename, null);
				
				} else {
					// Not cancelled.
					
					// Was the load successful?
					if (loadedPlaylist != null) { 
						// Yes.
					
			        	// Notify via broadcast that the playlist manager's current playlist has 
						// been loaded.
			        	Intent responseIntent = null;
						
						if (loadedPlaylist != null) {
							
				        	responseIntent = new Intent();
				        	responseIntent.setAction("com.melmevel.song.Radio190785.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
							// Update the current playlist.
							currentPlaylist = loadedPlaylist;
							
							// Keep the filename.
				        	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);
				        	
				        	// currentPlaylist is replaced before this send, so getCurrentPlaylist
				        	// already returns the loaded playlist when the broadcast goes out.
				        	sendBroadcast(responseIntent);

						}
						
					} else {
						// No playlist was loaded.
						
						// Send a broadcast message anyway, with the status
						// (for example, stale) and the filename.
			        	Intent responseIntent = new Intent();
			        	// This covers STALE, NOT_FOUND and ERROR_LOADING, a failed read included.
			        	// The status extra tells these cases apart.
			        	responseIntent.setAction("com.melmevel.song.Radio190785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	
			        	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.STATUS", this.status.name());
			        	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.FILENAME", filename);

			        	sendBroadcast(responseIntent);

					}

				}
				
			} else if ("com.melmevel.song.Radio190785.PlaylistManager.action.EXPAND".equals(action)) {

				// Set the status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Initialize the return value.
				Playlist expandedPlaylist = null;
				
				// The ID of the playlist being expanded.
				String returnID = null;

				// Get the current playlist.
				Playlist currentPlaylist = getCurrentPlaylist();

				// Do we have a current playlist.
				if (currentPlaylist != null) {
					// Yes.

					// Create the value for the return ID.
					returnID = currentPlaylist.id;
					
					// Get the extras.
					final int filesResID = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TITLES_RES_ID", 0);
					// Like the files ID, each resource ID is 0 when its extra is absent.
					// getStringArray then throws Resources.NotFoundException, which nothing here
					// catches.
					final int descriptionsResID = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					// A null filename passes the empty-string test below. A requested save
					// therefore still runs, and savePlaylist reports ERROR_SAVING.
					final int trackTypesResID = intent.getIntExtra("com.melmevel.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// Get the filename.
					final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
					
					// Should we save after expanding?
					// (If so, filename cannot be empty.)
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.melmevel.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Were we cancelled?
					if (cancelled) {
						
						// Reported below, like a cancel during expansion.
						
					} else {
					
						// Does the current playlist still exist?
						if (currentPlaylist != null) {
							// Yes.
							
							// Get the application resources.
							Resources applicationResources = getResources();
					
							// Are resources available?
							if (applicationResources != null) {
								// Yes.
								
								// Create the expander. Use some fields from the playlist.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								
								// Was it created?
								if (playlistExpander != null) {
									// Yes. Go through steps of assignment
									// operation because of multi-threaded cancellation.

									// Get the file names, titles, descriptions and track types.
									String[] audioFiles = applicationResources.getStringArray(filesResID);
									String[] audioTitles = applicationResources.getStringArray(titlesResID);
									String[] audioDescriptions = applicationResources.getStringArray(descriptionsResID);
									String[] audioTrackTypes = applicationResources.getStringArray(trackTypesResID);
									
									// Expand the playlist and convert it to a playlist.
									playlistExpander.description = currentPlaylist.description;
									// These fields are copied by hand because the expander's
									// constructor takes only the id and the name.
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.artwork = currentPlaylist.artwork;
									// build is called directly on expand's result. A cancel
									// during expansion is detected only afterwards, by the
									// isCancelled check.
									expandedPlaylist = playlistExpander.expand(audioFiles, 
											audioTitles, 
											audioDescriptions,
											audioTrackTypes).build();
									
								}
								
							}	
							
						} 
						
					}
					
					// Was the playlist expander cancelled?
					if (cancelled || (playlistExpander != null && 
						(playlistExpander.isCancelled()))) {

						// Set the status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the error.
						broadcastError(null, returnID);
						
					} else {
						// Not cancelled.
					
						// Did the expansion work?
						if (expandedPlaylist != null) {
							
							// Set the status.
							setStatus(PlaylistStatus.EXPANDED);
							
							// Update the current playlist before broadcasting its ID.
							if (expandedPlaylist != null) {
								
								// Notify via broadcast that the playlist manager's current
								// playlist has been expanded.
					        	Intent responseIntent = new Intent();
					        	// The broadcast carries only the playlist ID. The playlist itself
					        	// is published through currentPlaylist, which is set before
					        	// sending.
					        	responseIntent.setAction("com.melmevel.song.Radio190785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Update the current playlist.
					        	Radio190785_PlaylistManager.currentPlaylist = expandedPlaylist;
								
								// Include the playlist ID.
					        	responseIntent.putExtra("com.melmevel.song.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					        	
					        	// When a save follows, this broadcast goes out first. SAVING, then
					        	// SAVED or ERROR_SAVING, then replace the EXPANDED status.
					        	sendBroadcast(responseIntent);
					        	
							}
							
							// Should the playlist be saved?
							if (saveAfterExpanding) {
								// Yes, save the playlist.
								
								// Save the playlist. Do this synchronously in this IntentService.
								// This also changes the status to saving.
								savePlaylist(expandedPlaylist, filename);
								
							}
								
						} else {
							// There was an error expanding the playlist.

							// Set the status.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// Send an error.
							broadcastError(null, returnID);
							
						}
							
					}

				} else {
					// No current playlist.
				
					// Set the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				
					// Send an error. The return ID is null, which means there's no
					// current playlist.
					broadcastError(null, returnID);

				}
				
			} else if ("com.melmevel.song.Radio190785.PlaylistManager.action.SAVE".equals(action)) {

				// Set the status.
				setStatus(PlaylistStatus.SAVING);
				
				// Get the extras.
				final String filename = intent.getStringExtra("com.melmevel.song.PlaylistManager.extra.FILENAME");
				
				// Save the current playlist. Do this synchronously in 
				// this IntentService.
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.melmevel.song.Radio190785.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.
				
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Is this a cancel intent?
		if (intent != null && 
			"com.melmevel.song.Radio190785.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			// Mark cancelled.
			cancelled = true;
			
			// Stop the store and expander, if there was one.
			if (playlistStore != null) {
			
				// Cancel the store.
				playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
				
			}
			
			// Was there a playlist expander?
			if (playlistExpander != null) {
			
				// Cancel the expander.
				playlistExpander.cancel();
				
			}
			
			// Stop this service.
			this.stopSelf();
			
		}
		
		// Pass to the super class.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
