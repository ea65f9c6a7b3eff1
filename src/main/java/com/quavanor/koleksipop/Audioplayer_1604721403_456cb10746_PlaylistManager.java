/*
 * Runs playlist jobs in a background IntentService: it loads a stored playlist, expands the
 * current playlist with tracks taken from string-array resources, and saves it. Requests arrive as
 * intents built from the ACTION_ and EXTRA_ names. onHandleIntent handles them one at a time on a
 * worker thread, while onStartCommand runs on the main thread and reacts to ACTION_CANCEL at once
 * by flagging the running loader or expander. Results go out as local broadcasts and to
 * AudioService, and the static currentPlaylist carries a loaded or expanded playlist from one job
 * to the next. Each status set through setStatus is also written to private SharedPreferences,
 * where readStatus and its helpers read it.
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

public class Audioplayer_1604721403_456cb10746_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it outlives each service instance. A successful load or expand writes it, and the
     * EXPAND and SAVE jobs read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A new loader is made for each load or save and kept here so that onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled. Hence volatile, as the worker thread
     * writes it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand, and read by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelRequested;

    /**
     * Held in memory for onDestroy and for the EXTRA_STATUS value of broadcasts. setStatus keeps
     * it matched with the persisted copy.
     */
    private volatile PlaylistStatus status;

    /**
     * Local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the name for its worker thread. The UNKNOWN set here is not persisted, so
     * readStatus still returns whatever was stored last.
     */
    public Audioplayer_1604721403_456cb10746_PlaylistManager()
    {
        super("Audioplayer_1604721403_456cb10746_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can rely on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancel any ongoing load process
        if (status != PlaylistStatus.SAVING
            && playlistStore != null
            && ( playlistStore.isPending() || playlistStore.isRunning() ) )
        {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel any ongoing expand process
        if (playlistExpander != null
            && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                this.cancelRequested = true;

                if ( this.playlistStore != null )
                {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if ( this.playlistExpander != null )
                {
                    this.playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which cancels anything still pending or running.
                this.stopSelf();
            }
        }

        // The cancel intent is queued too, but onHandleIntent treats it as a no-op.
        return super.onStartCommand( intent, flags, startId );
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ))
            {
                this.setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // When the extra is absent, a playlist older than 86400000 ms (one day) counts as
                // stale. A value of 0 or less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                                                  86400000L );
                Playlist playlist = null;

                // An empty or missing filename fails before any loader is created, and the error
                // broadcast carries that filename.
                if ( filename == null || EMPTY.equals( filename ) )
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( filename, null );
                }
                else
                {
                    playlist = this.loadPlaylist( filename, maxAgeMillisecs );

                    // Any of the three cancel signals wins over the result, even if loadPlaylist
                    // returned a playlist.
                    if ( this.cancelRequested
                         || (this.playlistStore != null && this.playlistStore.isCancelled())
                         || (this.playlistExpander != null && this.playlistExpander.isCancelled()) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( filename, null );
                    }
                    else if ( playlist == null )
                    {
                        // EXTRA_STATUS tells receivers why nothing loaded. loadPlaylist left
                        // status at STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcast.putExtra( EXTRA_STATUS,
                                            this.status.name() );
                        broadcast.putExtra( EXTRA_FILENAME,
                                            filename );

                        this.broadcastManager.sendBroadcast( broadcast );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra( EXTRA_FILENAME,
                                                filename );
                            broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                                playlist.id );

                            this.broadcastManager.sendBroadcast( broadcast );
                        }
                    }
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                this.setStatus( PlaylistStatus.EXPANDING );

                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through this job.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if ( playlist != null )
                {
                    playlistId = playlist.id;
                    // All four array ids have to be supplied. The default 0 is not a valid
                    // resource id.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID,
                                                               INVALID_RES_ID );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID,
                                                                INVALID_RES_ID );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
                                                                      INVALID_RES_ID );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
                                                                    INVALID_RES_ID );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename also passes the empty test. savePlaylist then refuses it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                      = EMPTY.equals( filename ) == false
                        && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                                                   false );

                    // A cancel that arrived before this job started skips the expand and returns,
                    // so the outcome is reported once.
                    if ( this.cancelRequested )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlistId );
                        return;
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            final Resources resources = this.getResources();

                            if ( resources != null )
                            {
                                // Stored in the field before the tracks are added, so a cancel
                                // arriving during addTracks can reach it.
                                this.playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );

                                if ( this.playlistExpander != null )
                                {
                                    // The four arrays are handed over as parallel lists of track
                                    // fields.
                                    final String[] files = resources.getStringArray( filesResId );
                                    final String[] titles = resources.getStringArray( titlesResId );
                                    final String[] descriptions = resources.getStringArray( descriptionsResId );
                                    final String[] trackTypes = resources.getStringArray( trackTypesResId );

                                    // The constructor takes only id and name. The remaining
                                    // metadata is copied from the current playlist so the expanded
                                    // one keeps it.
                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.image = playlist.image;
                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.copyright = playlist.copyright;

                                    expandedPlaylist = this.playlistExpander.addTracks
                                    (
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                    ).build();

                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards the result even
                    // when build returned a playlist.
                    if ( this.playlistExpander != null
                         && this.playlistExpander.isCancelled() )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        this.setStatus( PlaylistStatus.EXPANDED );
                        // This receives expandedPlaylist, not the playlist from before the expand.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if ( expandedPlaylist != null )
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            // Replaces the shared playlist before receivers hear of it, as in the
                            // load branch.
                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id );

                            this.broadcastManager.sendBroadcast( broadcast );
                        }

                        // The save runs after the expanded broadcast, moving status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding )
                        {
                            this.savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else
                    {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // There is no current playlist to expand, so neither a filename nor a playlist
                    // id is available for the error.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                this.setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Uses whatever playlist the last load or expand left. If there is none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist( currentPlaylist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the stored
     * timestamp is fresh enough. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist( final String filename,
                                   final long maxAgeMillisecs )
    {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();

        if ( this.playlistStore != null )
        {
            try
            {
                // The time is taken before the load starts, so a slow read does not add to the
                // measured age.
                final long now = System.currentTimeMillis();

                this.playlistStore.load
                (
                    this,
                    filename
                );

                // After a cancel neither branch runs and status stays LOADING. The caller's cancel
                // check then sets CANCELLED_LOADING.
                if ( this.playlistStore.isCancelled() == false
                     && this.playlistStore.hasFailed() == false )
                {
                    // Example: now 10000, timestamp 4000 and max 5000 give an age of 6000, which
                    // is STALE. A timestamp later than now gives a negative age, which is also
                    // STALE unless max is 0 or less.
                    final long ageMillisecs = now - this.playlistStore.timestamp;

                    if ( maxAgeMillisecs <= 0
                         || (ageMillisecs >= 0
                             && ageMillisecs <= maxAgeMillisecs) )
                    {
                        // AudioService is told only about fresh playlists. The broadcast and
                        // currentPlaylist are left to onHandleIntent.
                        playlist = this.playlistStore.toPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );

                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else
                    {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                }
                else if ( this.playlistStore.hasFailed() )
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch (final FileNotFoundException e)
            {
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Sends exactly one broadcast per call: ACTION_SAVED on success, or ACTION_ERROR with
     * ERROR_SAVING when the playlist or filename is missing or save throws.
     */
    private void savePlaylist( final Playlist playlist,
                               final String filename )
    {
        boolean savedOk = false;

        if ( playlist != null
            && filename != null
            && EMPTY.equals( filename ) == false )
        {
            this.setStatus( PlaylistStatus.SAVING );
            // The playlist is wrapped in a loader for writing and kept in playlistStore. onDestroy
            // checks SAVING before touching that field.
            this.playlistStore = new Playlist.PlaylistLoader( playlist );

            if ( this.playlistStore != null )
            {
                try
                {
                    this.playlistStore.save
                    (
                        this,
                        filename
                    );

                    // SAVED is set before the broadcast, so a receiver reading the status already
                    // sees SAVED.
                    this.setStatus( PlaylistStatus.SAVED );
                    this.broadcastSaved( filename );

                    savedOk = true;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if ( savedOk == false )
        {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( filename, null );
        }
    }


    /**
     * Every change is persisted as well, so components without a reference to this service can see
     * it.
     */
    private void setStatus( final PlaylistStatus status )
    {
        this.status = status;

        this.persistStatus( "STATUS",
                            status );
    }


    private void persistStatus( final String key,
                                final PlaylistStatus value )
    {
        final SharedPreferences prefs = this.getSharedPreferences
        (
            SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString
                (
                    key,
                    value.name()
                );

                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN until a status has been stored. valueOf expects a constant name, which is
     * all setStatus writes.
     */
    static PlaylistStatus readStatus( final ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences
        (
            SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if ( prefs != null
            && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString
            (
                "STATUS",
                PlaylistStatus.UNKNOWN.name()
            ) );
        }

        return status;
    }


    /**
     * Like the helpers below, reads the persisted status and not the in-memory field.
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );

        // EXPANDING counts here, and in isSavingOrExpanding too, because an expand can end with a
        // save.
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );

        // Both helpers treat EXPANDING as busy.
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The max age is set to 0, so a load started through this intent accepts a stored playlist of
     * any age.
     */
    static Intent createLoadIntent( final Context context,
                                    final String filename )
    {
        final Intent intent = new Intent
        (
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1604721403_456cb10746_PlaylistManager.class
        );

        intent.putExtra( EXTRA_FILENAME,
                         filename );

        intent.putExtra( EXTRA_MAX_AGE_MILLISECS,
                         0L );

        return intent;
    }


    /**
     * Carries the filename only. Receivers read the saved playlist through getCurrentPlaylist.
     */
    private void broadcastSaved( final String filename )
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( ACTION_SAVED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( EXTRA_FILENAME,
                            filename );

        this.broadcastManager.sendBroadcast( broadcast );
    }


    /**
     * EXTRA_STATUS is always sent, and it holds the status set just before this call. Filename and
     * playlist id are added only when they are non-null, so receivers must check for each one.
     */
    private void broadcastError( final String filename,
                                 final String playlistId )
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( ACTION_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS,
                            this.status.name() );

        if ( filename != null )
        {
            broadcast.putExtra( EXTRA_FILENAME,
                                filename );
        }

        if ( playlistId != null )
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                playlistId );
        }

        this.broadcastManager.sendBroadcast( broadcast );
    }


    /**
     * The prefix for every extra key read and written here.
     */
    private static final String EXTRA_PREFIX = "com.quavanor.koleksipop.PlaylistManager.extra.";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * All request actions and broadcast actions share this prefix. getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604721403_456cb10746.PlaylistManager.";
    /**
     * The preferences file that holds the single STATUS entry.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.quavanor.koleksipop.Audioplayer_1604721403_456cb10746.PlaylistManager";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Request actions are handled by onHandleIntent. The broadcast actions below are sent out to
     * receivers.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX 
                                                        + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX 
                                                            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX 
                                                            + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Compared with filenames to reject empty ones.
     */
    private static final String EMPTY = "";

    /**
     * The fallback that getIntExtra returns when a resource id extra is absent.
     */
    private static final int INVALID_RES_ID = 0;
}
