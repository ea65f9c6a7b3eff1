package com.quavanor.koleksipop;

final class Audioplayer_1604721403_456cb10746_FetchListener implements
    Fetcher.FetchListener {
  final Audioplayer_1604721403_456cb10746 this$0;

  final AudioItem val$audioItem;

  @Override
  public final void onResult(FetchResult fetchresult) {
		// Hands the result and this item back to the activity's handler.
		this$0.onTrackFetched(val$audioItem, fetchresult);
  }

  @Override
  public final void onStatus(String s, int i) {
  	// Only codes -3 and -1 keep their message; other errors are dropped.
  	if (!(i != -3 && i != -1))
  		this$0.fetchError = s;
  }

  Audioplayer_1604721403_456cb10746_FetchListener(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}
