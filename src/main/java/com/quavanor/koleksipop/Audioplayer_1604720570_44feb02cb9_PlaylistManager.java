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
 * An {@link android.app.IntentService} subclass for managing playlists, including loading, expansion
 * and saving.
 */
public class Audioplayer_1604720570_44feb02cb9_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604720570_44feb02cb9.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.quavanor.koleksipop.Audioplayer_1604720570_44feb02cb9.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.quavanor.koleksipop." +
			"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.koleksipop." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.quavanor.koleksipop." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 24 h * 60 min * 60 s * 1000 ms = 86,400,000 ms; the product stays inside int range before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcaster;
	// The status is updated on the IntentService thread while also being read from the
	// UI thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance; IntentService may be destroyed and
	 * recreated between intents, and the static accessors below read it without an instance.
	 */
	private static Playlist currentPlaylist;

	// The loader's state may be updated from the UI thread while also being read from the
	// IntentService thread.
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audioplayer_1604720570_44feb02cb9_PlaylistManager() {
		super("Audioplayer_1604720570_44feb02cb9_PlaylistManager");
	}

	/**
	 * Initialization.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleanup.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a half-written file is not abandoned; only loads
		// are cancelled here.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Standard Android override allowing for handling some of the intent actions without
	 * having to do so on a worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the calling thread because onHandleIntent runs intents one at a time, so a
		// queued cancel would only arrive after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset, so once cancelled every later load or expand on this
			// instance reports cancellation until the service is recreated.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, which ignores it because it matches
		// no action there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Standard Android worker thread handling of an Intent, called on a worker thread
	 * for asynchronous processing.
	 * @param intent the Intent to be processed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An absent or empty filename is reported as a load error without touching
				// storage.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded rather than broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotFound(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist midway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource ids default to 0, which getStringArray rejects by throwing
					// Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename still passes this test
					// and is then rejected by savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Copied to a local so a concurrent replacement of the volatile
								// field cannot split the builder calls across two expanders.
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = playlist.author;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built result, so nothing half-expanded
					// is published or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which the broadcast below
						// publishes and makes current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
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
				// Saves whatever is current when this intent runs, which may differ from the
				// playlist current when it was queued.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Load a Playlist with the given filename.
	 * @param filename the filename to be used
	 * @param maxAgeMilliseconds the maximum age, in milliseconds, considered to be valid; if
	 *                           negative or 0 age is ignored
	 * @return the Playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Published in the volatile field before reading so a cancel from the UI thread can mark
		// this loader CANCELLED mid-read.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Captured before the read so the time spent reading does not count towards the
				// file's age.
				long nowMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// cancelled or an error occurred
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long fileAge = nowMillis - playlistStore.timestamp;
					// A timestamp in the future (negative age) is treated as stale. Example: max
					// age 86,400,000 and a file written 90,000,000 ms ago gives STALE and a null
					// return.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Make the loaded Playlist known to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException must be caught before its parent IOException so a missing
				// file is reported as NOT_FOUND rather than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the given Playlist, using the given filename
	 * @param playlist the Playlist to be saved
	 * @param filename the filename to be used
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel applies to this save and no longer to
			// any earlier load.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status.
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also persisted so the static readers below can query the status from any Context, even
		// with no service instance running.
		putStatus(STATUS_KEY, status);
	}

	/**
	 * Put the status in SharedPreferences.
	 * @param statusKey the preferences key to use
	 * @param status the status
	 */
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, which is acceptable here because setStatus runs
				// on the worker thread, except when called from onStartCommand paths.
				editor.commit();
			}
		}
	}

	/**
	 * Read the status, returning a PlaylistStatus.
	 * @param context the invoking ContextWrapper
	 * @return a PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * True if expanding, false otherwise
	 * @param context the invoking ContextWrapper
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if loading or expanding, false otherwise
	 * @param context the invoking ContextWrapper
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if saving or expanding, false otherwise
	 * @param context the invoking ContextWrapper
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create an Intent to load an Playlist with the given name.
	 *
	 * @param context the Context
	 * @param filename the filename to be used
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604720570_44feb02cb9_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * A broadcast of the fact that the given Playlist has been expanded.
	 * @param playlist the expanded Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(playlistExpandedIntent);
		}
	}

	/**
	 * A broadcast of the fact that the given Playlist has been loaded.
	 * @param playlist the loaded Playlist
	 * @param filename filename the filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers calling getCurrentPlaylist see the loaded
			// playlist.
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(playlistLoadedIntent);
		}
	}

	/**
	 * A broadcast of the fact that the given Playlist was not loaded.
	 * @param filename the name of the file containing the Playlist
	 */
	private void broadcastPlaylistNotFound(String filename) {
		final Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that setStatus recorded during the load, such as NOT_FOUND, STALE or
		// ERROR_LOADING, so receivers can tell these cases apart.
		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistNotLoadedIntent);
	}

	/**
	 * Request to broadcast the fact that the given Playlist has been saved.
	 * @param filename the name, including extension, of the file to which the Playlist has been saved
	 */
	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Request to broadcast an error.
	 * @param playlistId the ID of the affected Playlist, if any
	 * @param filename the errorful filename
	 */
	private void broadcastError(String filename, String playlistId) {
		// Filename and playlist id are added only when non-null, so receivers must allow either
		// extra to be absent.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
