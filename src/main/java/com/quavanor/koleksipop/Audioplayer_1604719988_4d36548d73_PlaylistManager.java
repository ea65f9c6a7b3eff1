/*
 * Runs playlist work in the background, handling load, expand and save requests one intent at a
 * time and reporting each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can query progress through the
 * static readers without a reference to the service. The last playlist that loaded or expanded
 * successfully is kept in a static field. EXPAND and SAVE both read that field, so a LOAD or
 * EXPAND must succeed before they have anything to work on. A CANCEL intent takes effect
 * immediately by stopping the active loader or expander.
 */
package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService calls onStartCommand on the main thread, but runs onHandleIntent on a worker
 * thread for queued intents in order, so a cancel can arrive while a load or expand is still
 * running.
 */
public class Audioplayer_1604719988_4d36548d73_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
   * cancel it on the main thread; savePlaylist also replaces it with a saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only set to true, never cleared, so after one CANCEL any later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
       
  /**
   * Static, so it outlives a single service instance; successful LOAD and EXPAND replace it, and
   * SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist;

  public static final String ACTION_LOAD = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME = "com.quavanor.koleksipop.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.koleksipop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.quavanor.koleksipop.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.koleksipop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.koleksipop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.quavanor.koleksipop.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  public static final String BROADCAST_ERROR = "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.broadcast.ERROR";
  
  // Current status; setStatus also persists it to preferences
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audioplayer_1604719988_4d36548d73_PlaylistManager() {
    super("Audioplayer_1604719988_4d36548d73_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);    
  }

  @Override
  public void onDestroy() {
    // A SAVING status means the loader is the one writing a file, so it is left alone and the save
    // can finish.
    if (status != PlaylistStatus.SAVING &&
      loader != null && 
      (loader.isPending() || loader.isRunning())) {
      
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }
    
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      
      // The cancel is handled here rather than in onHandleIntent because that method only runs
      // after the current job finishes.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }
        
        stopSelf();
      }
    }
    
    // The CANCEL intent is still queued, and onHandleIntent deliberately does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {

      final String action = intent.getAction();
  
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);
          
        // With no extra supplied, the maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is
        // one day.
        final long maxAgeMillis =
          intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 
            1000 * 60 * 60 * 24 * 1);
        
        Playlist playlist = null;

        // A null or empty filename fails at once with ERROR_LOADING and no loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          // Send broadcast
          broadcastError(filename, null);
        }
        else {
          // loadPlaylist returns null without setting a status when the loader is cancelled, so
          // cancellation has to be checked before the null result is read as a failure.
          playlist = loadPlaylist(filename, maxAgeMillis);
          
          // If action cancelled
          if (cancelled ||
              loader != null && loader.isCancelled() ||
              expander != null && expander.isCancelled()) {
              
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            // Send broadcast
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              final Intent result = new Intent();
        
              result.setAction(BROADCAST_PLAYLIST_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
        
              // The playlist is stored before the broadcast goes out, so receivers calling
              // getCurrentPlaylist already get the new one.
              Audioplayer_1604719988_4d36548d73_PlaylistManager.setCurrentPlaylist(playlist);
              result.putExtra(EXTRA_FILENAME, filename);
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
              broadcaster.sendBroadcast(result);
            }
          }
          else {         
            // Broadcast message
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // The status here is the reason loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            
            broadcaster.sendBroadcast(result);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read into a local once, so the whole expand works from a single playlist even if the
        // static field changes meanwhile.
        final Playlist current = currentPlaylist;

        String playlistId = null;
                
        Playlist playlist = null;
        
        if (current != null) {
          playlistId = current.id;
          
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
            
          // An empty filename turns off saving even when the flag is true.
          final boolean saveAfterExpanding =
            (!"".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
            // Send broadcast
            broadcastError(null, current.id);
            return;
          }
          else if (current != null) {
            final Resources resources = getResources();
            
            if (resources != null) {
              // The expander takes the current playlist's id and name, so the expanded playlist
              // keeps the same id.
              expander =
                new Playlist.PlaylistExpander(current.id, current.name);
                
              if (expander != null) {
                // All four resource ids must name string-array resources; an id that is missing
                // defaults to 0 and getStringArray throws Resources.NotFoundException for it.
                final String[] files =
                  resources.getStringArray(filesResId);

                final String[] titles = 
                  resources.getStringArray(titlesResId);
                  
                final String[] descriptions = 
                  resources.getStringArray(descriptionsResId);

                final String[] trackTypes = 
                  resources.getStringArray(trackTypesResId);
                  
                // Header, attributes, metadata and options are carried over from the current
                // playlist.
                expander.header = current.header;
                expander.attributes = current.attributes;
                expander.metadata = current.metadata;
                expander.options = current.options;
                
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // If action cancelled
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
            // Send broadcast
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            // EXPANDED is persisted before anyone is notified; when saving follows, the status
            // then moves on to SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, which becomes current just below.
            AudioService.onPlaylistExpanded(playlist);
            
            if (playlist != null) {
              final Intent result = new Intent();
        
              result.setAction(BROADCAST_PLAYLIST_EXPANDED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
        
              setCurrentPlaylist(playlist);
                
              result.putExtra(
                EXTRA_PLAYLIST_ID, 
                playlist.id);
        
              broadcaster.sendBroadcast(result);
            }
            
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            // Send broadcast
            broadcastError(null, playlistId);
          }
        }
        else {
          // Expanding needs a current playlist, so without one the error broadcast carries neither
          // a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          // Send broadcast
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename =
          intent.getStringExtra(EXTRA_FILENAME);
        
        // Saves the static current playlist; if none has been loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null when cancelled, on a loader error, stale, missing or unreadable; each case except
   * cancel sets its own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the playlist's age.
        final long now = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        // Code checks for cancelled
        if (!loader.isCancelled() && !loader.hasFailed()) {
        
          // See if playlist stale
          boolean stale = false;
          
          // A maxAgeMillis of zero or less turns off the staleness check.
          if (maxAgeMillis > 0) {
            final long age = now - loader.timestamp;
            
            // A timestamp in the future gives a negative age and also counts as stale; for
            // example, with the one-day default, a timestamp 25 hours old gives 90,000,000 >
            // 86,400,000, which is stale.
            if (age < 0 || age > maxAgeMillis) {
              stale = true;
            }
          }
          
          if (stale) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told only about fresh playlists; a stale one is never converted.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (java.io.FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(java.io.IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }

  /**
   * Writes the playlist to filename through a PlaylistLoader, broadcasting either
   * BROADCAST_PLAYLIST_SAVED or an error.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null ||
        filename == null ||
        "".equals(filename)) {
        
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      boolean error = false;
      // SAVING is set before the loader is replaced, so an onDestroy in between skips cancelling
      // the saving loader.
      setStatus(PlaylistStatus.SAVING);
    
      // The loader is used to save as well as load
      loader = new Playlist.PlaylistLoader(playlist);
  
      if (loader == null) {
        return;
      }
      else {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // The saved broadcast is sent only after the SAVED status is persisted.
          broadcastSaved(filename);
        }
        catch(java.io.IOException e) {
          e.printStackTrace();
          
          error = true;
        }
      }
    
      if (error) {
        // The error broadcast reads the status field, so ERROR_SAVING has to be set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Both broadcastError and the not-loaded broadcast read this field, so each caller sets the
   * status before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  /**
   * commit writes synchronously on the calling thread, so readStatus sees the value as soon as
   * this returns.
   */
  private void persistStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences =
      this.getSharedPreferences("com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager",
        Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor =
        preferences.edit();
      
      if (editor != null) {
        
        // Persist current state of flag
        editor.putString(key, status.name());
  
        // Commit edit to disk
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences preferences =
      ctx.getSharedPreferences(
        "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager",
        Context.MODE_PRIVATE);

    if (preferences != null) {
      final String key = "STATUS";
      
      if (preferences.contains(key)) {
        status = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Like the two checks above, this reads the persisted value, which stays in preferences after
   * the service stops.
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context ctx, String filename) {
    // A max age of 0 disables the staleness check
    final Intent intent = 
      new Intent(ACTION_LOAD, null, ctx, Audioplayer_1604719988_4d36548d73_PlaylistManager.class);
      
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    
    return intent;
  }
  
  /**
   * Reports a successful save together with the filename written.
   */
  private void broadcastSaved(String filename) {
    final Intent result = new Intent();
  
    result.setAction(BROADCAST_PLAYLIST_SAVED);
    result.addCategory(Intent.CATEGORY_DEFAULT);
  
    result.putExtra(EXTRA_FILENAME, filename);
  
    broadcaster.sendBroadcast(result);
  }
  
  /**
   * Every error broadcast carries the current status name; filename and playlist id are added only
   * when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent result = new Intent();

    result.setAction(BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);

    result.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null) {
      result.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null) {
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcaster.sendBroadcast(result);
  }
      
  /**
   * The ACTION_ and BROADCAST_ constants start with this prefix, but the EXTRA_ keys do not.
   */
  public static String getActionPrefix() {
    return "com.quavanor.koleksipop.Audioplayer_1604719988_4d36548d73.PlaylistManager.";
  }
}
