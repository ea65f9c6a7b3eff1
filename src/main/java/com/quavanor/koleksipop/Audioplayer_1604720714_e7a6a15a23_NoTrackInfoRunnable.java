/*
 * Fills this album's info fields for an item without track info and shows dialog 2. The item gives
 * infoLocation and infoDescription, and the other four fields become empty strings.
 * refreshTrackInfo pushes them before the dialog is requested.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720714_e7a6a15a23_NoTrackInfoRunnable implements Runnable
{
  final Audioplayer_1604720714_e7a6a15a23 outer;
  final AudioItem item;

  Audioplayer_1604720714_e7a6a15a23_NoTrackInfoRunnable(Audioplayer_1604720714_e7a6a15a23 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
    // Here clearTrackInfoRequest() is called before the info fields are filled, unlike the TrackInfoListener
    // path.
    outer.clearTrackInfoRequest();
    outer.infoLocation = this.item.url;
    outer.infoTitle = "";
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoComment = "";

    outer.infoDescription = this.item.description;

    // Comes after every field assignment, so setTrackInfo sees only this item's values.
    outer.refreshTrackInfo();

    outer.trackInfoShown = true;

    outer.showDialog(2);
  }
}
