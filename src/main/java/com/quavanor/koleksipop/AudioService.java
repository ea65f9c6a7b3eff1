/*
 * Plays one track at a time with a single MediaPlayer, preferring the downloaded file when the
 * bound AudioCacheService has one. PLAY replaces any current player; on completion the finished
 * URL is looked up in the latest playlist handed over through the static setters and the next
 * track plays, otherwise the service releases the player and stops itself. STOP releases and stops
 * at once.
 */
package com.quavanor.koleksipop;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * The playback service. It plays a requested track, the downloaded copy when the audio cache has
 * one, then the following tracks of the playlist that the playlist managers hand it, and stops
 * after the last.
 */
public class AudioService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.quavanor.koleksipop.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.quavanor.koleksipop.AudioService.action.STOP";
    static final String EXTRA_URL = "com.quavanor.koleksipop.extra.URL";
    static final String EXTRA_TITLE = "com.quavanor.koleksipop.extra.TITLE";

    /**
     * Static and volatile so the static setters can hand over a playlist without a service
     * instance, and each read sees the latest one.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;
    private String currentUrl;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound for the service's lifetime and unbound in onDestroy; until the connection arrives
        // cacheService is null and tracks play from their URL.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URL));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            release();
            stopSelf();
        }
        // The system does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        // Releasing first keeps at most one player alive.
        release();
        currentUrl = url;
        final String source = cacheService != null && cacheService.hasDownloadedEntry(url)
                ? cacheService.getEntryPath(url) : url;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Playback starts only once the asynchronous prepare finishes.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to set the source takes the same path as a playback error: a toast and a
            // released player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer finished) {
        final Playlist current = playlist;
        final List<AudioItem> tracks = current == null ? null : current.tracks;
        // Bounded by size - 1 so a match on the last track falls through to stopping, as does a
        // URL missing from the playlist or no playlist. E.g. with tracks a, b, c, finishing b
        // plays c and finishing c stops.
        for (int i = 0; tracks != null && i < tracks.size() - 1; i++) {
            if (tracks.get(i).url.equals(currentUrl)) {
                play(tracks.get(i + 1).url);
                return;
            }
        }
        release();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer failed, int what, int extra) {
        Toast.makeText(this, getString(R.string.playback_error, currentUrl), Toast.LENGTH_LONG).show();
        release();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service can only be started, not bound.
        return null;
    }
}
