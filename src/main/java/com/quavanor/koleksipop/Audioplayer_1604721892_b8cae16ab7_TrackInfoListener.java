/*
 * Fills the player's details fields when a lookup answers: it dismisses dialog 3 and stops the
 * progress. Title, artist and album come from the TrackInfo, or are set empty when it is null. The
 * link and description always come from the item. After a refresh, the request is cleared and
 * dialog 2 is shown.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721892_b8cae16ab7_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1604721892_b8cae16ab7 outer;
	final AudioItem item;

	Audioplayer_1604721892_b8cae16ab7_TrackInfoListener(
		Audioplayer_1604721892_b8cae16ab7 outer,
		AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		outer.removeDialog( 3 );
		outer.stopTrackInfoProgress();
		outer.detailsLink = item.url;
		// Track info
		if ( info != null ) {
			outer.detailsTitle = info.title;
			outer.detailsArtist = info.artist;
			outer.detailsAlbum = info.album;
		} else {
			outer.detailsTitle = "";
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
		}
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.refreshTrackInfo();
		outer.trackInfoShown = true;
		outer.clearTrackInfoRequest();
		outer.showDialog( 2 );
	}

}
