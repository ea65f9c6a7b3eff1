/*
 * Player for one album that uses its own playlist manager and resource arrays. It replaces all
 * four track-info factories, so fetch results and track info go to FetchResultListener,
 * TrackInfoCallback, TrackInfoDefaultsRunnable and TrackInfoFailureRunnable, each given this
 * activity. Its six String fields are what refreshTrackInfo hands to setTrackInfo. trackTitle,
 * trackArtist, trackAlbum and trackComment share names with fields that AudioplayerActivity
 * exposes, so they hide them: code holding an AudioplayerActivity reference reads and writes the
 * base fields, not these.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604720405. */
public class Audioplayer_1604720405_e4204e3ad6 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;

    public Audioplayer_1604720405_e4204e3ad6() {
        super(Audioplayer_1604720405_e4204e3ad6_PlaylistManager.class, Audioplayer_1604720405_e4204e3ad6_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604720405_e4204e3ad6_files, R.array.audioplayer_1604720405_e4204e3ad6_titles,
                R.array.audioplayer_1604720405_e4204e3ad6_descriptions, R.array.audioplayer_1604720405_e4204e3ad6_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604720405_e4204e3ad6_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604720405_e4204e3ad6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604720405_e4204e3ad6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new FetchResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoDefaultsRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new TrackInfoFailureRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        // Fields are passed in their declared order; any that nothing has set yet are still null,
        // the Java default for String fields, and are passed as null.
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
