/*
 * Passes a completed fetch for one item to onTrackFetched. From status callbacks, it copies the
 * message into fetchError for the refused and I/O codes alone, so fetchError keeps its earlier
 * value for any other status.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721551_b1fdedc8c3_FetchListener implements Fetcher.FetchListener {
  final Audioplayer_1604721551_b1fdedc8c3 outer;

  final AudioItem item;

  Audioplayer_1604721551_b1fdedc8c3_FetchListener(Audioplayer_1604721551_b1fdedc8c3 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result) {
    this.outer.onTrackFetched(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only the codes -3 and -1 keep their message
    if (code == Fetcher.ERROR_REFUSED || code == Fetcher.ERROR_IO)
      this.outer.fetchError = message; 
  }
}
