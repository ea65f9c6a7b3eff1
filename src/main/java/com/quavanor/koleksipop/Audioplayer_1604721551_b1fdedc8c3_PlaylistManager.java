/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and keeps the result only if its timestamp is within the requested age. An expand
 * builds a larger playlist from four string-array resources and keeps the current index, shuffle,
 * repeat and position. A save writes the current playlist to a file. Each status change goes
 * through setStatus, which also commits it to private preferences so that the static helpers can
 * read it, while the static currentPlaylist holds the playlist shared with callers.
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

public class Audioplayer_1604721551_b1fdedc8c3_PlaylistManager extends IntentService  {
	private static final String ACTION_PREFIX="com.quavanor.koleksipop.Audioplayer_1604721551_b1fdedc8c3.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so receivers must use these constants rather
	 * than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX="com.quavanor.koleksipop.PlaylistManager.";
	private static final String PREFERENCES_NAME="com.quavanor.koleksipop.Audioplayer_1604721551_b1fdedc8c3.PlaylistManager";
	
	public static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	  
	public static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	/**
	 * The four resource-id extras are read only by ACTION_EXPAND, and each falls back to 0 when
	 * absent, so senders must supply all four.
	 */
	static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or a negative value turns the age check off; when the extra is missing, onHandleIntent
	 * uses one day (86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	  
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Holds the most recent job so the main thread can cancel it; savePlaylist also stores its
	 * save job here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the rest of this instance's life, so later queued loads also
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	  
	private static final String STATUS_KEY="STATUS";
	  
	private LocalBroadcastManager localBroadcastManager;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist=p;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		  
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	  
	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, because the loader field then holds a save job
		// that should be left to finish.
		if (status!=PlaylistStatus.SAVING
				&& loader!=null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once, not
		// behind the queued work; super still queues the intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null) loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander!=null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	 
	public Audioplayer_1604721551_b1fdedc8c3_PlaylistManager() {
		super("Audioplayer_1604721551_b1fdedc8c3_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist p=loadPlaylist(filename, max_age_ms);
					// Cancellation is checked first, so even a playlist that did load is discarded
					// and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader!=null && loader.isCancelled())
							|| (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p!=null) {
						broadcastPlaylistLoaded(filename, p);
					} else {
						// Here the status is whatever loadPlaylist set, for example STALE,
						// NOT_FOUND or ERROR_LOADING, and it is sent as the status extra.
						sendBroadcast(BROADCAST_PLAYLIST_NOT_LOADED,status.name(),filename,null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this run on one playlist even if the static field is
				// reassigned meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist!=null) {
					final String playlist_id = playlist.id;
					final int files_res_id=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; savePlaylist also
					// rejects a null filename.
					final boolean save=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					  
					// Returns before any resources are read, so a cancel that arrived earlier
					// costs no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist!=null) {
						final Resources resources=this.getResources();
						if (resources!=null) {
							expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] files=null;
							String[] titles=null;
							String[] descriptions=null;
							String[] track_types=null;
							if (expander!=null) {
								files=resources.getStringArray(files_res_id);
								titles=resources.getStringArray(titles_res_id);
								descriptions=resources.getStringArray(descriptions_res_id);
								track_types=resources.getStringArray(track_types_res_id);
								// carry the current playlist's state over to the expanded one
								expander.currentIndex=playlist.currentIndex;
								expander.shuffle=playlist.shuffle;
								expander.repeat=playlist.repeat;
								expander.position=playlist.position;
								// The four arrays are passed to addTracks in the order files,
								// titles, descriptions, track types, and build produces the new
								// playlist.
								expandedPlaylist=expander.addTracks(files, titles, descriptions, track_types).build();
							} else {
								expandedPlaylist=null;
							}
						} else {
							expandedPlaylist=null;
						}
					} else {
						expandedPlaylist=null;
					}
					// Cancellation is checked before the null result, so a cancel during the build
					// reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist==null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The service, listeners and currentPlaylist all receive the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving runs after the broadcast, so listeners see the expanded playlist
						// before it is written; save errors get their own broadcast.
						if (save) savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long max_age_ms) {
		Playlist p=null;
		this.loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				// When only cancelled, the status stays LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: no playlist to return
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: max age one day and a timestamp two hours old give age 7,200,000 ≤
					// 86,400,000, so FRESH; a future timestamp gives a negative age and is STALE
					// unless the check is off.
					long age=now-loader.timestamp;
					if (max_age_ms <= 0 || (age >= 0 && age <= max_age_ms)) {
						p=loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the loaded broadcast goes out
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	  
	private void savePlaylist(final Playlist p, final String filename) {
		if (p==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with the save job, which onDestroy leaves running while the
		// status is SAVING.
		loader=new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// A successful save returns here, so the lines below run only after an IOException.
			sendBroadcast(BROADCAST_PLAYLIST_SAVED,null,filename,null);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	  
	private void setStatus(PlaylistStatus new_status) {
		this.status=new_status;
		// Each change is committed at once, so the preferences already hold the new status when
		// the broadcast that follows goes out.
		saveStatus(STATUS_KEY,status);
	}
	  
	private void saveStatus(String key,PlaylistStatus value) {
		final SharedPreferences pref=getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref!=null) {
			final SharedPreferences.Editor editor=pref.edit();
			if (editor!=null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	  
	/**
	 * Reads the last committed status rather than the field, so it works from any context, even
	 * when no service instance is running; it may reflect an earlier run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences pref=context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref!=null) {
			if (pref.contains(STATUS_KEY)) {
				status=PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	  
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(getStatus(context));
	}
	  
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	  
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	  
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service class; callers pass it to startService.
		final Intent intent=new Intent(ACTION_LOAD, null, context, Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist p) {
		if (p!=null) {
			final Intent broadcast=new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, when its broadcast is sent.
			currentPlaylist=p;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist p) {
		if (p!=null) {
			final Intent broadcast=new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the one it was built from.
			currentPlaylist=p;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		final Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so each caller sets the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends through LocalBroadcastManager, so only receivers in this process get it; a null
	 * argument leaves that extra out.
	 */
	private void sendBroadcast(final String broadcast_action, final String status_type, final String filename, final String playlist_id) {
		final Intent broadcast=new Intent();
		broadcast.setAction(broadcast_action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (status_type!=null) broadcast.putExtra(EXTRA_STATUS, status_type);
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
