/*
 * Records a finished download durably: it finds a map for the cache file, sets the key's path,
 * downloaded flag and DOWNLOADED status, then rewrites the whole file. The map held by
 * AudioCacheService comes first, so its live entries change too; otherwise the file is read, or a
 * fresh map started when no file exists.
 */
package com.quavanor.koleksipop;

import android.content.Intent;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * through the map AudioCacheService still holds for that file or else the file itself.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    void handle(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    // A new map has the default size, as one from read does, and no listeners.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setTempPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            writeMap(filename, map);
            // SAVED echoes the request's key, path and autoplay extras; ERROR, on any read or
            // write failure, carries only the key.
            broadcast("SAVED", new Intent().putExtra(EXTRA + "KEY", key).putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            broadcast("ERROR", new Intent().putExtra(EXTRA + "KEY", key));
        }
    }
}
