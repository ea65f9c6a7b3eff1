/*
 * Receives the track info looked up for one AudioItem and shows it. Dialog 3 is removed and the
 * progress is stopped. The activity's fields are then filled from the TrackInfo and the item and
 * pushed out through refreshTrackInfo. Finally dialog 2 is shown.
 */
package com.quavanor.koleksipop;

final class AudioplayerTrackInfoListener implements TrackInfoListener {

    AudioplayerTrackInfoListener(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.itemTitle = item.title;
        // A null TrackInfo sets title, artist and album to empty strings, so an earlier item's
        // values do not carry over.
        if (trackinfo != null) {
            outer.trackTitle = trackinfo.title;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.itemUrl = item.url;
        outer.refreshTrackInfo();
        outer.trackInfoShown = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
