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
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s in a background
 * thread.
 *
 * @see Playlist
 */
public class Audioplayer_1604720864_f1bcb997da_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string used by this service starts with this prefix; extras use a
	 * shorter, different prefix.
	 */
	public static String getActionPrefix() {
		return "com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.";
	}

	// BroadcastReceiver support
	private LocalBroadcastManager localBroadcaster;

	// Information about the currently-loaded / currently-expanding Playlist (if any)
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Retrieves the {@link Playlist} that is currently held in memory by the
	 * PlaylistManager Service, if any; otherwise returns <tt>null</tt>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// PlaylistLoader object that is used to load and save playlists
	private volatile Playlist.PlaylistLoader loader;
	// PlaylistExpander object that is used to expand playlists
	private volatile Playlist.PlaylistExpander expander;
	// Flag indicating (if true) that a running action should be cancelled
	private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService's worker thread; intents are handled one at
     * a time on it, in arrival order.
     */
    public Audioplayer_1604720864_f1bcb997da_PlaylistManager() {
        super("Audioplayer_1604720864_f1bcb997da_PlaylistManager");
    }

	/**
	 * Sets the current {@link Playlist} to be the specified value.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @see android.app.Service#onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize class members
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is not cut short; only loads and
		// expansions are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel action is handled here so that it takes effect while another action is running
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL must be caught here, on the main thread, because onHandleIntent would only
			// see it after the running action finished.
			if ("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.CANCEL".equals(action)) {
				// Once set, this flag is never cleared for this service instance, so later LOAD
				// and EXPAND intents in the same instance also end as cancelled.
				cancelled = true;
				if (loader != null)
					// Cancel loading, if in progress
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					// Cancel expansion, if in progress
					expander.cancel();
				// Stop this IntentService
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Take action based on the intent action
		if (intent != null) {
			final String action = intent.getAction();
			// Load a playlist from the specified file
			if ("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");
				// Without the extra the age limit defaults to one day (86400000 ms = 24 * 60 * 60
				// * 1000); createLoadIntent always sets it to 0, which turns the check off.
				final long maxAgeMillis = intent.getLongExtra("com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Playlist to load (null if local filename was not specified)
				final Playlist playlist;
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancelled load still goes through loadPlaylist, so it is checked here,
					// before anything is broadcast or stored as current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// This service was stopped and/or the action was cancelled, so just send an error broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}

					// If the playlist was loaded successfully, broadcast it
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist
                            currentPlaylist = playlist;
                            // Send the filename and the PlaylistID
                            broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Send a local broadcast notification to the waiting BroadcastReceiver(s)
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
						// Playlist could not be loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, as set inside loadPlaylist.
						broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
						// Send a local broadcast notification to the waiting BroadcastReceiver(s)
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			// Expand the current playlist and broadcast the result.
			// Optionally save the expanded playlist locally after expanding it.
			} else if ("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist that is to be expanded
				final Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// The ID is taken now so error broadcasts can still name the playlist after
				// expansion fails.
				final String playlistId = original.id;
				// The expanded playlist (null if unable to be expanded)
				final Playlist playlist;
				// Load the playlist's resource-arrays into memory using a PlaylistExpander
				final int filesResId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID", 0);
				// Each id defaults to 0 when missing; getStringArray then throws
				// Resources.NotFoundException, which is not caught here.
				final int titlesResId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// The filename to save the expanded playlist to, if saving was requested
				final String filename = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");
				// A null filename is not caught by this test, but savePlaylist turns it into
				// ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra("com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Do not expand the playlist if the action was cancelled
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Returns at once, so ERROR_EXPANDING is not sent as well.
					sendErrorBroadcast(null, original.id);
					return;
				} else if (original != null) {
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the original playlist's attributes to the expander
							expander.description = original.description;
							expander.tags = original.tags;
							expander.category = original.category;
							expander.source = original.source;
							// Expand the playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// The expander may have been cancelled from onStartCommand while addTracks ran;
				// its result is then thrown away.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					// Expansion was cancelled before completion
					return;
				} else if (playlist != null) {
					// The status becomes EXPANDED before the optional save, which later changes it
					// to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Pass the expanded playlist to the AudioService
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast the expanded playlist
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the current playlist & send its ID
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						// Send a local broadcast notification to the waiting BroadcastReceiver(s)
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					// Save locally after expanding
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			// Save the current playlist to the specified file
			} else if ("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null; savePlaylist then sends an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			// Cancel loading or expanding a playlist
			} else if ("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the specified Playlist.
	 * @param filename The local <tt>String</tt> filename of the Playlist
	 * @param maxAgeMillis The maximum age in milliseconds of a <tt>Playlist</tt>; older <tt>Playlist</tt>s
	 * should not be loaded. A value of 0 or less disables the age check.
	 * @return A <tt>Playlist</tt>, or <tt>null</tt> if unable to load the <tt>Playlist</tt> from the
	 * specified local filename.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The field is replaced so that CANCEL and onDestroy act on this load, not an earlier one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist file into memory
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled and/or failed; do not create the playlist.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative age means the saved timestamp lies in the future; with the check
					// on, that also counts as stale. Example: limit 86400000, age 90000000 gives
					// STALE.
					final long playlistAgeMillis = now - loader.timestamp;
					// Compare the playlist's age to the required maximum age
					if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is not older than maxAgeMillis, or no age check was requested
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay above the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null here means the load failed, was cancelled or was stale; the status set above tells
		// which.
		return playlist;
	}

	/**
	 * Saves the specified Playlist to the specified local filename.
	 * @param playlist The Playlist
	 * @param filename The local <tt>String</tt> filename to save the <tt>Playlist</tt> to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a saver, so onDestroy checks for SAVING status to avoid
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// Save the playlist locally
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a PLAYLIST_SAVED broadcast
					sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the current status of the <tt>PlaylistManager</tt> IntentService.
	 * @param status A {@link PlaylistStatus} representing the current PlaylistManager
	 * operating status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also written to SharedPreferences so other components can read it through
		// getStatus without a reference to this service.
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(final String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call right after sees the new
				// value; this is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Retrieves the current status of the <tt>PlaylistManager</tt> IntentService
	 * @return A {@link PlaylistStatus} representing the current PlaylistManager
	 * operating status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			// PlaylistManager's status was found in SharedPreferences
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Returns <tt>true</tt> if the <tt>PlaylistManager</tt> IntentService is currently
	 * expanding a <tt>Playlist</tt>, otherwise returns <tt>false</tt>.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The status is read from preferences, so it stays EXPANDING if the process died
		// mid-expansion.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <tt>true</tt> if the <tt>PlaylistManager</tt> IntentService is currently
	 * loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <tt>true</tt> if the <tt>PlaylistManager</tt> IntentService is currently
	 * saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent that, when called, will load a <tt>Playlist</tt> stored on the local device
	 * (via the specified <tt>filename</tt>) into the <tt>PlaylistManager</tt> IntentService's memory.
	 * @param context A Context (usually an Activity)
	 * @param filename The <tt>String</tt> filename of the local file containing the <tt>Playlist</tt> that is to be loaded
	 * into the <tt>PlaylistManager</tt> IntentService's memory
	 * @return An Intent that can be used to start the <tt>PlaylistManager</tt> IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.action.LOAD", null, context, Audioplayer_1604720864_f1bcb997da_PlaylistManager.class);
		// Add the filename of the Playlist file in local storage to load
		intent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
		// Set the maximum age of the Playlist (in milliseconds)
		// to attempt to load (0 = no age check)
		intent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	// Sends a local broadcast "PLAYLIST_SAVED" action with filename (String)
	private void sendSavedBroadcast(final String filename) {
		final Intent broadcastIntent = new Intent();
		// Send a PLAYLIST_SAVED broadcast
		broadcastIntent.setAction("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	// Sends a local broadcast "ERROR" action with status (String), filename (String), playlistId (String)
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		// Send an "ERROR" broadcast
		broadcastIntent.setAction("com.quavanor.koleksipop.Audioplayer_1604720864_f1bcb997da.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes along so receivers can tell load, expand, save and cancel errors
		// apart.
		broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
}
