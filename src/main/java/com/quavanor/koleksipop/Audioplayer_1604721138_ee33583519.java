/*
 * Configures AudioplayerActivity for one album and holds the six strings its track info dialog
 * shows. The constructor hands the base class the playlist manager class, its action prefix and
 * four array resources for files, titles, descriptions and track types. The load intent and the
 * current playlist are delegated to static methods of that manager class, so no playlist is held
 * in a field here. Each create method returns a helper bound to this activity and an item. The
 * helpers write the info fields directly and then call refreshTrackInfo, which passes the fields
 * to setTrackInfo.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721138. */
public class Audioplayer_1604721138_ee33583519 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Filled from the item's description, not its url.
     */
    String infoDescription;

    public Audioplayer_1604721138_ee33583519() {
        super(Audioplayer_1604721138_ee33583519_PlaylistManager.class, Audioplayer_1604721138_ee33583519_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721138_ee33583519_files, R.array.audioplayer_1604721138_ee33583519_titles,
                R.array.audioplayer_1604721138_ee33583519_descriptions, R.array.audioplayer_1604721138_ee33583519_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721138_ee33583519_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721138_ee33583519_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721138_ee33583519_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721138_ee33583519_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721138_ee33583519_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721138_ee33583519_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721138_ee33583519_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
