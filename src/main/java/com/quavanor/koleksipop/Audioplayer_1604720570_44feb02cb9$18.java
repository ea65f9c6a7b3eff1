package com.quavanor.koleksipop;

/**
 * Fallback when no track info is available: same steps as the info callback, with all details left
 * empty.
 */
final class Audioplayer_1604720570_44feb02cb9$18 implements Runnable {
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1604720570_44feb02cb9.access$4500(this.outer);
        Audioplayer_1604720570_44feb02cb9.access$4700(this.outer);
        this.outer.mediaUrl = this.item.mediaUrl;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.comment = "";
        this.outer.imageUrl = this.item.imageUrl;
        Audioplayer_1604720570_44feb02cb9.access$4300(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1604720570_44feb02cb9$18(
            Audioplayer_1604720570_44feb02cb9 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1604720570_44feb02cb9 outer;
    final AudioItem item;

}
