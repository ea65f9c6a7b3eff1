/*
 * Runs playlist work on the service's single worker thread. A load request reads a playlist file
 * and checks its age. An expand request turns the shared current playlist into a fuller one built
 * from resource string arrays, and can save it afterwards. A save request writes the current
 * playlist to a file. Each step records a status in a volatile field and in private shared
 * preferences, so other components can poll it through the static readStatus helpers, and results
 * leave as local broadcasts. A cancel request is caught on the main thread in onStartCommand,
 * ahead of the queue, and flags the running loader or expander so the worker's checks end the
 * flow.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results with local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared prefix for all action and broadcast names; getActionPrefix exposes it so code outside
     * the package can build the same strings.
     */
    private static final String ACTION_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604720714_e7a6a15a23.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Preference file holding the status; readStatus opens the same name, so writer and reader
     * must agree on it.
     */
    private static final String PREFS_NAME =
            "com.quavanor.koleksipop.Audioplayer_1604720714_e7a6a15a23.PlaylistManager";
    /**
     * Single key under which the last status name is stored, overwritten on every setStatus call.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";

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
    /**
     * Read by the load action: when absent, the load falls back to 86400000 ms, while zero or a
     * negative value turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it; the error
     * and not-loaded broadcasts copy its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and not reset anywhere in this class, so once set, every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader, used for both loading and saving; replaced by each loadPlaylist or
     * savePlaylist call and read from the main thread to flag cancellation.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared across service instances and with callers of setCurrentPlaylist;
     * expand and save read it, while broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public AudioplayerPlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1604720714_e7a6a15a23_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper needs it, and intents reach onHandleIntent
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the main thread while the worker may still be inside a loader or expander, so it
     * only flags them; the worker notices through the isCancelled checks in onHandleIntent and
     * loadPlaylist.
     */
    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING &&
            playlistIo != null &&
            (playlistIo.isPending() || playlistIo.isRunning())) {
            // Just set cancelled state
            playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel acts while an
     * earlier intent is still being handled; the cancel intent still goes to super and later
     * reaches onHandleIntent, where it is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one intent at a time on the worker thread, so load, expand and save do not overlap
     * within one instance; each branch sets the status before broadcasting because the broadcast
     * carries the status name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent sends 0 here, which loadPlaylist treats as no age limit; the
            // one-day default applies only to intents built without this extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          86400000L);
            // A missing or empty name fails at once with ERROR_LOADING; the broadcast omits the
            // filename extra when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading because cancellation arrives from the main thread during the
            // load; an earlier expander of this instance that was cancelled also turns this load
            // into CANCELLED_LOADING.
            if (cancelled ||
                (playlistIo != null && playlistIo.isCancelled()) ||
                (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist means the file was stale, missing or unreadable, and
            // broadcastNotLoaded reports which through the status set by loadPlaylist.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            }
            else {
                broadcastNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist;

            if (playlist != null) {
                // A missing id extra reads as 0, and getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expand needs both the flag and a filename that is not empty; a
                // null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // Cancelled before expanding started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new expander per request, seeded with the id and name, then given the
                        // source playlist's title, track type, description and image so the built
                        // playlist keeps that metadata.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            expander.title = playlist.title;
                            expander.trackType = playlist.trackType;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descs, types)
                                    .build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }

                if (expander != null && expander.isCancelled()) {
                    // Expanding was cancelled while it was running
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // On success the order is status, AudioService, broadcast, then the optional save;
                // a failed save afterwards changes the stored status to ERROR_SAVING, but the
                // expand broadcast has already gone out.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist before the broadcast below is sent
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else {
                // No current playlist means nothing to expand, so the error broadcast carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Status is set here and again inside savePlaylist; after an expand, the current
            // playlist is the expanded one, because broadcastExpanded replaced it.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /** Returns a playlist object loaded from a file, or null if it is stale or not loaded. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so onStartCommand and onDestroy can flag this loader
        // while load runs.
        playlistIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistIo != null) {
            try {
                // Taken before the load, so the time the load itself takes is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    if (playlistIo.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load keeps the LOADING status here; onHandleIntent then sees
                    // isCancelled and sets CANCELLED_LOADING.
                    return playlist;
                }
                // Example: with a max age of 86400000, a timestamp 90000000 ms before now gives an
                // age above the limit, so the file is STALE and null is returned; a timestamp in
                // the future gives a negative age, which also counts as stale.
                final long ageMillis = now - playlistIo.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistIo.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Saves a playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to write it out; keeping it in playlistIo while
        // the status is SAVING means onDestroy lets the save run on.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo != null) {
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Sets the status and saves it in private shared preferences. */
    private void setStatus(PlaylistStatus value) {
        // The field is written first so broadcasts sent next on this thread carry the new value,
        // then the stored copy is updated for readStatus callers.
        status = value;
        putStatus(STATUS_PREFS_KEY, value);
    }

    /** Saves status in private shared preferences. */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is readable by other components as
                // soon as setStatus returns; this blocking happens on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Gets status from private shared preferences.
     * @return Returns the default value if shared prefs can't be read.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it works from any component without a service instance; it
     * reflects only the last status written, e.g. after a load ends FRESH it returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    /** Sends a broadcast message that playlist is saved. */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /** Sends a broadcast message that playlist was not loaded. */
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /** Sends a broadcast message that playlist is expanded. */
    private void broadcastExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the expanded playlist current means a later save or expand works on it.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    /** Sends a broadcast message that playlist is loaded. */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a playlist that loaded becomes current; failed or stale loads leave the
            // previous one in place.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sends a broadcast message that an operation failed.
     * Contains the error status, and filename or playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure uses this one action, so receivers tell cancellation from the various
        // error kinds by this status name.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /** Creates an intent that load a playlist file. */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Targets this service explicitly; the max age of 0 disables the staleness check, so any
        // file that loads is accepted whatever its timestamp.
        Intent i = new Intent(ACTION_LOAD, null,
                              ctx, AudioplayerPlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}
