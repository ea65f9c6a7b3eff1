/*
 * Passes a finished fetch to the player's onTrackFetched with its item. A status is stored as the
 * player's fetchError only when its code is ERROR_REFUSED or ERROR_IO, so progress percentages
 * never reach it.
 */
package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_FetchListener implements Fetcher.FetchListener {
  final Audioplayer_1604721970_aefb66d4a7 outer;
  final AudioItem item;

  Audioplayer_1604721970_aefb66d4a7_FetchListener(Audioplayer_1604721970_aefb66d4a7 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    outer.onTrackFetched(item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code != Fetcher.ERROR_REFUSED) && (code != Fetcher.ERROR_IO))
      return;
    outer.fetchError = message;
  }
}
