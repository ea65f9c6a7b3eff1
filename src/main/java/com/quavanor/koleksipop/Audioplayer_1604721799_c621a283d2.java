/*
 * Ties the shared AudioplayerActivity to one album. The constructor gives the superclass this
 * album's playlist manager class, its action prefix and four resource arrays: files, titles,
 * descriptions and track types. The load-intent and current-playlist overrides forward to that
 * manager's static methods. Each fetch or track-info event gets a new listener or runnable, built
 * with this activity and, where one is given, the item. refreshTrackInfo passes the six info
 * fields to setTrackInfo in their declared order.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721799. */
public class Audioplayer_1604721799_c621a283d2 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;

    public Audioplayer_1604721799_c621a283d2() {
        super(Audioplayer_1604721799_c621a283d2_PlaylistManager.class, Audioplayer_1604721799_c621a283d2_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721799_c621a283d2_files, R.array.audioplayer_1604721799_c621a283d2_titles,
                R.array.audioplayer_1604721799_c621a283d2_descriptions, R.array.audioplayer_1604721799_c621a283d2_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721799_c621a283d2_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721799_c621a283d2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721799_c621a283d2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new TrackFetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // The fields hold null until something assigns them, and setTrackInfo receives them
        // exactly as they are.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
