package com.quavanor.koleksipop;

/**
 * Listener for one fetch of a single item; the result goes back to the activity together with that
 * item.
 */
final class Audioplayer_1604721048_1554545a0c_FetchListener implements Fetcher.FetchListener {
    /**
     * Both fields are final, so one listener always reports to the same activity and item.
     */
    final Audioplayer_1604721048_1554545a0c activity;
    final AudioItem item;

    Audioplayer_1604721048_1554545a0c_FetchListener(Audioplayer_1604721048_1554545a0c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        // Whatever result the fetcher hands over goes to onTrackFetched unchecked, together with
        // the item given at construction.
        this.activity.onTrackFetched(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages of codes -3 and -1 are kept
        if(code == Fetcher.ERROR_REFUSED || code == Fetcher.ERROR_IO) {
            // Status messages with other codes are dropped, so fetchError keeps the last -3
            // or -1 message.
            this.activity.fetchError = message;
        }

    }
}
