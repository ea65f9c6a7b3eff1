/*
 * Sets up AudioplayerActivity for one album and stores the six strings shown in its track info
 * dialog, with a year in the fourth slot. The constructor supplies the playlist manager class, its
 * action prefix and the files, titles, descriptions and track types arrays. createLoadIntent,
 * getCurrentPlaylist and setCurrentPlaylist delegate to static methods of that manager class. The
 * factory overrides bind new helpers to this activity and the given item. Those helpers assign the
 * info fields and then call refreshTrackInfo, which forwards them to setTrackInfo.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.content.Intent;

/** The player of album 1604721403. */
public class Audioplayer_1604721403_456cb10746 extends AudioplayerActivity {
    /** The fields of this album's track info dialog, in its order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Holds the item's description on both the listener path and the no-info path.
     */
    String infoDescription;

    public Audioplayer_1604721403_456cb10746() {
        super(Audioplayer_1604721403_456cb10746_PlaylistManager.class, Audioplayer_1604721403_456cb10746_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1604721403_456cb10746_files, R.array.audioplayer_1604721403_456cb10746_titles,
                R.array.audioplayer_1604721403_456cb10746_descriptions, R.array.audioplayer_1604721403_456cb10746_track_types);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1604721403_456cb10746_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604721403_456cb10746_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604721403_456cb10746_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1604721403_456cb10746_FetchListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604721403_456cb10746_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1604721403_456cb10746_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audioplayer_1604721403_456cb10746_TrackInfoFailedRunnable(this);
    }

    @Override
    void refreshTrackInfo() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
