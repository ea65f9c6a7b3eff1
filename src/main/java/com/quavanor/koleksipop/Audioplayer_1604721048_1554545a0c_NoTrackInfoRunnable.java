/*
 * Shows track info on Audioplayer_1604721048_1554545a0c for an item that has no tag data. Dialog 3
 * is removed and the info progress is stopped. The title and path are then taken from the item,
 * while artist, album, year and comment are set to empty strings. Dialog 2 is shown last.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721048_1554545a0c_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1604721048_1554545a0c activity;
    final AudioItem item;

    Audioplayer_1604721048_1554545a0c_NoTrackInfoRunnable(Audioplayer_1604721048_1554545a0c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoProgress();
        // Here clearTrackInfoRequest() runs before the fields are filled, unlike the info callback, which
        // calls it after trackInfoShown is set.
        this.activity.clearTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        // Pushes the fields just set out through the activity before the shown flag is raised.
        this.activity.refreshTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
