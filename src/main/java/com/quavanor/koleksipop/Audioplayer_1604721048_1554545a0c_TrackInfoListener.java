/*
 * Receives tag data for one item and copies it into the info fields of
 * Audioplayer_1604721048_1554545a0c. It then pushes the fields out with refreshTrackInfo, raises
 * trackInfoShown, clears the pending request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721048_1554545a0c_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1604721048_1554545a0c activity;
    final AudioItem item;

    Audioplayer_1604721048_1554545a0c_TrackInfoListener(Audioplayer_1604721048_1554545a0c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoProgress();
        this.activity.infoTitle = this.item.title;
        // A null info gives the same fields as the no-info runnable: title and url come from the
        // item, and every tag field is empty.
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // Comment is empty on every path; only artist, album and year come from the tag data.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        this.activity.refreshTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.clearTrackInfoRequest();
        this.activity.showDialog(2);
    }
}
