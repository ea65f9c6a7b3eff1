/*
 * Fills this album's dialog fields for an item with no track info and shows dialog 2. Only title
 * and coverArtUrl come from the item; artist, album, trackNo and playlistName become empty
 * strings, so nothing from a previous item remains.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720494_87dc17f0e5_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1604720494_87dc17f0e5 outer;
    final AudioItem audioItem;

    Audioplayer_1604720494_87dc17f0e5_NoTrackInfoRunnable(Audioplayer_1604720494_87dc17f0e5 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoProgress();
        // The request is cleared here before the fields are filled, whereas the track-info
        // listener clears it after refreshTrackInfo.
        this.outer.clearTrackInfoRequest();
        this.outer.title = this.audioItem.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.trackNo = "";
        this.outer.playlistName = "";
        this.outer.coverArtUrl = this.audioItem.imageUrl;
        this.outer.refreshTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
