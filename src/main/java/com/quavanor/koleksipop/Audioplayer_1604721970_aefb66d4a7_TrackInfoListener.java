package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1604721970_aefb66d4a7 this$0;
  final AudioItem val$item;

  Audioplayer_1604721970_aefb66d4a7_TrackInfoListener(Audioplayer_1604721970_aefb66d4a7 paramAudioplayer_1604721970_aefb66d4a7, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1604721970_aefb66d4a7;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Closes dialog 3 before the info dialog is shown.
    this$0.removeDialog(3);
    this$0.stopTrackInfoProgress();
    this$0.trackTitle = val$item.title;
    // A null TrackInfo still shows the dialog, with blank artist, album and genre and with the
    // title and description taken from the item.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    // The comment is always cleared; no source for it is read here.
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    this$0.refreshTrackInfo();
    this$0.trackInfoShown = true;
    this$0.clearTrackInfoRequest();
    this$0.showDialog(2);
  }
}
