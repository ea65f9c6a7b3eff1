/*
 * Fills the player's track info fields from the AudioItem alone, blanking artist, album, genre and
 * comment, then removes dialog 3 and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(final Audioplayer_1604721799_c621a283d2 audioplayer, final AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }
    
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.clearTrackInfoRequest();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Every info field is assigned before refreshTrackInfo runs, so the refresh uses this
        // item's values.
        outer.refreshTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
    
    private final Audioplayer_1604721799_c621a283d2 outer;
    private final AudioItem item;
}
