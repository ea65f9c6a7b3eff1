/*
 * Opens the track info dialog with only what the item itself holds: its title and url, with
 * artist, album, genre and comment empty. This happens after dialog 3 is removed and the pending
 * request is cleared.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721301_269ec75857_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1604721301_269ec75857 outer;
	final AudioItem item;

	Audioplayer_1604721301_269ec75857_NoTrackInfoRunnable(Audioplayer_1604721301_269ec75857 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.stopTrackInfoProgress();
		outer.clearTrackInfoRequest();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackLocation = item.url;

		outer.refreshTrackInfo();
		outer.trackInfoShown = true;

		outer.showDialog(2);
	}
}
