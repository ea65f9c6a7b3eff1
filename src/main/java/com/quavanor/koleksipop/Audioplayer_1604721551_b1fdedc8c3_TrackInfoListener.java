/*
 * Fills the track fields for one item from the lookup result. It then refreshes them, sets
 * trackInfoShown, clears the pending request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721551_b1fdedc8c3_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1604721551_b1fdedc8c3 outer;

  final AudioItem item;

  Audioplayer_1604721551_b1fdedc8c3_TrackInfoListener(Audioplayer_1604721551_b1fdedc8c3 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoProgress();
    this.outer.trackTitle = this.item.title;
    // With a null result, the three tag fields are empty strings. Title and location always come
    // from the item, and comment is always empty.
    if (trackInfo != null) {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
    } else {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    } 
    this.outer.trackComment = "";
    this.outer.trackLocation = this.item.url;
    this.outer.refreshTrackInfo();
    this.outer.trackInfoShown = true;
    this.outer.clearTrackInfoRequest();
    this.outer.showDialog(2);
  }
}
