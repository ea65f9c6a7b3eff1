/*
 * Runs playlist work on the single worker thread of an IntentService: a LOAD intent reads a
 * playlist file and checks its age, an EXPAND intent builds a fuller playlist from four
 * string-array resources, and a SAVE intent writes the current playlist to a file. The static
 * currentPlaylist links these steps, since LOAD and EXPAND store their result there and EXPAND and
 * SAVE read from it, so a playlist must be loaded or set before it is expanded or saved. Each step
 * records its status in a field and in private shared preferences, and reports its outcome by
 * local broadcast. A CANCEL intent, handled at once on the main thread, marks the running loader
 * and expander as cancelled.
 */
package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the outcome through local broadcasts. The last status is also
 * kept in the shared preferences so that it can be queried from other components.</p>
 */
public class Audioplayer_1604721301_269ec75857_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names below; the static finals call it during
	 * class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.quavanor.koleksipop.Audioplayer_1604721301_269ec75857.PlaylistManager.";
	}
	
	/**
	 * Loader of the current load, reused for the current save; volatile because onStartCommand and
	 * onDestroy on the main thread read and cancel it while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker; nothing in this class
	 * clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Playlist shared between intents and with other classes of the package; holds the last loaded
	 * or expanded playlist and is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Last status of this instance, included in the broadcasts; the same value is also persisted
	 * by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604721301_269ec75857_PlaylistManager() {
    	super("Audioplayer_1604721301_269ec75857_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent arrives, since every broadcast helper uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save the loader field holds the saving loader, so it is not marked cancelled
    	// then; an unfinished expander is cancelled whatever the status.
    	if (this.status != PlaylistStatus.SAVING)
    		if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
    			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	if (this.expander != null &&  (this.expander.isRunning() || this.expander.isPending()))
    		if (this.expander != null) {
    			this.expander.cancel();
    		}
    	super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {   	
        if (intent != null) {
        	final String action = intent.getAction();
	    	
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelRequested = true;
	        	if (this.loader != null) {
	        		this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        		
	        	}
	        	if (this.expander != null)
	        		expander.cancel();
	        	this.stopSelf();
	        }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String sPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; a value of 0 or less turns the
				// age check off.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MS);
				
				if (sPlaylistFilename == null || "".equals(sPlaylistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sPlaylistFilename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(sPlaylistFilename, maxAgeMS);
				// Checked before the null result so that a cancelled load reports
				// CANCELLED_LOADING through the error broadcast rather than a not-loaded
				// broadcast.
				if (cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(sPlaylistFilename, null);
					return;
				}
				if (playlist == null) {
		            // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
		            // receivers why no playlist came back.
		            Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            i.putExtra(EXTRA_STATUS, status.name());
		            i.putExtra(EXTRA_FILENAME, sPlaylistFilename);
					broadcastManager.sendBroadcast(i);				
				}
				else {
		            Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_LOADED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before broadcasting so receivers of the loaded id can fetch the
		            // playlist through getCurrentPlaylist.
		            currentPlaylist = playlist;
		            i.putExtra(EXTRA_FILENAME, sPlaylistFilename);
		            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} // LOAD
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist expandedPlaylist = null;
				// The four array ids default to 0 when missing; each is passed to getStringArray,
				// so callers must supply all of them.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				String sPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still counts as wanting a save here; savePlaylist then rejects
				// it with ERROR_SAVING after the expanded broadcast has gone out.
				boolean saveAfterExpanding = !"".equals(sPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Returns at once, so no second error broadcast follows.
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					Resources resources = this.getResources();
					if (resources != null) {
						// Assigned to the field before building so that a CANCEL on the main
						// thread can reach it while addTracks runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] tracktypes = resources.getStringArray(trackTypesId);
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.image = playlistToExpand.image;
							expander.category = playlistToExpand.category;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
						}
					}	
				}
				// A cancel during building wins over any result, so the built playlist is dropped
				// and only the error broadcast is sent.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later SAVE writes the expanded form.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, sPlaylistFilename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} // EXPAND
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded or set it is null
				// and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String sPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, sPlaylistFilename);
			} // SAVE
			else if (ACTION_CANCEL.equals(action)) {
			} // CANCEL
    	}
	}

	
	/**
	 * Returns the playlist only when the load succeeded, was not cancelled and is fresh enough;
	 * every other path returns null with the reason left in the status. Example: with maxAgeMS at
	 * the default 86,400,000 and a file timestamp 25 hours old, fileAgeMS is 90,000,000, which
	 * exceeds the limit, so the status becomes STALE and null comes back. A timestamp later than
	 * now gives a negative age and is treated as stale too.
	 */
	private Playlist loadPlaylist(String sPlaylistFile, long maxAgeMS) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, sPlaylistFile);
				if (loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long fileAgeMS = now - loader.timestamp;
				if (maxAgeMS > 0 && (fileAgeMS < 0 || fileAgeMS > maxAgeMS)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfx) {
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it; a missing file gets its own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioex) {
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader built from it and ends with either a saved or an error
	 * broadcast; called by SAVE and after EXPAND when a save was requested.
	 */
	private void savePlaylist(Playlist playlist, String sPlaylistFile) {
		// 
		// Sanity checks
		//
		if (playlist == null || sPlaylistFile == null || "".equals(sPlaylistFile)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sPlaylistFile, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, which is why onDestroy leaves the loader alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {				
			loader.save(this,  sPlaylistFile);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(sPlaylistFile);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sPlaylistFile, null);
		}	
	}
	
	/**
	 * Updates the in-memory status used in broadcasts and persists it for getStatus, which other
	 * components call with their own context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the next step or broadcast.
				editor.commit();
			}
		}
	}

	
	/**
	 * Reads the persisted status name and converts it back to the enum; without a stored value it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, retVal.name()));
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus st = getStatus(wrapper);
		return  st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus st = getStatus(wrapper);
		return  st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes a maximum age of 0, so loads started through this helper skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604721301_269ec75857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	public static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");
	public static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");
	public static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");
	public static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");
	
	public static final String EXTRA_PLAYLIST_ID = "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.quavanor.koleksipop.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= "com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Private preferences file that holds only the status under KEY_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.quavanor.koleksipop.Audioplayer_1604721301_269ec75857.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix().concat("broadcast.PLAYLIST_SAVED");
	public static final String BROADCAST_ERROR = getActionPrefix().concat("broadcast.ERROR");
	
    private LocalBroadcastManager broadcastManager;
    
	private void broadcastSaved(final String sPlaylistFilename) { 
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, sPlaylistFilename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Sends the error broadcast with the current status name; the filename and playlist id are
	 * added only when not null, so receivers must allow either to be missing.
	 */
	private void broadcastError(final String sPlaylistFilename, final String playlistId) { 
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (sPlaylistFilename != null)
        	i.putExtra(EXTRA_FILENAME, sPlaylistFilename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * 24 hours: 3,600,000 ms times 24 gives 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MS = DateUtils.HOUR_IN_MILLIS * 24;

}
