/*
 * Shows track info for an item that has none. mediaUrl and imageUrl come from the item, while
 * artist, album, genre and comment become empty strings. The fields are then pushed with
 * refreshTrackInfo and dialog 2 is shown.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720570_44feb02cb9_NoTrackInfoRunnable implements Runnable {
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoProgress();
        this.outer.clearTrackInfoRequest();
        this.outer.mediaUrl = this.item.url;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.comment = "";
        this.outer.imageUrl = this.item.imageUrl;
        // Must follow all six assignments, so setTrackInfo gets this item's values and not a mix
        // with the previous item's.
        this.outer.refreshTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1604720570_44feb02cb9_NoTrackInfoRunnable(
            Audioplayer_1604720570_44feb02cb9 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1604720570_44feb02cb9 outer;
    final AudioItem item;

}
