/*
 * Player for one album whose playlist handling goes through AudioplayerPlaylistManager, not an
 * album-named manager; its resource arrays and all four track-info factories are its own. The
 * listener and the no-info runnable write the six info fields and call refreshTrackInfo, which
 * forwards them to setTrackInfo. In those writers, infoLocation comes from the item's url and
 * infoDescription from its description. infoTitle, infoArtist and infoAlbum come from TrackInfo or
 * become empty strings, and both set infoComment to an empty string.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604720714. */
public class Audioplayer_1604720714_e7a6a15a23 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoLocation;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDescription;

    public Audioplayer_1604720714_e7a6a15a23() {
        // This is the same manager class that the three playlist overrides below call, so the
        // prefix and the playlist methods come from one place.
        super(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604720714_e7a6a15a23_files, R.array.audioplayer_1604720714_e7a6a15a23_titles,
                R.array.audioplayer_1604720714_e7a6a15a23_descriptions, R.array.audioplayer_1604720714_e7a6a15a23_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604720714_e7a6a15a23_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604720714_e7a6a15a23_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604720714_e7a6a15a23_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604720714_e7a6a15a23_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(infoLocation, infoTitle, infoArtist, infoAlbum, infoComment, infoDescription);
    }
}
