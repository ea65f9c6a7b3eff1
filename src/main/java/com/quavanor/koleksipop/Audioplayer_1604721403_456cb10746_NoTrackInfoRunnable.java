package com.quavanor.koleksipop;

/**
 * Fallback with no track info: dialog 2 gets the item's title and description, with blanks
 * elsewhere.
 */
final class Audioplayer_1604721403_456cb10746_NoTrackInfoRunnable
    implements Runnable {
  final Audioplayer_1604721403_456cb10746 outer;

  final AudioItem audioItem;

  @Override
  public final void run() {

    // Same result as a null track info in the listener, except that clearTrackInfoRequest() runs before the
    // fields are filled.
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
		outer.clearTrackInfoRequest();
    outer.infoTitle = audioItem.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = audioItem.description;
    // Runs after every field is set, so no value from an earlier track is passed on.
    outer.refreshTrackInfo();
    // Flag set before showing dialog 2, as in the listener path.
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }

  Audioplayer_1604721403_456cb10746_NoTrackInfoRunnable(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    outer = activity;
    audioItem = audioitem;
  }
}
