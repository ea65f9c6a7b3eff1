/*
 * Handles a TrackInfo lookup for one AudioItem: title and description come from the item, artist,
 * album and genre from the result, and comment is blanked; then the player refreshes, marks the
 * info shown, clears the request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class TrackInfoResultListener implements TrackInfoListener
{
    TrackInfoResultListener(final Audioplayer_1604721799_c621a283d2 audioplayer, final AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with empty strings so an earlier track's artist,
        // album and genre are not left in place.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfo();
        outer.trackInfoShown = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }
    
    private final Audioplayer_1604721799_c621a283d2 outer;
    private final AudioItem item;
}
