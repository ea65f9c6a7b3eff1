/*
 * Relays one track's fetch back to the player. Every result goes to onTrackFetched together with
 * the item. Only the refused and input/output codes are kept, as the player's fetchError; progress
 * reports from 0 to 100 are dropped.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721892_b8cae16ab7_FetchListener implements Fetcher.FetchListener {

	final Audioplayer_1604721892_b8cae16ab7 outer;
	final AudioItem item;

	Audioplayer_1604721892_b8cae16ab7_FetchListener(
		Audioplayer_1604721892_b8cae16ab7 outer,
		AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onResult( final FetchResult result ) {
		outer.onTrackFetched(item, result);
	}


	@Override
	public final void onStatus( final String progressText, final int progress ) {
		if ( progress == Fetcher.ERROR_REFUSED || progress == Fetcher.ERROR_IO )
		{
			outer.fetchError = progressText;
		}
	}

}
