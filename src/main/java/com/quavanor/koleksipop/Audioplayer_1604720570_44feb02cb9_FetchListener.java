/*
 * Passes fetch results for one AudioItem to the album player's onTrackFetched and records the
 * status message in fetchError for ERROR_REFUSED and ERROR_IO only.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604720570_44feb02cb9_FetchListener implements Fetcher.FetchListener {
    @Override
    public final void onResult(FetchResult result)
    {
        this.outer.onTrackFetched(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        switch (code)
        {
            case Fetcher.ERROR_REFUSED:
            case Fetcher.ERROR_IO:
                this.outer.fetchError = message;
                break;
            // Any other code leaves fetchError holding the last refused or IO message, or whatever
            // value it had before.
            default:
                break;
        }
    }

    Audioplayer_1604720570_44feb02cb9_FetchListener(
            Audioplayer_1604720570_44feb02cb9 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1604720570_44feb02cb9 outer;
    final AudioItem item;

}
