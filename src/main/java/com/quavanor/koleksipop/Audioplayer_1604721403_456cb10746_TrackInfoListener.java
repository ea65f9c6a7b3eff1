/*
 * Turns a lookup result for one item into the activity's info fields: the item supplies the title
 * and description, and the result supplies artist, album and year. The listener then refreshes the
 * fields, raises trackInfoShown, clears the request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721403_456cb10746_TrackInfoListener implements
    TrackInfoListener {
  final Audioplayer_1604721403_456cb10746 outer;

  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {

    outer.removeDialog(3);
		outer.stopTrackInfoProgress();
    outer.infoTitle = audioItem.title;
    // With a null result, the three tag fields become empty strings.
    if (trackinfo != null) {
      outer.infoArtist = trackinfo.artist;
      outer.infoAlbum = trackinfo.album;
      outer.infoYear = trackinfo.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = audioItem.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
		outer.clearTrackInfoRequest();
    outer.showDialog(2);
  }

  Audioplayer_1604721403_456cb10746_TrackInfoListener(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    outer = activity;
    audioItem = audioitem;
  }
}
