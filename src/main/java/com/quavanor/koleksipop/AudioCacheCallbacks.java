package com.quavanor.koleksipop;

/** The callbacks of the audio cache. */
public interface AudioCacheCallbacks {

    /** Told each time an entry's status is set. */
    interface StatusListener {
        /**
         * Called on whichever thread set the status, after the map's lock has been released.
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus);
    }
}
