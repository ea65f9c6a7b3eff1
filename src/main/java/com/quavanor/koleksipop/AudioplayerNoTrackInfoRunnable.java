/*
 * Shows track info for an item that has none. The activity takes the item's title and url, sets
 * the other three track fields to empty strings, pushes all six fields with refreshTrackInfo and
 * shows dialog 2.
 */
package com.quavanor.koleksipop;

final class AudioplayerNoTrackInfoRunnable implements Runnable {

    AudioplayerNoTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.clearTrackInfoRequest();
        outer.itemTitle = item.title;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemUrl = item.url;
        // Runs after all six fields are set, so setTrackInfo gets this item's values.
        outer.refreshTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
