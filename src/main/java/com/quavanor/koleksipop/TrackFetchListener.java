/*
 * Passes each fetch result for one AudioItem to the player's onTrackFetched, and stores status
 * messages as the player's fetchError only for refused or I/O errors.
 */
package com.quavanor.koleksipop;

final class TrackFetchListener implements Fetcher.FetchListener
{
    TrackFetchListener(final Audioplayer_1604721799_c621a283d2 audioplayer, final AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final FetchResult fetchresult)
    {
        // The item held since construction is passed along, so the result stays paired with the
        // track it was fetched for.
        outer.onTrackFetched(item, fetchresult);
    }
    
    @Override
    public final void onStatus(final String message, int errCode)
    {
        // Other error codes are dropped and leave fetchError unchanged.
        if(errCode == Fetcher.ERROR_REFUSED || errCode == Fetcher.ERROR_IO)
            outer.fetchError = message;
    }
    
    private final Audioplayer_1604721799_c621a283d2 outer;
    private final AudioItem item;
}
