package com.quavanor.koleksipop;

final class Audioplayer_1604721892_b8cae16ab7$18 implements Runnable {

	final Audioplayer_1604721892_b8cae16ab7 outer;
	final AudioItem item;

	Audioplayer_1604721892_b8cae16ab7$18(
		Audioplayer_1604721892_b8cae16ab7 outer,
		AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run() {
		// Same flow as the null-info path in $17, except access$4700 runs before the fields are
		// filled rather than after.
		outer.removeDialog( 3 );
		Audioplayer_1604721892_b8cae16ab7.access$4500( outer );
		Audioplayer_1604721892_b8cae16ab7.access$4700( outer );
		outer.detailsLink = item.link;
		// No track info available
		outer.detailsTitle = "";
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		Audioplayer_1604721892_b8cae16ab7.access$4300( outer );
		outer.detailsReady = true;
		outer.showDialog( 2 );
	}

}
