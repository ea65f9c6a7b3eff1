/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action and sends each
 * result out through a broadcast helper. Every status change is written to shared preferences, so
 * other components can poll it through readStatus and the isX helpers. The static current playlist
 * is read by expand and save, and is replaced when a playlist is loaded or expanded. Cancel
 * intents are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after each long step.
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

public class Audioplayer_1604721799_c621a283d2_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and callers; broadcastLoaded and
	 * broadcastExpanded replace it, while ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist( Playlist p ) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * so cancellation can reach a job already in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel intent; loading and expanding check it after their work and report a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager
		broadcaster;

	public Audioplayer_1604721799_c621a283d2_PlaylistManager() {
		super( "Audioplayer_1604721799_c621a283d2_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// being non-null.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to cancel what we're doing.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isRunning() || loader.isPending() )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ( builder != null ) {
			if ( builder.isRunning() || builder.isPending() )
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier job. The super call still
		// queues the cancel intent, where its branch does nothing.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( builder != null ) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing extra means a one-day limit; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS );
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				final Playlist p = loadPlaylist( filename, maxAgeMillisecs );
				// Checked after loading finishes, so a playlist that loaded successfully is still
				// discarded if a cancel arrived in the meantime.
				if ( cancelled || ( loader != null && loader.isCancelled() ) ||
					( builder != null && builder.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				if ( p != null ) {
					broadcastLoaded( filename, p );
				} else {
					// Reached for stale, not-found and failed loads; the status extra tells
					// receivers which of these happened.
					broadcastNotLoaded( filename );
					return;
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist src = currentPlaylist;
				if ( src == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				final String srcPlaylistId = src.id;
				// A missing extra defaults to 0, which is not a valid resource ID, so
				// getStringArray would throw; callers must supply all four arrays.
				final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int tracktypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals( filename ) &&
					intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				Playlist p = null;
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, src.id );
					return;
				} else if ( src != null ) {
					// Regenerate playlist items from raw resources.
					final Resources r = getResources();
					if ( r != null ) {
						builder = new Playlist.PlaylistExpander( src.id, src.name );
						if ( builder != null ) {
							final String[] filenames = r.getStringArray( filesResID );
							final String[] titles = r.getStringArray( titlesResID );
							final String[] descriptions = r.getStringArray( descResID );
							final String[] tracktypes = r.getStringArray( tracktypesResID );
							builder.author = src.author;
							builder.source = src.source;
							builder.description = src.description;
							builder.category = src.category;
							p = builder
								.addTracks( filenames, titles, descriptions, tracktypes )
								.build();
						}
					}
				}
				// onStartCommand can cancel the builder while addTracks or build is running, so
				// the result is checked before it is used.
				if ( builder != null && builder.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, srcPlaylistId );
					return;
				}
				if ( p != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService is notified before the broadcast, so the player already has the
					// new playlist when receivers react to it.
					AudioService.onPlaylistExpanded( p );

					// The expanded playlist becomes the current one and is announced.
					broadcastExpanded( p );
					if ( saveAfterExpanding ) {
						savePlaylist( p, filename );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, srcPlaylistId );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The loader is stored in the field before load so that a cancel can mark its state. Returns
	 * null on cancel, failure, a stale file or a missing file, and the status records which of
	 * these happened.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if ( loader != null ) {
			try {
				// The age is measured from when the request started. For example, a timestamp 1000
				// ms old with a one-day limit is fresh, a limit of 0 accepts any age, and a
				// timestamp in the future gives a negative age, which counts as stale unless the
				// limit is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				// On cancel the status stays LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				} else {
					final long ageMillisecs = now - loader.timestamp;
					if ( maxAgeMillisecs <= 0 ||
						( ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs ) ) {
						p = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( p );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch ( FileNotFoundException fnfe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return p;
	}

	/**
	 * Writes p to filename through a loader that wraps it, broadcasting SAVED on success and an
	 * error on bad input or an IOException.
	 */
	private void savePlaylist( final Playlist p, final String filename ) {
		if ( p == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// This replaces the loader field, so a cancel now targets this save wrapper, and onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader( p );
		if ( loader == null ) return;
		try {
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastSaved( filename );
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}


	/**
	 * commit writes synchronously, so a component that reads the preferences right after a change
	 * sees the new status.
	 */
	private void setStatus( PlaylistStatus ps ) {
		status = ps;
		persistStatus( KEY_STATUS, status );
	}

	private void persistStatus( String key, PlaylistStatus value ) {
		SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( settings == null ) return;
		SharedPreferences.Editor editor = settings.edit();
		if ( editor == null ) return;
		editor.putString( key, value.name() );
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text does not name an enum constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw ) {
		PlaylistStatus playStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( settings != null ) {
			if ( settings.contains( KEY_STATUS ) ) {
				String v = settings.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() );
				playStatus = PlaylistStatus.valueOf( v );
			}
		}
		return playStatus;
	}

	static boolean isExpanding( ContextWrapper cw ) {
		PlaylistStatus ps = readStatus( cw );
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus ps = readStatus( cw );
		return ps == PlaylistStatus.LOADING ||
			ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus ps = readStatus( cw );
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age is set to 0 so that loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(
		Context ctx, String filenameToLoad
	) {
		Intent intent = new Intent(
			ACTION_LOAD, null, ctx, Audioplayer_1604721799_c621a283d2_PlaylistManager.class
		);
		intent.putExtra( EXTRA_FILENAME, filenameToLoad );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}


	private void broadcastLoaded( String filename, Playlist p ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The current playlist is set before the broadcast, so receivers that call
		// getCurrentPlaylist see the new one.
		setCurrentPlaylist( p );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_PLAYLIST_ID, p.id );
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded( String filename ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The filename and the ID are each optional and are left out when null; the status name lets
	 * receivers tell which step failed.
	 */
	private void broadcastError(
		final String filename, final String playlistID
	) {
		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistID != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded( Playlist expandedPlaylist ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_EXPANDED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The current playlist is set before sending, for the same reason as in broadcastLoaded.
		setCurrentPlaylist( expandedPlaylist );
		intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
		broadcaster.sendBroadcast(intent);
	}


	public static String getActionPrefix() {
		return ACTION_ID_PREFIX;
	}

	public static final String
		PREFS_NAME = "com.quavanor.koleksipop.Audioplayer_1604721799_c621a283d2.PlaylistManager",
		KEY_STATUS = "STATUS",
		EXTRA_ID_PREFIX = "com.quavanor.koleksipop.PlaylistManager.",
		EXTRA_FILENAME = EXTRA_ID_PREFIX + "extra.FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_ID_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_ID_PREFIX + "extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_ID_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_ID_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_ID_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String
		ACTION_ID_PREFIX = "com.quavanor.koleksipop.Audioplayer_1604721799_c621a283d2.PlaylistManager.",
		ACTION_LOAD = ACTION_ID_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_ID_PREFIX + "action.SAVE",
		ACTION_EXPAND = ACTION_ID_PREFIX + "action.EXPAND",
		ACTION_CANCEL = ACTION_ID_PREFIX + "action.CANCEL",
		ACTION_PLAYLIST_LOADED =
			ACTION_ID_PREFIX + "broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED =
			ACTION_ID_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_SAVED =
			ACTION_ID_PREFIX + "broadcast.PLAYLIST_SAVED",
		ACTION_ERROR =
			ACTION_ID_PREFIX + "broadcast.ERROR",
		ACTION_PLAYLIST_EXPANDED =
			ACTION_ID_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * This equals 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	public static final long
		DAY_IN_MILLISECS = 60 * 60 * 24 * 1000;
}
