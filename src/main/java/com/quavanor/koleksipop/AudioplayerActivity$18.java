package com.quavanor.koleksipop;

final class AudioplayerActivity$18 implements Runnable {

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.access$4500(outer);
        AudioplayerActivity.access$4700(outer);
        outer.itemTitle = item.title;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemUrl = item.url;
        AudioplayerActivity.access$4300(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
