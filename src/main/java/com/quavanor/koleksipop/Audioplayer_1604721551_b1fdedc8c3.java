/*
 * Adapts AudioplayerActivity to one album. The constructor gives the base class the playlist
 * manager class, its action prefix and four array resources for files, titles, descriptions and
 * track types. The playlist overrides and createLoadIntent are one-line calls to static methods of
 * that manager class, so this activity stores no playlist. Each create method pairs this activity
 * with an item in a new helper. The helpers in this package write the six track fields directly,
 * and refreshTrackInfo passes those fields to setTrackInfo.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721551. */
public class Audioplayer_1604721551_b1fdedc8c3 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Taken from the item's url by both the lookup listener and the no-info runnable.
     */
    String trackLocation;

    public Audioplayer_1604721551_b1fdedc8c3() {
        super(Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.class, Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721551_b1fdedc8c3_files, R.array.audioplayer_1604721551_b1fdedc8c3_titles,
                R.array.audioplayer_1604721551_b1fdedc8c3_descriptions, R.array.audioplayer_1604721551_b1fdedc8c3_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721551_b1fdedc8c3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721551_b1fdedc8c3_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721551_b1fdedc8c3_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721551_b1fdedc8c3_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721551_b1fdedc8c3_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
