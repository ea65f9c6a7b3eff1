package com.quavanor.koleksipop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The work of the audio cache on its files, each request on a worker thread. A subclass started
 * with startForegroundService passes its notification id and stays in the foreground while it works.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Every extra key is this prefix plus a name, such as EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.quavanor.koleksipop.extra.";
    private final String broadcastPrefix;
    private final int notificationId;

    AudioCacheFileService(String name, int notificationId) {
        super(name);
        // The service name is part of every action, so AudioCacheSaver's SAVED is
        // "com.quavanor.koleksipop.AudioCacheSaver.broadcast.SAVED".
        this.broadcastPrefix = "com.quavanor.koleksipop." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 0 means the service is not foreground, since startForeground does not take id 0.
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A null intent does no work but still ends the foreground state below.
        if (intent != null) {
            handle(intent);
        }
        if (notificationId != 0) {
            stopForeground(true);
        }
    }

    abstract void handle(Intent intent);

    /** Reads an app-private cache file; a missing one throws FileNotFoundException. */
    AudioCacheMap readMap(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /** Sends the broadcast NAME with the given extras. */
    void broadcast(String name, Intent extras) {
        // Changes the caller's intent rather than a copy.
        extras.setAction(broadcastPrefix + name);
        // A receiving filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be in the filter.
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(extras);
    }
}
