package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * reporting each outcome as a local broadcast and persisting its status to shared preferences.
 */
public class Audioplayer_1604721701_d18ff14baa_PlaylistManager extends IntentService {

	// Keep the current playlist as a static variable to be accessed by other
	// threads
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	// The broadcast manager sends local (in-process) broadcasts
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set the static, current playlist, so that other threads
	 * may access it.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Plain static write with no synchronization; readers on other threads may see the
		// previous playlist until a later synchronizing action.
		currentPlaylist = playlist;
	}

	/**
	 * Get the static, current playlist.
	 * 
	 * @return the current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Constructor.
	 */
	public Audioplayer_1604721701_d18ff14baa_PlaylistManager() {
		super("Audioplayer_1604721701_d18ff14baa_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1604721701_d18ff14baa_PlaylistManager.this);
	}

	/**
	 * A running save is left alone so the file being written is not cut short; the expander is
	 * cancelled whatever the status.
	 */
	public void onDestroy() {
		// If not currently saving, and if there is an active load or 
		// expand operation, then cancel it
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isPending() ||
			playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent would only see it after
	 * the current work finished. Cancel is still passed on to super, so it is also queued and
	 * reaches onHandleIntent, where it does nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared, so every later load or expand on this instance
				// reports as cancelled until the service is recreated.
				cancelled = true;
				// Since we may be in the middle of loading,
				// expanding, or saving, set the state of each 
				// possibility to cancelled
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}		
		}
		
		// Returning super's result keeps IntentService's queueing and its redelivery behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before validation, so the stored status reads LOADING even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename to load into a playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age allowable for the playlist to be
				// loaded
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename is reported as ERROR_LOADING without touching
				// storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked after the load returns, so a playlist loaded just
					// before a cancel is discarded rather than broadcast.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Don't broadcast the playlist if the "cancelled" flag
					// is set or if other asynchronous processes have been
					// cancelled
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current, static playlist so that
							// it is accessible to other threads
							setCurrentPlaylist(playlist);
							
							// Set the playlist filename for reference
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							// Set the playlist ID for reference
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast the loaded playlist
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Reached on STALE, NOT_FOUND or ERROR_LOADING; receivers read the reason
						// from EXTRA_STATUS.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current, static playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on whatever load or expand last stored as current; with none, it
				// fails with ERROR_EXPANDING and no IDs.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Get resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the filename in which to store the expanded playlist
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Check whether or not to store the expanded playlist
					boolean storePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// First, check to see whether a 'cancel' call has been
					// made to this service before starting the expand operation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						String[] files, titles, descriptions, trackTypes;
						Resources resources = Audioplayer_1604721701_d18ff14baa_PlaylistManager.this.getResources();
						if (resources != null) {
							// Stored in the field before work starts so a cancel arriving on the
							// main thread can reach this expander.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// Load the string arrays from their resources
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
	
								// Expand the playlist
								Playlist.PlaylistExpander expander = playlistExpander;
								// Carries the source playlist's metadata over so the expanded
								// playlist keeps it.
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.type = playlist.type;
								expander.flags = playlist.flags;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Now that the playlist has been expanded,
						// set the track map in the AudioService instance
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current, static playlist so that
							// it is accessible to other threads
							setCurrentPlaylist(expandedPlaylist);
							// Set the playlist ID for reference
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// Broadcast the expanded playlist
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Check to see if we need to save the playlist.
						// If so, use the PlaylistLoader instance to do the
						// dirty work
						if (storePlaylist) {
							// Saving replaces playlistStore with a new saver, so a later cancel or
							// destroy targets the save, not the earlier load.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This service should never receive this action in an intent --
				// it is handled in 'onStartCommand'
			}
		}
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename The raw filename of a playlist stored in this application's private storage directory
	 * @param maxAge The maximum age in milliseconds of the stored playlist; 0 or less means no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so cancel and destroy can mark it CANCELLED while load() runs.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// Captured before loading so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				// First, load the playlist file
				playlistStore.load(this, filename);
				// Now convert the loaded file into a playlist
				// (but only if there's no cancel request)
				if (!playlistStore.isCancelled() &&
					!playlistStore.hasFailed()) {
					// First, check to see if the "time-to-live" (TTL) has passed
					long age = now - playlistStore.timestamp;
					// If the "time-to-live" (expressed in milliseconds) has lapsed,
					// then quit
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Now that the playlist has been loaded,
						// set the file map in the AudioService instance
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Save a playlist to disk.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure path, including a null playlist or filename, falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null &&
 			filename != null &&
 			!"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send the result of the save operation
				broadcastSaved(filename);
				// Returning here keeps the success path from reaching the error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every transition is written to disk synchronously so the static is* checks can read it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status for future reference
		persistStatus(KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks the worker thread until written, so a status read right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Get the last stored status from shared preferences,
	 * or 'UNKNOWN' if not available.
	 * 
	 * @param context the context whose shared preferences are read
	 * @return the stored status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Check to see if we are currently in the process of expanding a playlist.
	 * 
	 * @param context the context whose shared preferences are read
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reflects the last persisted status; if the process died mid-expand it may stay
		// EXPANDING.
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check to see if we are currently in the process of loading or expanding
	 * a playlist.
	 * 
	 * @param context the context whose shared preferences are read
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check to see if we are currently in the process of saving or expanding
	 * a playlist.
	 * 
	 * @param context the context whose shared preferences are read
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an intent to load an arbitrary playlist.
	 * 
	 * @param context the context used to address this service
	 * @param filenameToLoad the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filenameToLoad) {
		// An explicit component, so only this service receives the intent.
		Intent intent = new Intent(
				ACTION_LOAD,
				null, 
				context,
				Audioplayer_1604721701_d18ff14baa_PlaylistManager.class
		);

		// Set the filename to load
		intent.putExtra(EXTRA_FILENAME, filenameToLoad);
		
		// Set the maximum age of the playlist to 0 so that it will be
		// loaded regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Broadcast that a playlist was saved to the given file.
	 */
	private void broadcastSaved(String savedFname) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, savedFname);
		
		// Broadcast the saved filename
		broadcastManager.sendBroadcast(savedIntent);		
	}

	/**
	 * Broadcast the current status as an error, with the filename
	 * and playlist ID when they are known.
	 */
	private void broadcastError(String fname, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, so callers must set status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fname != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fname);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast the error
		broadcastManager.sendBroadcast(errorIntent);		
	}

	private static final String SHARED_PREFS_NAME = "com.quavanor.koleksipop.Audioplayer_1604721701_d18ff14baa.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Prefix of the intent and broadcast actions
	private static final String ACTION_PREFIX = getActionPrefix();

	// Intent action: load a saved playlist file
	// REM: the actual filename should be passed as a String in the EXTRA_FILENAME extra
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Intent action: save the current playlist
	// REM: the actual filename of the playlist should be passed as a String in the EXTRA_FILENAME extra
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Intent action: expand the current playlist
	// REM: 
	// (1) the filename in which to save the expanded playlist may be passed as a String in the EXTRA_FILENAME extra
	// (2) the resource IDs of the string arrays containing file names, codified filetypes, titles, and descriptions
	//     for each track in this playlist should be passed as Integers in the EXTRA_FILES_RES_ID,
	//     EXTRA_TRACK_TYPES_RES_ID, EXTRA_TITLES_RES_ID, and EXTRA_DESCRIPTIONS_RES_ID extras
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Handled in onStartCommand.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast action: a playlist was loaded successfully. Any listeners registered for this
	// action will receive it.
	// REM: all data will be returned in the Intent extras
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// Broadcast action: a playlist was NOT loaded. Any listeners registered for this
	// action will receive it.
	// REM: the status and filename will be returned in the Intent extras
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action: a playlist was expanded successfully. Any listeners registered for this
	// action will receive it.
	// REM: all data will be returned in the Intent extras
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Broadcast action: the current playlist was saved successfully to a file. Any listeners registered for this
	// action will receive it.
	// REM: the filename will be returned in the Intent extras
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Broadcast action: error attempting to perform an asynchronous operation.
	// Any listeners registered for this, ACTION_BROADCAST_ERROR, action will receive it.
	// REM: the status will be returned in the Intent extras
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras of this service
	private static final String EXTRA_FILENAME = "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.quavanor.koleksipop.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Public so receivers can build the same action strings to register for broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.quavanor.koleksipop.Audioplayer_1604721701_d18ff14baa.PlaylistManager.";
	}
}
