/*
 * Forwards the results of a track fetch to the activity for one AudioItem. Each final result goes
 * to onTrackFetched together with the item. Status strings for refused or I/O failures are stored
 * in the activity's fetchError field.
 */
package com.quavanor.koleksipop;

final class FetchResultListener implements Fetcher.FetchListener {
  final Audioplayer_1604720405_e4204e3ad6 activity;
  final AudioItem item;
  
  FetchResultListener(Audioplayer_1604720405_e4204e3ad6 activity,
    AudioItem item) {
    
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(FetchResult result) {
    // The item captured at construction tells the activity which track this result is for.
    activity.onTrackFetched(item, result);
  }

  @Override
  public final void onStatus(String status, int progress) {
    // Only progress values -3 and -1 update fetchError; every other progress report is ignored.
    if (progress == Fetcher.ERROR_REFUSED ||
        progress == Fetcher.ERROR_IO) {
         
      this.activity.fetchError = status;
    }
  }
}
