/*
 * Relays a fetch result for its item to the activity. On a status, it keeps the message in
 * fetchError when the code is the refused or I/O error and ignores every other code.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721403_456cb10746_FetchListener implements
    Fetcher.FetchListener {
  final Audioplayer_1604721403_456cb10746 outer;

  final AudioItem audioItem;

  @Override
  public final void onResult(FetchResult fetchresult) {
		// Hands the result and this item back to the activity'message handler.
		outer.onTrackFetched(audioItem, fetchresult);
  }

  @Override
  public final void onStatus(String message, int code) {
  	if (code == Fetcher.ERROR_REFUSED || code == Fetcher.ERROR_IO)
  		outer.fetchError = message;
  }

  Audioplayer_1604721403_456cb10746_FetchListener(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    outer = activity;
    audioItem = audioitem;
  }
}
