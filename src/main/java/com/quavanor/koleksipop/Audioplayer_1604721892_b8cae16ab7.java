/*
 * Ties the shared AudioplayerActivity to another album in the same way: the constructor gives the
 * superclass this album's own playlist manager, action prefix and resource arrays, and the
 * playlist overrides forward to that manager's static methods. Callbacks come from companion
 * classes that each hold this activity. The track-info listener and the no-info runnable write the
 * package-private details fields directly and then call refreshTrackInfo, which passes the six
 * fields to setTrackInfo in declaration order.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721892. */
public class Audioplayer_1604721892_b8cae16ab7 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String detailsLink;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsNote;
    String detailsDescription;

    public Audioplayer_1604721892_b8cae16ab7() {
        super(Audioplayer_1604721892_b8cae16ab7_PlaylistManager.class, Audioplayer_1604721892_b8cae16ab7_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721892_b8cae16ab7_files, R.array.audioplayer_1604721892_b8cae16ab7_titles,
                R.array.audioplayer_1604721892_b8cae16ab7_descriptions, R.array.audioplayer_1604721892_b8cae16ab7_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721892_b8cae16ab7_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721892_b8cae16ab7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721892_b8cae16ab7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721892_b8cae16ab7_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721892_b8cae16ab7_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721892_b8cae16ab7_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721892_b8cae16ab7_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // The first argument is the link, which both writers of these fields take from item.url;
        // they always leave the note empty.
        setTrackInfo(detailsLink, detailsTitle, detailsArtist, detailsAlbum, detailsNote, detailsDescription);
    }
}
