package com.quavanor.koleksipop;

final class Audioplayer_1604721892_b8cae16ab7$16 implements TrackFetchTask.FetchListener {

	final Audioplayer_1604721892_b8cae16ab7 outer;
	final AudioItem item;

	Audioplayer_1604721892_b8cae16ab7$16(
		Audioplayer_1604721892_b8cae16ab7 outer,
		AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onFetchComplete( final FetchResult result ) {
		// The result is passed on unchanged; all handling happens in the outer class.
		Audioplayer_1604721892_b8cae16ab7.access$2900( outer, item, result );
	}


	@Override
	public final void onFetchProgress( final String progressText, final int progress ) {
		// Only progress codes -3 and -1 set the status text; every other progress value is
		// ignored.
		if ( progress == -3 || progress == -1 )
		{
			outer.statusText = progressText;
		}
	}

}
