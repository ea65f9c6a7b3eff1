/*
 * Fills the track fields from the lookup result and the item, and pushes them out with
 * refreshTrackInfo. It then clears the pending request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721301_269ec75857_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1604721301_269ec75857 outer;
	final AudioItem item;

	Audioplayer_1604721301_269ec75857_TrackInfoListener(Audioplayer_1604721301_269ec75857 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.stopTrackInfoProgress();

		outer.trackTitle = item.title;

		// A null result still opens the dialog; artist, album and genre are then empty, as in the
		// no-info runnable.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// Comment is empty on every path.
		outer.trackComment = "";
		outer.trackLocation = item.url;

		outer.refreshTrackInfo();
		// Set after refreshTrackInfo so nothing sees the ready flag before the fields are filled.
		outer.trackInfoShown = true;

		outer.clearTrackInfoRequest();

		outer.showDialog(2);
	}
}
