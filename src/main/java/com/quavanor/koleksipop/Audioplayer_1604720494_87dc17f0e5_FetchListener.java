/*
 * Relays fetch events for one AudioItem to its album player. Every result goes to onTrackFetched
 * with the stored item, and the status message is kept in fetchError only for ERROR_REFUSED and
 * ERROR_IO.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720494_87dc17f0e5_FetchListener implements Fetcher.FetchListener {
    final Audioplayer_1604720494_87dc17f0e5 outer;
    final AudioItem audioItem;

    Audioplayer_1604720494_87dc17f0e5_FetchListener(Audioplayer_1604720494_87dc17f0e5 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // com.quavanor.koleksipop.Fetcher.FetchListener
    public final void onResult(FetchResult result) {
        this.outer.onTrackFetched(this.audioItem, result);
    }

    @Override // com.quavanor.koleksipop.Fetcher.FetchListener
    public final void onStatus(String error_message, int code) {
        // Other codes fall through the switch untouched: after ERROR_IO with "timeout", a later
        // status with another code leaves fetchError as "timeout".
        switch (code) {
            case Fetcher.ERROR_REFUSED:
            case Fetcher.ERROR_IO:
                this.outer.fetchError = error_message;
                return;
        }
    }
}
