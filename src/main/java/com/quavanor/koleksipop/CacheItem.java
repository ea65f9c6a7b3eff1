package com.quavanor.koleksipop;

/** One entry of the audio cache: its status, whether its file is downloaded, a value and its file. */
public class CacheItem {
    /**
     * A new item starts at NONE; the downloaded flag is kept apart from the status.
     */
    public enum CacheItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    public int value;
    /** The file's name in the cache directory, or an absolute path. */
    public String path;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All fields are primitives, an enum or a String, so the copy shares nothing that can change.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.value = value;
        item.path = path;
        return item;
    }
}
