/*
 * Saves one cache map in the foreground: it takes the map AudioCacheService holds for FILENAME,
 * writes it to the app-private file of that name, and answers SAVED, or ERROR when no map is held
 * or writing fails; both replies carry FILENAME.
 */
package com.quavanor.koleksipop;

import android.content.Intent;

import java.io.IOException;

/** Writes the map that AudioCacheService holds for FILENAME to that app-private file. */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    void handle(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent reply = new Intent().putExtra(EXTRA + "FILENAME", filename);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("ERROR", reply);
            return;
        }
        try {
            writeMap(filename, map);
            broadcast("SAVED", reply);
        } catch (IOException e) {
            broadcast("ERROR", reply);
        }
    }
}
