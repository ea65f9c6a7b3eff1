/*
 * Forwards fetch events for one AudioItem to the AudioplayerActivity it was built with: each
 * result goes to onTrackFetched together with that item, and some status messages are stored in
 * the activity's fetchError.
 */
package com.quavanor.koleksipop;

final class AudioplayerFetchListener implements Fetcher.FetchListener {

    AudioplayerFetchListener(AudioplayerActivity activity, AudioItem audioitem) {
        this.outer = activity;
        this.item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result) {
        this.outer.onTrackFetched(this.item, result);
    }

    @Override
    public final void onStatus(String error, int responseCode) {
        if (responseCode == Fetcher.ERROR_REFUSED || responseCode == Fetcher.ERROR_IO) {
            // The message is only kept for these two response codes
            outer.fetchError = error;
        }
    }

    final AudioplayerActivity outer;
    final AudioItem item;

}
