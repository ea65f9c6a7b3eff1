/*
 * Binds AudioplayerActivity to one album's playlist manager and array resources, and keeps the six
 * strings of its track info dialog. The constructor passes the manager class, its action prefix
 * and the files, titles, descriptions and track types arrays to the base class. Loading and the
 * current playlist go straight to static methods of the manager class. Each create method builds a
 * helper that holds this activity and an item. The helpers fill the track fields and call
 * refreshTrackInfo, which hands them to setTrackInfo in field order.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721301. */
public class Audioplayer_1604721301_269ec75857 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Set from the item's url by both the listener and the no-info runnable.
     */
    String trackLocation;

    public Audioplayer_1604721301_269ec75857() {
        super(Audioplayer_1604721301_269ec75857_PlaylistManager.class, Audioplayer_1604721301_269ec75857_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721301_269ec75857_files, R.array.audioplayer_1604721301_269ec75857_titles,
                R.array.audioplayer_1604721301_269ec75857_descriptions, R.array.audioplayer_1604721301_269ec75857_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721301_269ec75857_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721301_269ec75857_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721301_269ec75857_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721301_269ec75857_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721301_269ec75857_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721301_269ec75857_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721301_269ec75857_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
