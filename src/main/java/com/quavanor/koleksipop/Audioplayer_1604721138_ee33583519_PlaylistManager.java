/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the resulting Playlist in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records its PlaylistStatus through
 * setStatus, which also writes it to SharedPreferences, so getStatus and the is… helpers can read
 * it from any ContextWrapper. Outcomes go out as local broadcasts whose actions share one prefix,
 * and failures carry the current status name. A cancel intent is acted on in onStartCommand, so it
 * does not wait behind queued work. It sets the volatile flag, loader and expander that the worker
 * checks after each step.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1604721138_ee33583519_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name below; getActionPrefix exposes it so code
	 * outside this class can rebuild the broadcast action strings.
	 */
	private static final String S_ACTION_PREFIX =
		"com.quavanor.koleksipop.Audioplayer_1604721138_ee33583519.PlaylistManager.";

	/**
	 * SharedPreferences key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	private static final String S_KEY_STATUS = "STATUS"; // saved in SharedPreferences

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String S_ACTION_LOAD = S_ACTION_PREFIX + "action.LOAD";
	private static final String S_ACTION_EXPAND = S_ACTION_PREFIX + "action.EXPAND";
	private static final String S_ACTION_SAVE = S_ACTION_PREFIX + "action.SAVE";
	private static final String S_ACTION_CANCEL = S_ACTION_PREFIX + "action.CANCEL";

	public static final String S_EXTRA_FILENAME =
		"com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
	/**
	 * A {@code long} with the number of milliseconds the saved playlist is allowed
	 * to be old for it to be considered still fresh enough.
	 * <strong>NOTE:</strong> to always consider it fresh, even if very old, set
	 * this to a non-positive value
	 */
	public static final String S_EXTRA_MAX_AGE_MILLISECS =
		"com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Sent with loaded and expanded broadcasts, and with error broadcasts when an id is known.
	 */
	public static final String S_EXTRA_PLAYLIST_ID =
		"com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts so receivers can tell why a
	 * request failed.
	 */
	public static final String S_EXTRA_STATUS =
		"com.quavanor.koleksipop.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the string arrays read during expansion; each defaults to 0 when the extra
	 * is absent.
	 */
	public static final String S_EXTRA_FILES_RES_ID =
		"com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
	public static final String S_EXTRA_TITLES_RES_ID =
		"com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String S_EXTRA_DESCRIPTIONS_RES_ID =
		"com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String S_EXTRA_TRACK_TYPES_RES_ID =
		"com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String S_EXTRA_SAVE_AFTER_EXPANDING =
		"com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String S_BROADCAST_PLAYLIST_LOADED =
		S_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String S_BROADCAST_PLAYLIST_EXPANDED =
		S_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String S_BROADCAST_PLAYLIST_SAVED =
		S_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String S_BROADCAST_PLAYLIST_NOT_LOADED =
		S_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String S_BROADCAST_ERROR =
		S_ACTION_PREFIX + "broadcast.ERROR";

	private static Playlist playlist; // static so it can be accessed in other classes
	private volatile Playlist.PlaylistLoader playlistLoader; // volatile so other threads besides the calling one can cancel the load
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Never reset, so after one cancel every later load or expand handled by this service instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled; // tells if PlaylistManager was ever cancelled at least once
	/**
	 * In-memory copy of the last status; broadcastError reads it, so setStatus must run before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1604721138_ee33583519_PlaylistManager() {
		super("Audioplayer_1604721138_ee33583519_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1604721138_ee33583519_PlaylistManager.playlist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone so it can finish writing; a pending or running load or
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// stop a running file operation unless the playlist is being saved
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel marks the flag and both workers as cancelled so that the worker thread sees it
		// at its next check.
		if ((intent != null) && (S_ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (S_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(S_EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent passes 0, which
				// turns the staleness check off.
				final long milliSecondsToBeStaleAfter =
					intent.getLongExtra(S_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				/*
				 * ^ by default, consider it fresh if it's no more than 1 day old
				 */

				if ((filename != null) && (!"".equals(filename))) {
					final Playlist loadedPlaylist =
						loadPlaylist(filename, milliSecondsToBeStaleAfter);

					// Checked after loading finishes, so a cancel that arrives during the read
					// discards a playlist that was loaded successfully.
					if ( (cancelled) ||
						 ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						 ((playlistExpander != null) && (playlistExpander.isCancelled())) ) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(S_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is switched before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							playlist = loadedPlaylist;
							broadcastIntent.putExtra(S_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(S_EXTRA_PLAYLIST_ID,
							playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Not loaded without cancellation: the status sent is whatever
						// loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(S_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(S_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(S_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else { // filename empty or null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (S_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so that a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through expansion.
				final Playlist playlistToExpand = playlist;

				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;

					final Playlist expandedPlaylist;
					// All four ids must name string arrays; getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					final int trackFilesResourceId =
						intent.getIntExtra(S_EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResourceId =
						intent.getIntExtra(S_EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResourceId =
						intent.getIntExtra(S_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId =
						intent.getIntExtra(S_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(S_EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						((!"".equals(filename)) &&
						 (intent.getBooleanExtra(S_EXTRA_SAVE_AFTER_EXPANDING, false)));

					// An earlier cancel stops expansion before any resources are read.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before any work starts so that onStartCommand or
							// onDestroy can cancel it mid-build.
							playlistExpander =
								new Playlist.PlaylistExpander(playlistId, playlistToExpand.name);
							if (playlistExpander != null) {
								final String[] trackFiles = resources.getStringArray(trackFilesResourceId);
								final String[] trackTitles = resources.getStringArray(trackTitlesResourceId);
								final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// A local copy keeps all builder calls on one instance even if the
								// field is replaced meanwhile.
								final Playlist.PlaylistExpander expander = playlistExpander;
								// Playback state is carried over so that the expanded playlist
								// resumes at the same track, position and modes.
								expander.currentIndex = playlistToExpand.currentIndex;
								expander.repeat = playlistToExpand.repeat;
								expander.shuffle = playlistToExpand.shuffle;
								expander.position = playlistToExpand.position;
								expandedPlaylist = expander
									.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
									.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation takes priority over a built result, which is then dropped.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notified with the expanded playlist; the static field is switched to
						// it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(S_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							broadcastIntent.putExtra(S_EXTRA_PLAYLIST_ID,
							playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the expanded broadcast, so status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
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
			} else if (S_ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(S_EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (S_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a Playlist only when the file is read, not cancelled or failed, and fresh; every
	 * other path returns null after setting the matching status.
	 */
	private Playlist loadPlaylist(String filename,
							   long milliSecondsToBeStaleAfter) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			Playlist p = null;
			try {
				// Time is taken before reading, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()) ) {
					// cancelled or failed: nothing is loaded
					p = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: limit 86400000, timestamp 3600000 ms before now gives age 3600000,
					// which is fresh. A timestamp in the future gives a negative age and counts as
					// stale. A limit of 0 or less is never stale.
					final long ageInMilliSeconds = (now - playlistLoader.timestamp);
					final boolean stale =
						(milliSecondsToBeStaleAfter > 0L) &&
						((ageInMilliSeconds < 0L) ||
						 (ageInMilliSeconds > milliSecondsToBeStaleAfter));
					
					if (stale) {
						p = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				p = null;
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return p;
		} else {
			return null;
		}
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field. Because status is SAVING
	 * while it runs, onDestroy leaves the write alone.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean b = false;
		if (p != null) {
			if ((filename != null) && (!"".equals(filename)) ) {
				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistLoader(p);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
	
						b = true;
	
						setStatus(PlaylistStatus.SAVED);
	
						broadcastSaved(filename);
					} catch (IOException ioe) {
						b = false;
						ioe.printStackTrace();
					}
				} else {
					return;
				}
			} else {
				b = false;
			}
		} else {
			b = false;
		}

		// Reached when the playlist is null, the filename is null or empty, or the write threw
		// IOException.
		if (!b) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; each call commits to disk on the
	 * calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(S_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sps = getSharedPreferences(
			"com.quavanor.koleksipop.Audioplayer_1604721138_ee33583519.PlaylistManager", MODE_PRIVATE);
		if (sps != null) {
			final SharedPreferences.Editor editor = sps.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Gets the last known {@link PlaylistStatus} of playlist load/expand/save
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Returns UNKNOWN when no status has been stored yet. valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sps = cw.getSharedPreferences(
			"com.quavanor.koleksipop.Audioplayer_1604721138_ee33583519.PlaylistManager", MODE_PRIVATE);
		if (sps != null) {
			if (sps.contains(S_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sps.getString(S_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds but does not start the load request; the caller passes it to startService. A max age
	 * of 0 means any saved playlist is accepted.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(S_ACTION_LOAD, null, c, Audioplayer_1604721138_ee33583519_PlaylistManager.class);
		intent.putExtra(S_EXTRA_FILENAME, filename);
		intent.putExtra(S_EXTRA_MAX_AGE_MILLISECS, 0L);
		/*
		 * ^ a non-positive value never treats the saved playlist as stale
		 */

		return intent;
		// by not starting the service, we merely give the intent it will be
		// used to start the service
	}

	/**
	 * Sent only after the save call returned without throwing and the status became SAVED.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(S_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(S_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcasts the current status value; receivers decide how to show it
	private void broadcastError(String filename, String playlistId) {
		// Filename and playlist id are added only when non-null, so receivers must allow either
		// extra to be missing.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(S_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(S_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(S_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(S_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets receivers outside this class build the broadcast action names, whose constants are
	 * private.
	 */
	public static String getActionPrefix() {
		return S_ACTION_PREFIX;
	}
}
