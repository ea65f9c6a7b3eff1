/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports
 * progress by writing a PlaylistStatus to shared preferences and sending local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a larger playlist from four string-array resources with a
 * PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist is shared
 * across service instances, and the loaded and expanded broadcasts carry only its id. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander and stops the service. Static helpers read the stored status, so other components can
 * query it without binding.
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

public class Audioplayer_1604720405_e4204e3ad6_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * change it on the main thread; savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned only by an EXPAND request, so it stays null until one has run.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent; it is checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to updateStatus; the broadcasts send its name and onDestroy
     * reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so a playlist stored by one service instance is still there for the next instance
     * and for other components.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604720405_e4204e3ad6.PlaylistManager.action.";

    private static final String BROADCAST_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604720405_e4204e3ad6.PlaylistManager.broadcast.";

    /**
     * Unlike the action and broadcast prefixes, this has no numeric segment, so receivers must
     * read extras with exactly this prefix.
     */
    private static final String EXTRA_PREFIX = "com.quavanor.koleksipop.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.quavanor.koleksipop.Audioplayer_1604720405_e4204e3ad6.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    public Audioplayer_1604720405_e4204e3ad6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1604720405_e4204e3ad6_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running load is stopped, unless the service is in the middle of saving
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // The state is set directly, so the loader sees the cancellation the next time it
            // checks its state.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs queued intents one at a time, so a CANCEL sent
        // there would wait until the work it should stop had finished.
        if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still queued; onHandleIntent later matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a call to setCurrentPlaylist during expansion
                // does not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each id defaults to 0, so callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and name, so the
                                // remaining metadata is copied over from the source playlist.
                                this.expander.source = playlist.source;
                                this.expander.description = playlist.description;
                                this.expander.image = playlist.image;
                                this.expander.category = playlist.category;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks is reported here even when a playlist
                    // was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the broadcast below stores it
                        // as currentPlaylist too.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; a null playlist or an empty filename gives
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh. With maxAgeMillis 86400000 and a
     * file saved two hours earlier, ageMillis is 7200000, which is within the limit, so the status
     * is FRESH. A timestamp in the future gives a negative age, and with a positive limit that
     * makes the file STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // age of the saved playlist; a non-positive max age accepts any age
                        long ageMillis = currentTimeMillis - this.loader.timestamp;
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            playlist = this.loader.toPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist before the loaded broadcast goes
                            // out.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so while the status is SAVING, onDestroy leaves this loader
        // alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every state change goes through here, so the in-memory field and the stored preference stay
     * the same.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatusPreference(KEY_STATUS, playlistStatus);
    }

    private void putStatusPreference(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value once this returns; it blocks only the worker thread.
                edit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.UNKNOWN;
        } else {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or an expansion is in progress, as last recorded by updateStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audioplayer_1604720405_e4204e3ad6_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published to the static field before receivers get the id, so any of
            // them can fetch it with getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending, as in the loaded broadcast, so receivers can fetch the
            // expanded playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when they are known.
        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // This string is the start of both ACTION_PREFIX and BROADCAST_PREFIX, without their
        // action or broadcast segment.
        return "com.quavanor.koleksipop.Audioplayer_1604720405_e4204e3ad6.PlaylistManager.";
    }
}
