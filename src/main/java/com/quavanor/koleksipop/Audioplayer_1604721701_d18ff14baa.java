/*
 * Specializes AudioplayerActivity for one album and carries the six strings of its track info
 * dialog. Its constructor passes the playlist manager class with its action prefix and the arrays
 * of files, titles, descriptions and track types. Intent creation, reading the current playlist
 * and replacing it are all forwarded to static methods of the manager class. The factory methods
 * create helpers holding this activity and an item. The helpers set the info fields and call
 * refreshTrackInfo, which sends title, artist, album, genre, comment and location to setTrackInfo
 * in that order.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721701. */
public class Audioplayer_1604721701_d18ff14baa extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Set from the item's url on both paths that show the dialog.
     */
    String infoLocation;

    public Audioplayer_1604721701_d18ff14baa() {
        super(Audioplayer_1604721701_d18ff14baa_PlaylistManager.class, Audioplayer_1604721701_d18ff14baa_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721701_d18ff14baa_files, R.array.audioplayer_1604721701_d18ff14baa_titles,
                R.array.audioplayer_1604721701_d18ff14baa_descriptions, R.array.audioplayer_1604721701_d18ff14baa_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721701_d18ff14baa_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721701_d18ff14baa_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721701_d18ff14baa_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721701_d18ff14baa_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721701_d18ff14baa_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721701_d18ff14baa_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721701_d18ff14baa_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
