/*
 * Shows one album's tracks and routes the user's actions to services. onCreate registers local
 * receivers, starts and binds AudioCacheService and asks the album's playlist manager to load the
 * saved playlist; if none is saved, the manager expands one from the resource ids and saves it,
 * and either reply fills the list. A tap starts AudioService; a long tap offers track info,
 * download or delete. Track info runs as one request at a time: a Fetcher gets the file, a
 * background thread reads its info, and a timeout runnable fires if nothing arrives, with dialog 3
 * for progress and dialog 2 showing trackInfoText.
 */
package com.quavanor.koleksipop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player of one album: its playlist, loaded by the album's playlist manager or expanded from
 * the album's resources, a track's info, playback through AudioService and downloads through
 * AudioCacheService. Each album is a subclass that names its manager, resources and callbacks.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * Prefix of the playlist manager's extras.
     */
    private static final String EXTRA = "com.quavanor.koleksipop.PlaylistManager.extra.";
    private static final String CACHE = "com.quavanor.koleksipop.AudioCache.";
    /**
     * The same extra prefix that the cache file services use.
     */
    private static final String CACHE_EXTRA = "com.quavanor.koleksipop.extra.";
    /**
     * How long a track info request may run before its timeout runnable fires: 30000 ms, 30
     * seconds.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;

    /**
     * The manager service that receives CANCEL and EXPAND; actionPrefix starts its action and
     * broadcast names.
     */
    private final Class<?> managerClass;
    private final String actionPrefix;
    /**
     * Resource ids handed to the manager on EXPAND, to build the playlist when no saved one
     * exists.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    /** The track info fields of the albums that have none of their own. */
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String itemUrl;
    /** The last fetch error message kept by the fetch listener. */
    String fetchError;
    boolean trackInfoShown;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running fetch; also the identity by which a late info result is told from the current
     * request's.
     */
    private Fetcher fetcher;
    /**
     * The pending timeout of the current request, removed by stopTrackInfoProgress.
     */
    private Runnable trackInfoTimeout;
    private String trackInfoText = "";
    /**
     * True from starting the load until a playlist or error reply; onDestroy cancels the manager
     * only while it is set.
     */
    private boolean loading;
    /**
     * Replaced by showTracks; the click handlers index into whatever list is current.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each album keeps its own cache file, named after getAlbumName.
            cacheService.changeCacheFile(getAlbumName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCacheBroadcast(intent);
        }
    };

    protected AudioplayerActivity(Class<?> managerClass, String actionPrefix, int filesResId,
                                  int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    abstract Intent createLoadIntent(Context context, String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new AudioplayerFetchListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    /** Shows the item's own fields when no info came in time. */
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new AudioplayerNoTrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoFailedRunnable() {
        return new AudioplayerTrackInfoFailedRunnable(this);
    }

    /** Hands this album's six info fields to setTrackInfo. */
    void refreshTrackInfo() {
        setTrackInfo(itemTitle, trackTitle, trackArtist, trackAlbum, trackComment, itemUrl);
    }

    /** The text of the info dialog: the fields that have a value, one per line. */
    final void setTrackInfo(String... fields) {
        // Null and empty fields are skipped and the rest joined by newlines, e.g. ("A", null, "",
        // "B") gives "A\nB"; all empty gives "".
        final StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
    }

    String getAlbumName() {
        // Names both the playlist file and the cache file, e.g. "X.playlist" and "X.cache" for a
        // class named X.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        final ListView trackList = findViewById(R.id.tracks);
        // The position indexes the tracks field at click time, which showTracks keeps in step with
        // the adapter rows.
        trackList.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackMenu(tracks.get(position));
            return true;
        });
        findViewById(R.id.stop).setOnClickListener(view ->
                startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class)));

        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        final IntentFilter playlistFilter = new IntentFilter();
        // Action names are the manager's prefix plus "broadcast." plus the name, which
        // onPlaylistBroadcast strips back off.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(actionPrefix + "broadcast." + name);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        final IntentFilter cacheFilter = new IntentFilter();
        // The filter admits only these four, so ERROR is the only action that reaches
        // onCacheBroadcast's last branch.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            cacheFilter.addAction(CACHE + "broadcast." + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // Started as well as bound: a started service keeps running after unbinding until it is
        // stopped.
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receivers are registered above, before the load starts, so its reply cannot arrive
        // unheard.
        loading = true;
        startService(createLoadIntent(this, getAlbumName() + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        // A load still running when the activity goes is cancelled at its manager.
        if (loading) {
            startService(new Intent(actionPrefix + "action.CANCEL", null, this, managerClass));
        }
        // Dropping the timeout and the fetch keeps the timeout from firing, and onTrackFetched's
        // posted result is ignored once fetcher is null.
        stopTrackInfoProgress();
        clearTrackInfoRequest();
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(playlistReceiver);
        broadcasts.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent) {
        // Leaves "broadcast." plus the name, e.g. "broadcast.PLAYLIST_LOADED".
        final String name = intent.getAction().substring(actionPrefix.length());
        if (name.equals("broadcast.PLAYLIST_LOADED") || name.equals("broadcast.PLAYLIST_EXPANDED")) {
            loading = false;
            // Both replies end the load; the list shows the tracks of the playlist the subclass
            // holds as current.
            showTracks(getCurrentPlaylist().tracks);
        } else if (name.equals("broadcast.PLAYLIST_NOT_LOADED")) {
            // No saved playlist: an empty one titled after this activity is made current, the
            // manager expands it from the resources and saves it, and loading stays true until the
            // EXPANDED reply.
            setCurrentPlaylist(new Playlist(getAlbumName(), getTitle().toString()));
            startService(new Intent(actionPrefix + "action.EXPAND", null, this, managerClass)
                    .putExtra(EXTRA + "FILES_RES_ID", filesResId)
                    .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId)
                    .putExtra(EXTRA + "FILENAME", getAlbumName() + ".playlist")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } else {
            // ERROR, or any other reply, ends the load with a toast of the manager's STATUS.
            loading = false;
            Toast.makeText(this, getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void onCacheBroadcast(Intent intent) {
        final String name = intent.getAction().substring(CACHE.length());
        final String uri = intent.getStringExtra(CACHE_EXTRA + "FROM_URI");
        final String text;
        if (name.equals("broadcast.DOWNLOADED")) {
            text = getString(R.string.downloaded, uri);
        } else if (name.equals("broadcast.ALREADY_IN_CACHE")) {
            text = getString(R.string.already_downloaded, uri);
        } else if (name.equals("broadcast.DELETED")) {
            text = getString(R.string.deleted, uri);
        } else {
            final String message = intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
            final String file = intent.getStringExtra(CACHE_EXTRA + "FILE");
            // ERROR_MESSAGE is preferred; FILE is the fallback when no message came.
            final String detail = message != null ? message : file;
            // The cache also reports a missing cache file this way, with nothing to tell.
            text = detail == null || detail.isEmpty() ? null : getString(R.string.download_error, detail);
        }
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void showTracks(List<AudioItem> playlistTracks) {
        tracks = playlistTracks;
        final List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem track : tracks) {
            final Map<String, String> row = new HashMap<>();
            row.put("title", track.title);
            row.put("description", track.description);
            rows.add(row);
        }
        final ListView trackList = findViewById(R.id.tracks);
        trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void play(AudioItem item) {
        // Only the URL and title travel; AudioService chooses the cached file or the URL itself.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_URL, item.url)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    private void showTrackMenu(final AudioItem item) {
        final String[] choices = {getString(R.string.track_info), getString(R.string.download),
                getString(R.string.delete_download)};
        new AlertDialog.Builder(this).setTitle(item.title).setItems(choices, (dialog, which) -> {
            // Choice 0 is track info, 1 download and 2 delete; both cache actions carry the track
            // URL as FROM_URI.
            if (which == 0) {
                requestTrackInfo(item);
            } else {
                startService(new Intent(CACHE + (which == 1 ? "action.DOWNLOAD" : "action.DELETE"), null,
                        this, AudioCacheService.class).putExtra(CACHE_EXTRA + "FROM_URI", item.url));
            }
        }).show();
    }

    private String downloadedPath(String url) {
        // Null when the cache is not bound yet or holds no downloaded copy; Fetcher gets this as
        // the local path.
        return cacheService != null && cacheService.hasDownloadedEntry(url) ? cacheService.getEntryPath(url) : null;
    }

    /** Shows the progress dialog, fetches the track and reads its info; times out after a while. */
    void requestTrackInfo(AudioItem item) {
        // An earlier request is dropped first, so at most one fetch and one timeout are live.
        stopTrackInfoProgress();
        clearTrackInfoRequest();
        showDialog(3);
        trackInfoTimeout = createNoTrackInfoRunnable(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // The timeout is posted before the fetch starts, so even a fetch that never answers ends
        // in the no-info runnable.
        fetcher = new Fetcher(this, item, downloadedPath(item.url), createFetchListener(item));
        fetcher.start();
    }

    /** The fetch listener's result: reads the file's info off the main thread, or reports failure. */
    void onTrackFetched(AudioItem item, final FetchResult result) {
        // No file: the request is ended and the failure runnable run at once.
        if (result.file == null) {
            stopTrackInfoProgress();
            clearTrackInfoRequest();
            createTrackInfoFailedRunnable().run();
            return;
        }
        // Captured so the result posted later can be matched against the request current at that
        // time.
        final Fetcher request = fetcher;
        final TrackInfoListener listener = createTrackInfoListener(item);
        new Thread(() -> {
            // The file is read on its own thread, keeping the main thread free; only the listener
            // call comes back to it.
            final TrackInfo info = TrackInfo.read(result.file);
            handler.post(() -> {
                // A request cleared meanwhile, by the timeout or by leaving, is answered no more.
                if (request != null && request == fetcher) {
                    listener.onTrackInfo(info);
                }
            });
        }, "TrackInfo").start();
    }

    /** Removes the pending timeout of the track info request. */
    void stopTrackInfoProgress() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /** Cancels and forgets the running fetch. */
    void clearTrackInfoRequest() {
        if (fetcher != null) {
            fetcher.cancel();
            fetcher = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog of requestTrackInfo; cancelling it drops the request just as
        // leaving does.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopTrackInfoProgress();
                    clearTrackInfoRequest();
                }
            });
            return progress;
        } else if (id == 2) {
            // Id 2 shows trackInfoText as it is when first created; onPrepareDialog refreshes it
            // on each later show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog reuses a dialog once created, so the message is set again here or it would
        // keep the first text.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }
}
