/*
 * Player for one album with its own playlist manager and resource arrays, plus its own fetch
 * listener, track-info listener and two runnables, each created with this activity. The listener
 * and the no-info runnable write the six fields below and call refreshTrackInfo, which forwards
 * them to setTrackInfo. In those writers, mediaUrl and imageUrl come from the item's url and
 * imageUrl. artist, album and genre come from TrackInfo or become empty strings, and both set
 * comment to an empty string.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604720570. */
public class Audioplayer_1604720570_44feb02cb9 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String mediaUrl;
    String artist;
    String album;
    String genre;
    String comment;
    String imageUrl;

    public Audioplayer_1604720570_44feb02cb9() {
        super(Audioplayer_1604720570_44feb02cb9_PlaylistManager.class, Audioplayer_1604720570_44feb02cb9_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604720570_44feb02cb9_files, R.array.audioplayer_1604720570_44feb02cb9_titles,
                R.array.audioplayer_1604720570_44feb02cb9_descriptions, R.array.audioplayer_1604720570_44feb02cb9_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604720570_44feb02cb9_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604720570_44feb02cb9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604720570_44feb02cb9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604720570_44feb02cb9_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604720570_44feb02cb9_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604720570_44feb02cb9_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604720570_44feb02cb9_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // Arguments are positional: the item url goes first, ahead of artist, and any field not
        // yet written is passed as null.
        setTrackInfo(mediaUrl, artist, album, genre, comment, imageUrl);
    }
}
