/*
 * Runs playlist work one intent at a time on the IntentService's worker thread: loading from a
 * named file with an age check, expanding the current playlist with tracks from string-array
 * resources, and saving it to a file. Each result goes out as a local broadcast. Each status
 * change is also written to private SharedPreferences, so other components can read it through the
 * static helpers without binding to the service. The loaded or expanded playlist sits in a static
 * field, so an expand or save intent works on whatever the last load or expand left there. Cancel
 * intents are handled in onStartCommand before queueing: they set a volatile flag and stop the
 * loader or expander that is running.
 */
package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavanor.koleksipop.Playlist.PlaylistExpander;
import com.quavanor.koleksipop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass
 *
 */
public class Audioplayer_1604721970_aefb66d4a7_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names share this prefix. With its trailing dot removed, it also
     * names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604721970_aefb66d4a7.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_STATUS = "com.quavanor.koleksipop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent runs on the worker thread. store is shared by both load and
     * save.
     */
    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist is static, so it outlives one service instance. Expand and save intents read
     * it, and other classes reach it through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604721970_aefb66d4a7_PlaylistManager() {
        super("Audioplayer_1604721970_aefb66d4a7_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; any other pending or
        // running load is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancel acts at
        // once on the work in progress instead of waiting behind it. The intent is still passed
        // on, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService workflow
     * Other than canceling, intents for different actions come in queued. For example, an intent to
     * load a tracklist followed by an intent to save it will both be executed on the IntentService
     * thread one after the other, as long as neither one is aborted because the service goes down.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day in milliseconds. createLoadIntent sends 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the load reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent localIntent = playlist != null ?
                                new Intent(BROADCAST_PLAYLIST_LOADED) :
                                new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful load. The loaded
                        // broadcast carries the filename and playlist id but no status.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Here the status was set by loadPlaylist, for example NOT_FOUND, STALE or
                        // ERROR_LOADING. It is sent so receivers can tell these cases apart.
                        final Intent localIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so senders must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty filename turns the save off here. A null filename still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Each expand builds a new expander from the playlist's id and name,
                            // then copies over its options, metadata, settings and extras. The
                            // built playlist therefore keeps these alongside the tracks taken from
                            // the four arrays.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.options = playlist.options;
                                expander.metadata = playlist.metadata;
                                expander.settings = playlist.settings;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked first, so a cancelled expand does not replace
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent localIntent;
                        if (expandedPlaylist != null) {
                            localIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs right here on the same worker thread. The status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, after the
                        // expanded broadcast has gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, because the static field is
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever currentPlaylist holds when this intent is handled, which
                // is the result of the last load or expand queued before it.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The playlist is returned only when the load succeeds and the file is fresh enough; otherwise
     * the result is null. A failure sets NOT_FOUND, STALE or ERROR_LOADING, and a cancelled load
     * leaves the status as it was. now is read before loading, so the load time does not count
     * toward the file's age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist;
        store = new PlaylistLoader();
        if (store == null) {
            playlist = null;
        } else {
            try {
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    playlist = null;
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long fileAge = now - store.timestamp;
                    // For example, with a max age of 86400000 and a file timestamp 25 hours old,
                    // fileAge is 90000000, which is over the limit, so the file is STALE. A
                    // timestamp in the future also counts as stale. A max age of zero or less
                    // skips the check.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails without touching the loader. Otherwise
     * store is replaced by a loader that wraps the playlist, so a cancel from onStartCommand
     * reaches this write, while onDestroy leaves it alone during SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status is written with commit(), which writes synchronously, so a reader in another
     * component sees the new value as soon as setStatus returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            loadedStatus = PlaylistStatus.valueOf(statusName);
        }
        return loadedStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check, so a load started by this intent accepts a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604721970_aefb66d4a7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status comes from the field, so setStatus must run before this call. The filename and id
     * are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
