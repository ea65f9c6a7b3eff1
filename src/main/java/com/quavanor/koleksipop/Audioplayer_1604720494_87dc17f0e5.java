/*
 * Player for one album with its own playlist manager, resource arrays, fetch listener, track-info
 * listener and two runnables, each built with this activity. The listener and the no-info runnable
 * write the six String fields below and then call refreshTrackInfo, which hands them to
 * setTrackInfo. In those writers, title comes from the item, and artist, album and trackNo come
 * from TrackInfo or become empty strings. Both set playlistName to an empty string and take
 * coverArtUrl from the item's imageUrl.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604720494. */
public class Audioplayer_1604720494_87dc17f0e5 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String title;
    String artist;
    String album;
    String trackNo;
    String playlistName;
    String coverArtUrl;

    public Audioplayer_1604720494_87dc17f0e5() {
        super(Audioplayer_1604720494_87dc17f0e5_PlaylistManager.class, Audioplayer_1604720494_87dc17f0e5_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604720494_87dc17f0e5_files, R.array.audioplayer_1604720494_87dc17f0e5_titles,
                R.array.audioplayer_1604720494_87dc17f0e5_descriptions, R.array.audioplayer_1604720494_87dc17f0e5_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604720494_87dc17f0e5_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604720494_87dc17f0e5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604720494_87dc17f0e5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604720494_87dc17f0e5_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604720494_87dc17f0e5_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604720494_87dc17f0e5_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604720494_87dc17f0e5_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // setTrackInfo takes these positionally, so reordering them here changes which value lands
        // in each of its six parameters; fields not yet written are null.
        setTrackInfo(title, artist, album, trackNo, playlistName, coverArtUrl);
    }
}
