/*
 * Shows the track info dialog when no tag data exists for an item. Dialog 3 is removed, the
 * progress stopped and the request cleared first. The title and location then come from the item
 * and every other track field is emptied before dialog 2 opens.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721551_b1fdedc8c3_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1604721551_b1fdedc8c3 outer;

  final AudioItem item;

  Audioplayer_1604721551_b1fdedc8c3_NoTrackInfoRunnable(Audioplayer_1604721551_b1fdedc8c3 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoProgress();
    this.outer.clearTrackInfoRequest();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackLocation = this.item.url;
    this.outer.refreshTrackInfo();
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
