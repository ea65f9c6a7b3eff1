/*
 * Applies the track info for one AudioItem to this album's player. It removes dialog 3, stops the
 * progress and fills the six fields. It then pushes them with refreshTrackInfo, marks the info as
 * shown, clears the request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720494_87dc17f0e5_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1604720494_87dc17f0e5 outer;
    final AudioItem audioItem;

    Audioplayer_1604720494_87dc17f0e5_TrackInfoListener(Audioplayer_1604720494_87dc17f0e5 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // com.quavanor.koleksipop.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoProgress();
        // The title is taken from the item; TrackInfo's title is not used here.
        this.outer.title = this.audioItem.title;
        // A null TrackInfo sets artist, album and trackNo to empty strings instead of keeping the
        // previous item's values.
        if (trackInfo != null) {
            this.outer.artist = trackInfo.artist;
            this.outer.album = trackInfo.album;
            this.outer.trackNo = trackInfo.trackNo;
        }
        else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.trackNo = "";
        }
        this.outer.playlistName = "";
        this.outer.coverArtUrl = this.audioItem.imageUrl;
        this.outer.refreshTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.clearTrackInfoRequest();
        this.outer.showDialog(2);
    }
}
