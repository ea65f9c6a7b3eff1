package com.quavanor.koleksipop;

/**
 * Shows the details dialog from the item alone: its URL and description, with every other field
 * blank.
 */
final class Audioplayer_1604721892_b8cae16ab7_NoTrackInfoRunnable implements Runnable {

	final Audioplayer_1604721892_b8cae16ab7 outer;
	final AudioItem item;

	Audioplayer_1604721892_b8cae16ab7_NoTrackInfoRunnable(
		Audioplayer_1604721892_b8cae16ab7 outer,
		AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run() {
		// Same flow as the null-info path of the info listener, except clearTrackInfoRequest() runs before the fields are
		// filled rather than after.
		outer.removeDialog( 3 );
		outer.stopTrackInfoProgress();
		outer.clearTrackInfoRequest();
		outer.detailsLink = item.url;
		// No track info available
		outer.detailsTitle = "";
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		// Runs only after every field is set, since it reads them all at once.
		outer.refreshTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog( 2 );
	}

}
