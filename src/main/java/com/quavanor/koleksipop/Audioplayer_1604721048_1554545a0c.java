/*
 * Player for one album with its own playlist manager and resource arrays. It also has its own
 * fetch listener, track-info listener and two runnables, each constructed with this activity and,
 * for three of them, the AudioItem. The fetch listener sends results to onTrackFetched and stores
 * only ERROR_REFUSED and ERROR_IO messages in fetchError. The six info fields below are what
 * refreshTrackInfo passes on, and each stays null until something assigns it.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721048. */
public class Audioplayer_1604721048_1554545a0c extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;

    public Audioplayer_1604721048_1554545a0c() {
        super(Audioplayer_1604721048_1554545a0c_PlaylistManager.class, Audioplayer_1604721048_1554545a0c_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721048_1554545a0c_files, R.array.audioplayer_1604721048_1554545a0c_titles,
                R.array.audioplayer_1604721048_1554545a0c_descriptions, R.array.audioplayer_1604721048_1554545a0c_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721048_1554545a0c_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721048_1554545a0c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721048_1554545a0c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721048_1554545a0c_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721048_1554545a0c_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721048_1554545a0c_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721048_1554545a0c_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // setTrackInfo receives these positionally, so a field moved in this list shifts into a
        // different parameter; unset fields arrive as null.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
