/*
 * Applies the looked-up track info for one AudioItem. It removes dialog 3, stops the progress and
 * fills the six info fields from the item and TrackInfo. It then refreshes them, marks the info
 * shown, clears the request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720714_e7a6a15a23_TrackInfoListener implements TrackInfoListener
{
  final Audioplayer_1604720714_e7a6a15a23 outer;
  final AudioItem item;

  Audioplayer_1604720714_e7a6a15a23_TrackInfoListener(Audioplayer_1604720714_e7a6a15a23 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();

    outer.infoLocation = this.item.url;
    // A null TrackInfo empties infoTitle, infoArtist and infoAlbum, so an earlier item's values do
    // not remain.
    if (trackInfo != null) {
      outer.infoTitle = trackInfo.title;
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
    }
    else {
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
    }
    outer.infoComment = "";

    outer.infoDescription = this.item.description;

    outer.refreshTrackInfo();

    outer.trackInfoShown = true;

    outer.clearTrackInfoRequest();

    outer.showDialog(2);
  }
}
