/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * phase is recorded as a PlaylistStatus, held in a volatile field and also written to a private
 * SharedPreferences file, so other components can read it through the static status helpers
 * without binding to the service. The result of a successful load or expansion goes into the
 * static currentPlaylist, which EXPAND and SAVE read, so a load (or setCurrentPlaylist) has to
 * come first. Outcomes are reported as local broadcasts, and CANCEL is handled on the main thread
 * in onStartCommand, setting flags that the worker checks once a load or expansion returns.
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

public class Audioplayer_1604720494_87dc17f0e5_PlaylistManager extends IntentService {
    public Audioplayer_1604720494_87dc17f0e5_PlaylistManager()
    {
        super("Audioplayer_1604720494_87dc17f0e5_PlaylistManager");
    }

    /**
     * The prefix ends in a dot, so action and broadcast names are built by appending to it, and
     * the preferences file name is the prefix with that dot removed.
     */
    public static String getActionPrefix()
    {
        return "com.quavanor.koleksipop.Audioplayer_1604720494_87dc17f0e5.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every instance of this service and stays set after the service is
     * destroyed; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist current)
    {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set by this instance, used in error broadcasts and in
     * onDestroy; the persisted copy is what getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is updated first and then persisted under the key "STATUS", so a status change is
     * visible to getStatus once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * The value parameter is the preference key, not the stored value; the stored value is the
     * enum constant's name.
     */
    private void saveStatus(String value, PlaylistStatus status)
    {
        SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor edits = prefs.edit();
        if (edits == null)
            return;

        edits.putString(value, status.name());
        // commit writes synchronously, blocking the worker thread until the preference is on disk,
        // unlike apply.
        edits.commit();
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * without this extra gets a one-day limit of 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1604720494_87dc17f0e5_PlaylistManager.class);
        intent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is the one savePlaylist created, so it is not marked cancelled;
        // a pending or running load or expansion is stopped when the service goes away.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // This runs on the main thread, so cancellation takes effect at once instead of
            // waiting behind queued intents; the intent is still passed to super and reaches
            // onHandleIntent, where it is ignored.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                //Mark the service as cancelled and stop any running load or expansion.
                cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Once set it stays true for the rest of this service instance, so any later LOAD or EXPAND
     * handled by it reports a cancelled status.
     */
    private volatile boolean cancelled;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is persisted before the filename is checked, so an empty filename is
                // visible briefly as LOADING and then as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename
                        = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");
                // Zero or a negative value disables the age check in loadPlaylist.
                long maxAgeMillisecs
                        = intent.getLongExtra(
                        "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L
                );

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, so a cancel that arrived mid-load discards the
                // result; an expander cancelled by an earlier EXPAND on this instance also counts.
                if (cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getActionPrefix() + "broadcast." + "PLAYLIST_LOADED"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename
                        );
                        broadcastIntent.putExtra(
                                "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null without cancellation; the status extra
                // then tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);

                return;
            }

            if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist left by a previous LOAD or EXPAND or set
                // through setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist current = currentPlaylist;
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = current.id;
                int filesResourceId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null one passes this test and is then
                // rejected in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        // Assigned to the field so a CANCEL arriving on the main thread can reach
                        // it during addTracks.
                        expander =
                                new Playlist.PlaylistExpander(
                                        current.id,
                                        current.name
                                );
                        if (expander != null)
                        {
                            // The four arrays are passed to addTracks as files, titles,
                            // descriptions and track types, in that order.
                            String[] resFiles = resources.getStringArray(filesResourceId);
                            String[] resTitles = resources.getStringArray(titlesResourceId);
                            String[] resDescriptions = resources.getStringArray(descriptionsResourceId);
                            String[] resTrackTypes = resources.getStringArray(trackTypesResourceId);
                            // Copies the current playlist's metadata so the built playlist keeps
                            // it alongside the added tracks.
                            expander.author = current.author;
                            expander.info = current.info;
                            expander.annotation = current.annotation;
                            expander.image = current.image;
                            playlist =
                                    expander.addTracks(
                                            resFiles,
                                            resTitles,
                                            resDescriptions,
                                            resTrackTypes
                                    ).build();
                        }
                    }
                }


                // A cancellation wins over a built playlist, so a playlist finished just as CANCEL
                // arrived is dropped.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null
                )
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The playlist passed on is the newly built one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist sets SAVING and replaces the loader field, so the service now
                    // sends PLAYLIST_SAVED or ERROR after PLAYLIST_EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename
                        = intent.getStringExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

                return;
            }

            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // CANCEL was already acted on in onStartCommand; its queued copy needs nothing
                // more.
                return;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before load starts, so the age counts from the request. With a max
                // age of 86,400,000 ms, a timestamp 90,000,000 ms before this gives an age over
                // the limit and STALE; a timestamp after it gives a negative age, also STALE.
                long loadTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load records ERROR_LOADING; a cancelled one returns null without a
                // status change, and onHandleIntent then sets CANCELLED_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                //A playlist older than the maximum age (or dated in the future) is stale.
                long ageMillisecs = loadTimeMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException because it is a subclass of it; reversing the order
                // would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                // The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status
                // ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist does the writing; with the status set to SAVING,
        // onDestroy leaves it alone.
        loader =
                new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field as it is at send time; filename and playlist id are
     * added only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast." + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
