/*
 * Loads one cache file on a worker thread and registers the result with AudioCacheService. The map
 * is registered and LOADED broadcast together on the main thread, while FILE_NOT_FOUND and ERROR
 * go out straight from the worker. Every reply echoes FILENAME and the request's MERGE_AND_DELETE
 * flag.
 */
package com.quavanor.koleksipop;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and hands it to AudioCacheService, on
 * the main thread, before it broadcasts LOADED.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        // Id 0 keeps this service out of the foreground.
        super("AudioCacheLoader", 0);
    }

    @Override
    void handle(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent reply = new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        try {
            final AudioCacheMap map = readMap(filename);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The map is registered before the broadcast, so a receiver of LOADED can
                    // already fetch it by file name.
                    AudioCacheService.putCacheMap(filename, map);
                    broadcast("LOADED", reply);
                }
            });
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", reply);
        } catch (IOException e) {
            broadcast("ERROR", reply);
        }
    }
}
