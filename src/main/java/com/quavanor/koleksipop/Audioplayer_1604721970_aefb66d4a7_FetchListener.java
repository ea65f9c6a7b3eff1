package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_FetchListener implements Fetcher.FetchListener {
  final Audioplayer_1604721970_aefb66d4a7 this$0;
  final AudioItem val$item;

  Audioplayer_1604721970_aefb66d4a7_FetchListener(Audioplayer_1604721970_aefb66d4a7 paramAudioplayer_1604721970_aefb66d4a7, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1604721970_aefb66d4a7;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    // Results are handed back to the outer activity together with the item that started the fetch.
    this$0.onTrackFetched(val$item, paramFetchResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only the codes -3 and -1 record an error message; all other status values are ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this$0.fetchError = paramString;
  }
}
