package com.quavanor.koleksipop;

/**
 * Forwards the fetch result for the captured item to the activity and keeps only some status
 * messages.
 */
final class Audioplayer_1604721138_ee33583519_FetchListener implements Fetcher.FetchListener {
  final AudioItem val$item;
  final Audioplayer_1604721138_ee33583519 this$0;
  
  Audioplayer_1604721138_ee33583519_FetchListener(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResult(FetchResult result) {
    this$0.onTrackFetched(val$item, result);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 update the message; any other code is ignored.
    if (code == -3 || code == -1) {
      this$0.fetchError = message;
    }
  }
}
