/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL request is acted on at once in onStartCommand, which flags the running loader or
 * expander. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static readers can check progress from any context. The playlist most recently loaded or
 * expanded is kept in a static field shared by all instances, and EXPAND and SAVE work on it, so
 * they need an earlier successful LOAD or a setCurrentPlaylist call. Results go out as local
 * broadcasts carrying the file name, playlist id or status.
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

// Setiap PlaylistManager dijalankan di thread yang terpisah, sehingga Main thread (UI)
// terbebas dari blocking.
public class Audioplayer_1604721892_b8cae16ab7_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; loader holds whichever loader ran last, for a load or for a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status set through setStatus, mirrored in shared preferences; it is the status reported
	 * in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request; LOAD and EXPAND check it after their work to report a cancelled
	 * outcome instead of their result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; written on load and expand success, read by
	 * EXPAND, SAVE and outside callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

/**
	 * Constructor.
	 *
	 */	
	public Audioplayer_1604721892_b8cae16ab7_PlaylistManager() 
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1604721892_b8cae16ab7_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist current) 
	{
		currentPlaylist = current;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * First IntentService callback.
	 *
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Last IntentService callback. Cleanup active tasks.
	 *
	 */
	@Override
	public void onDestroy() 
	{
		// jangan batalkan task saving
		if (status != PlaylistStatus.SAVING) {  
			// savePlaylist stores its loader in this same field, so while the status is SAVING the
			// field holds the save loader and is left alone.
			if (loader != null && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}	
		super.onDestroy();
	}

	/**
	 * Handles CANCEL right away on the main thread, before queued requests run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if  (intent != null) 
		{
			String action = intent.getAction();	
			
			if (ACTION_CANCEL.equals(action)) 
			{
				// Set first so a LOAD or EXPAND that checks the flag after its work reports
				// cancellation even if its loader or expander was not yet created.
				cancelled = true;
				
				if (loader != null) 
				{
					// Unlike onDestroy, the loader is marked without testing whether it is pending
					// or running.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) 
				{
					expander.cancel();
				}
				
				// onDestroy() will be called automatically
				// stopping service will abort any pending intents
				stopSelf();				
			}			
		}
		
        // Passing every intent on to IntentService queues it for onHandleIntent; a CANCEL that
        // reaches it there is ignored.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles LOAD, EXPAND and SAVE requests.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) 
	{  
		if (workIntent != null) 
		{
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{	
				Intent broadcast;
				String filename = "";
				long maxAgeMillis = 0;
				Playlist playlist;
				
				// Status goes to LOADING before the file name is checked, so isLoadingOrExpanding
				// is true from here until the next setStatus.
				setStatus(PlaylistStatus.LOADING);
				filename = workIntent.getStringExtra(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms, when the extra is absent;
				// createLoadIntent always sets it to 0.
				maxAgeMillis = workIntent.getLongExtra(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); 
				
				if (filename == null || "".equals(filename)) 
				{	// Ada error di parameter
					// A null or empty file name ends the request here; the error broadcast carries
					// the name only if it is not null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Upaya loading dibatalkan oleh ACTION_CANCEL
				if (cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) 
				{
					// Cancellation overrides the status loadPlaylist set, even when a playlist was
					// read; a FRESH load finishing just before CANCEL still ends as
					// CANCELLED_LOADING, after loadPlaylist has already notified AudioService.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); 
					return;
				}
				
				if (playlist != null) 
				{
					broadcastPlaylistLoadSuccess(playlist, filename);
				}
				else 
				{
					// A null playlist leaves the reason in status, such as STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					broadcast = bareIntent(BROADCAST_PLAYLIST_NOT_LOADED);
					
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename); 
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				int fileResId;
				int titleResId;
				int descriptionResId;
				int trackTypeResId;
				String filename;
				boolean saveAfterExpanding;
				Resources resources;
				String files[];
				String titles[];
				String descriptions[];
				String trackTypes[];
				Playlist result = null;
				Intent broadcast;
				String playlistId;
				Playlist playlist;
				
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static current playlist, not on one carried in the intent.
				playlist = currentPlaylist;
				
				if (playlist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} 
				
				playlistId = playlist.id;
				
				fileResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
				titleResId =  workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
				descriptionResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeResId =  workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				
				// An empty name turns saving off; a missing name still reads the flag, and a
				// requested save then ends in ERROR_SAVING inside savePlaylist.
				if ("".equals(filename)) 
				{
					saveAfterExpanding = false;
				} 
				else 
				{
					saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) 
				{
					result = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id); 
					return;
				} 
				else if (playlist == null) 
				{
					result = null;
				}
				else 
				{
					resources = getResources();
					if (resources == null) 
					{
						result = null;
					}
					else 
					{
						// The new expander starts from the current playlist's id, name, metadata,
						// statuses, tracks and preferences before the resource arrays are added.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander == null) 
						{
							result = null;
						} 
						else 
						{
							// Each of the four extras must name a string-array resource;
							// getStringArray throws Resources.NotFoundException for the default id
							// 0.
							files = resources.getStringArray(fileResId);
							titles = resources.getStringArray(titleResId);
							descriptions = resources.getStringArray(descriptionResId);
							trackTypes = resources.getStringArray(trackTypeResId);	
							
							expander.metadata = playlist.metadata;
							expander.statuses = playlist.statuses;
							expander.tracks = playlist.tracks;
							expander.preferences = playlist.preferences;
							
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}	
				}	
		
				// Cancellation is checked before the result, so an expander cancelled during build
				// reports CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
				}
				else if (result != null) 
				{
					// EXPANDED is recorded before AudioService and the receivers are told, so any
					// of them reading the status already sees it.
					setStatus(PlaylistStatus.EXPANDED);
					
					// The listener receives the expanded result, which also replaces
					// currentPlaylist in broadcastPlaylistExpandSuccess.
					AudioService.onPlaylistExpanded(result);
					
					broadcastPlaylistExpandSuccess(result);
					
					// Saving runs after the success broadcast and sends its own broadcast, moving
					// status through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) 
					{
						savePlaylist(result, filename);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// A null current playlist or a null or empty file name ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlistToBeSaved = getCurrentPlaylist();
				String filename = workIntent.getStringExtra(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlistToBeSaved, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		
		// Stored in the field before loading so onStartCommand and onDestroy can cancel this load
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) 
		{			
			try 
			{
				// Taken before load, so the file's age is measured from when the load started.
				long now = System.currentTimeMillis();
						
				// A cancelled or failed loader yields no playlist; only failure sets ERROR_LOADING
				// here, and a cancelled load stays at LOADING until onHandleIntent marks it
				// CANCELLED_LOADING.
				loader.load(this, filename); 
				
				// cuman di load kalau ga dicancel/timeout
				if (loader.isCancelled() || loader.hasFailed()) 
				{
					// tidak ada yang dimuat
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if (maxAgeMillis > 0 
						&& (now - loader.timestamp < 0 || now - loader.timestamp > maxAgeMillis)) 
				{ 
					// playlist ada tapi dah lawas				
					setStatus(PlaylistStatus.STALE);
				}
				else 
				{
					// Reached only when the age check passes: with maxAgeMillis 0 any timestamp is
					// accepted, while with the default 86,400,000 a timestamp 90,000,000 ms old,
					// or one later than now, gives STALE and null.
					playlist = loader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);	
					
					// AudioService hears of the playlist before currentPlaylist is replaced in
					// broadcastPlaylistLoadSuccess.
					AudioService.onPlaylistLoaded(playlist);
				}		
			} 
			catch (FileNotFoundException e) 
			{		
				// Tidak ada cache terdahulu. 
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{	
				// FileNotFoundException is an IOException, so its catch must stay first to report
				// NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		
		return playlist;
	} 
	
	private void savePlaylist(Playlist playlistToBeSaved, String filename) 
	{
		// Success returns early after the SAVED broadcast; every other path falls through to
		// ERROR_SAVING and an error broadcast with the file name only.
		if (playlistToBeSaved != null
				&& filename != null 
				&& !("".equals(filename))) 
		{
			try 
			{
				setStatus(PlaylistStatus.SAVING);
				// The save loader replaces any load loader in the shared field, which is why
				// onDestroy skips the loader while SAVING.
				loader = new Playlist.PlaylistLoader(playlistToBeSaved);
				if (loader == null) 
				{
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		} 
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} 
	
	private void setStatus(PlaylistStatus statusnow) 
	{	
		status = statusnow;
		// Each status change is persisted, so the static readers below see it from any context
		// without binding to the service.
		putStatusPreference(PREF_STATUS, statusnow);
	}
	
	private void putStatusPreference(String key, PlaylistStatus statusnow) 
	{	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) 
		{
			final SharedPreferences.Editor editor = settings.edit(); 
			if (editor != null) 
			{
				editor.putString(key, statusnow.name());	
				// commit writes synchronously; setStatus runs only from onHandleIntent and its
				// helpers, so this blocks the worker thread, not the UI.
				editor.commit();
			}
		}	
	}	

	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// Returns UNKNOWN until a status has been stored; stored values are enum names written by
		// putStatusPreference.
		PlaylistStatus statusnow = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains(PREF_STATUS)) 
		{	
			statusnow = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusnow;
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus of any instance,
	 * even one since destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus statusnow = readStatus(context);
		
		return (statusnow == PlaylistStatus.LOADING 
				|| statusnow == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus statusnow = readStatus(context);
		
		return (statusnow == PlaylistStatus.SAVING 
				|| statusnow == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent loadIntent =
			new Intent(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604721892_b8cae16ab7_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// cached file of any age.
		loadIntent.putExtra(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return loadIntent;
	}
	
	private void broadcastPlaylistLoadSuccess(Playlist playlist, String filename) 
	{
		Intent broadcast;
		
		if (playlist != null) 
		{
			broadcast = bareIntent(BROADCAST_PLAYLIST_LOADED);
			
			// The current playlist is replaced before the broadcast goes out, so a receiver
			// calling getCurrentPlaylist gets the loaded one.
			setCurrentPlaylist(playlist);
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}	
	}
	
	private void broadcastSaved(String filename) 
	{
		Intent broadcast = bareIntent(BROADCAST_PLAYLIST_SAVED);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpandSuccess(Playlist playlist) 
	{
		Intent broadcast;
		
		if (playlist != null) 
		{
			broadcast = bareIntent(BROADCAST_PLAYLIST_EXPANDED);
			
			// Same order as on load: the expanded playlist becomes current before its id is
			// broadcast.
			setCurrentPlaylist(playlist);
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
		String broadcastActionError = BROADCAST_ERROR; 
		
		Intent broadcast = bareIntent(broadcastActionError);
		// The status sent is the last one set, which tells receivers which step failed or was
		// cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) 
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) 
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private Intent bareIntent(String intentAction) 
	{
		Intent broadCastIntent = new Intent();
		
		broadCastIntent.setAction(intentAction);
		// With this category, a receiver's IntentFilter must list CATEGORY_DEFAULT too, since
		// every category of an intent has to be in the filter for it to match.
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		return broadCastIntent;
	}
	
	public static String getActionPrefix() 
	{
		// Shared prefix, ending in a dot, for the action and broadcast names below; the extras use
		// fixed key strings of their own.
		return "com.quavanor.koleksipop.Audioplayer_1604721892_b8cae16ab7.PlaylistManager" + "."; 
	}

	/**
	 * Preference file holding the persisted status under PREF_STATUS.
	 */
	private static final String PREFS_NAME =
			"com.quavanor.koleksipop.Audioplayer_1604721892_b8cae16ab7.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = 
			"com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.quavanor.koleksipop.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getActionPrefix()
			+ "broadcast.ERROR";
	
}
