/*
 * Puts the looked-up track info for one AudioItem into this album's player. After removing dialog
 * 3 and stopping the progress, it sets the six fields and refreshes them. It then marks the info
 * shown, clears the request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720570_44feb02cb9_TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoProgress();
        this.outer.mediaUrl = this.item.url;
        // A null TrackInfo sets artist, album and genre to empty strings instead of leaving the
        // previous item's values.
        if (trackInfo != null)
        {
            this.outer.artist = trackInfo.artist;
            this.outer.album = trackInfo.album;
            this.outer.genre = trackInfo.genre;
        }
        else
        {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.comment = "";
        this.outer.imageUrl = this.item.imageUrl;
        this.outer.refreshTrackInfo();
        this.outer.trackInfoShown = true;
        // Runs only after refreshTrackInfo, unlike the no-info runnable, which clears the request
        // first.
        this.outer.clearTrackInfoRequest();
        this.outer.showDialog(2);
    }

    Audioplayer_1604720570_44feb02cb9_TrackInfoListener(
            Audioplayer_1604720570_44feb02cb9 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1604720570_44feb02cb9 outer;
    final AudioItem item;

}
