package com.quavanor.koleksipop;

/** Told on the main thread with a track's info, or null when its tags could not be read. */
public interface TrackInfoListener {
    /**
     * trackInfo may be null, so check it before reading fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
