/*
 * Forwards a fetch result for one item to onTrackFetched. For the refused and I/O error codes
 * only, it stores the status message in fetchError; any other status leaves fetchError as it was.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519_FetchListener implements Fetcher.FetchListener {
  final AudioItem item;
  final Audioplayer_1604721138_ee33583519 outer;
  
  Audioplayer_1604721138_ee33583519_FetchListener(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(FetchResult result) {
    outer.onTrackFetched(item, result);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    if (code == Fetcher.ERROR_REFUSED || code == Fetcher.ERROR_IO) {
      outer.fetchError = message;
    }
  }
}
