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
 * This service loads, expands and saves playlists. <BR/><BR/>
 *
 * <H1>Request messages:</H1> <BR/>
 *
 * <H2>LOAD</H2>
 * To schedule a load request, start the service with a "LOAD" intent.
 * For example,
 * <PRE>
 *  Intent intent = createLoadIntent(context, filename);<BR>
 *  startService(intent);<BR>
 * <BR></PRE>
 *
 * <H2>SAVE</H2>
 * To save the current playlist, send a save request with the target name.
 * For example,
 * <PRE>
 *  Intent intent = new Intent(ACTION_SAVE);<BR>
 *  intent.putExtra(EXTRA_FILENAME, filename);<BR>
 * <BR></PRE>
 *
 * <H2>EXPAND</H2>
 * To expand the current playlist, send an expand request with the string
 * array resources to expand it from. For example,
 * <PRE>
 *  Intent intent = new Intent(ACTION_EXPAND);<BR>
 *  intent.putExtra(EXTRA_FILENAME, filename);<BR>
 *  intent.putExtra(EXTRA_FILES_RES_ID, resourceId);<BR>
 *  intent.putExtra(EXTRA_TITLES_RES_ID, resourceId);<BR>
 *  intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, resourceId);<BR>
 *  intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, resourceId);<BR>
 *  intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true/false);<BR>
 * <BR></PRE>
 *
 * <H2>CANCEL</H2>
 * To cancel the work in progress and stop the service, send a cancel request.
 * For example,
 * <PRE>
 *  Intent intent = new Intent(ACTION_CANCEL);<BR>
 * <BR></PRE>
 * <BR><BR>
 *
 *
 * <H1>Response messages:</H1> <BR/>
 *
 * These are sent as local broadcasts.
 * <BR/><BR/>
 *
 * <H2>PLAYLIST_LOADED:</H2>
 * This message is sent when a playlist has been successfully loaded.
 * The message contains the filename and the playlist id. <BR/><BR/>
 *
 * <H2>PLAYLIST_NOT_LOADED:</H2>
 * This message is sent when loading a playlist gives no playlist.
 * The message contains the status and the filename. <BR/><BR/>
 *
 * <H2>PLAYLIST_EXPANDED:</H2>
 * This message is sent when a playlist has been successfully expanded.
 * The message contains the playlist id. <BR/><BR/>
 *
 * <H2>PLAYLIST_SAVED:</H2>
 * This message is sent when saving a playlist is successful. The message contains the
 * filename. <BR/><BR/>
 *
 * <H2>ERROR:</H2>
 * This message is sent when a request fails or is cancelled. The message contains
 * the status and, if known, the filename or the playlist id.
 * <BR/><BR/>
 *
 */

public class Audioplayer_1604721048_1554545a0c_PlaylistManager extends IntentService {

	/**
	 * Last status set by this service; every change goes through setStatus so the shared
	 * preferences copy read by readStatus stays in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    // Options, properties and keys.
    private static final String PROPERTY_STATUS = "STATUS";
    // broadcast extra options
    public static final String EXTRA_FILENAME = "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
    /**
     * Long extra in milliseconds; zero or less accepts a cached playlist of any age, and a missing
     * extra means one day (86400000).
     */
    public static final String EXTRA_MAX_AGE = "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.quavanor.koleksipop.PlaylistManager.extra.STATUS";
    // request actions
    private static final String ACTION_BASE = "com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    // broadcast events
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    // preferences
    private static final String PREFS_NAME = ACTION_BASE;
    /**
     * Receivers can match every request and broadcast action of this service with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }
    
    // playlist shared with the player
    private static Playlist currentPlaylist;

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * helpers
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcastManager;

    
    /** constructors */
    
    public Audioplayer_1604721048_1554545a0c_PlaylistManager() {
        super("Audioplayer_1604721048_1554545a0c_PlaylistManager");
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        // The broadcast manager must exist before onHandleIntent runs, because every outcome is
        // broadcast through it.
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
   }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // stop works in progress
        if (status != PlaylistStatus.SAVING 
                && playlistStore != null 
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            // A save in progress is left to finish so that a stored playlist is not cut off
            // halfway; loads and other work are cancelled.
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        //  detect action
        //  - Service command : we support CANCEL
        if (intent != null 
                && ACTION_CANCEL.equals(intent.getAction())) {
            
            // cancel all activity
            cancelled = true;
            // CANCEL is handled here on the main thread because onHandleIntent only sees it after
            // the queued work ahead of it has finished.
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            // terminate service
            stopSelf();
        }
        // The super call still queues the intent, which is why onHandleIntent has a CANCEL branch
        // that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
            // detect action
            final String action = intent.getAction();
            
            //  - EXPAND
            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // read params
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String id = null;
                String filename = null;
                // A snapshot is taken so that a LOAD replacing currentPlaylist during the
                // expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;

                // expand playlist
                if (sourcePlaylist != null) {
                    id = sourcePlaylist.id;

                    // get request parameters
                    int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes this check; savePlaylist then
                    // rejects it and broadcasts a save error.
                    saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this point skips the expansion;
                    // playlistExpander still holds any earlier instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (sourcePlaylist != null) {
                        
                        // expand the playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                   
                            // attempt expansion
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // get the arrays to use
                                String[] fileNames = resources.getStringArray(fileId);
                                String[] titles = resources.getStringArray(titleId);
                                String[] descriptions = resources.getStringArray(descId);
                                String[] trackTypes = resources.getStringArray(trackTypeId);
                                
                                // get on with the expansion
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The new expander takes its playback flags from the source
                                // playlist so the expanded result behaves the same.
                                expander.showTitles = sourcePlaylist.showTitles;
                                expander.repeat = sourcePlaylist.repeat;
                                expander.shuffle = sourcePlaylist.shuffle;
                                expander.autoplay = sourcePlaylist.autoplay;
                                playlist = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    // Returns early, so no outcome block runs without a source playlist.
                    return;
                }
                
                // determine what the outcome was
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    // succeeded
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // broadcast the outcome of the expansion
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that react to it read the new playlist.
                        currentPlaylist = playlist;
                        
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // persist the playlist (if required)
                    if (saveAfterExpanding) {
                        // save the playlist if requested
                        //  - save full expanded playlist
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            
            //  - SAVE
            } else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                
            
            //  - CANCEL
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
                
            //  - LOAD
            } else if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                
                // fetch playlist
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
                    // the NOT_LOADED broadcast below reports that status.
                    playlist = loadPlaylist(fileName, maxPlaylistAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // determine what the outcome was
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // new (or refreshed) playlist is present - signal it
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The shared playlist is replaced before the broadcast, as in EXPAND.
                        currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcast failure
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE against
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
            // -  unknown event/loopback
            //  (ignored)
            }
            
        }
    }
    

    /**
     * Load a playlist from the local cache.
     *
     * @param filename
     * @param maxAgeMilliSecs of playlist cache age
     * @return the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        
        // attempt loading
        playlistStore =
            new Playlist.PlaylistLoader();
        
        // catch IO exceptions
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // always load the local cache
                final long now = System.currentTimeMillis(); 
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()) {
                    // calculate the age of the cache
                    long age = now - playlistStore.timestamp;
                    
                    // check to see if the cache is too stale
                    if (maxAgeMilliSecs <= 0  // zero or less == any age accepted
                            || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // notify the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An IO failure is only reported through the status; the caller sends
                // PLAYLIST_NOT_LOADED.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not succeed, including a null playlist or an empty filename, falls
        // through to the error broadcast.
        boolean ok = false;
        
        // initialize and save the playlist.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore makes onDestroy and CANCEL act on this save; onDestroy skips
            // it while status is SAVING.
            playlistStore =
                new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    // - we could not save the playlist
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        
        if (!ok) { 
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written synchronously, so other components that call readStatus see it at
        // once.
        persistStatus(PROPERTY_STATUS, status);
    }

    /**
     *
     * @param preference
     * @param status
     */
    private void persistStatus(String preference, PlaylistStatus status) {
        
        // persist the state
        final SharedPreferences preferences =
            this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit blocks until the write is done; this is acceptable here because it runs
                // on the worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * @return the current status (recovered from shared preferences)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // default state = UNKNOWN
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        
        // extract existing state
        final SharedPreferences preferences =
            context.getSharedPreferences(
                    PREFS_NAME,
                    MODE_PRIVATE);
        if (preferences != null
                && preferences.contains(com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.PROPERTY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            retVal = PlaylistStatus.valueOf(
                    preferences.getString(com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.PROPERTY_STATUS, 
                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return retVal;
    }

    /**
     * Determine if the playlist is being expanded
     * @param context
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it can still report EXPANDING after the service has
        // stopped while expanding.
        return com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determine if the playlist is being loaded or expanded
     * @param context
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =
            com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING
            || status == PlaylistStatus.LOADING;
    }
    
    /**
     * Determine if the playlist is being expanded or saved
     * @param context
     * @return
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =
            com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING
            || status == PlaylistStatus.SAVING;
    }

    /**
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        
        // request load of a playlist
        final Intent intent = new Intent(
                com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.ACTION_LOAD, 
                null,
                context,
                com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.class);
        intent.putExtra(
                com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.EXTRA_FILENAME, 
                filename);
        
        // force load
        intent.putExtra(
                com.quavanor.koleksipop.Audioplayer_1604721048_1554545a0c_PlaylistManager.EXTRA_MAX_AGE, 
                0L);
        
        return intent;
    }
    
    /**
     * Broadcast message
     */
    private void broadcastSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast message
     * - broadcast error condition
     * - recipient must decide how to handle it
     * 
     * @param fileName
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
