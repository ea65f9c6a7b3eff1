/*
 * Forwards fetch results for one AudioItem to the player's onTrackFetched and keeps the status
 * message in fetchError only for ERROR_REFUSED or ERROR_IO; other codes change nothing.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720714_e7a6a15a23_FetchListener implements Fetcher.FetchListener
{
  final Audioplayer_1604720714_e7a6a15a23 outer;
  final AudioItem item;

  Audioplayer_1604720714_e7a6a15a23_FetchListener(Audioplayer_1604720714_e7a6a15a23 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result) {
    outer.onTrackFetched(item, result);
  }

  @Override
  public final void onStatus(String errorMessage, int code) {
    if ((code == Fetcher.ERROR_REFUSED) || (code == Fetcher.ERROR_IO))
      outer.fetchError = errorMessage;
  }
}
