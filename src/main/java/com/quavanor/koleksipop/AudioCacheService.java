/*
 * Keeps an in-memory map of downloaded audio files keyed by source URI, and runs downloads, saves
 * and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services and listening for their local broadcasts. Commands arrive through
 * onStartCommand or the public methods; results come back through the four inner receivers, which
 * update entry status, the downloading set and the foreground counter and then send AudioCache
 * broadcasts. The active map lives in cache under currentFile, while a static table holds maps by
 * file name for lookup with getCacheMap. Each status change or load stamps lastChangeTime, and
 * only a confirmed save moves lastSaveTime, so isChangedSinceSave decides whether teardown or the
 * end of the last download triggers another save. onCreate must run first, since it sets up the
 * broadcast manager and registers the receivers.
 */
package com.quavanor.koleksipop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the active map and all bookkeeping; the inner receivers are non-static so they read and
 * change these same fields, and LocalBroadcastManager delivers to them on the main thread, where
 * onStartCommand also runs.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Name of the cache file whose save is in flight, or empty when none; startSaver skips a file
     * equal to it, and the saver receiver accepts replies only for it.
     */
    private String pendingSaveFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Static table of maps by cache file name, shared by every instance of the service and created
     * on the first put; a ConcurrentHashMap, so it can be read and written from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose load is in flight, or empty; startLoader skips a repeat request
     * for it, and the loader receiver matches ordinary LOADED, CANCELLED and error replies against
     * it.
     */
    private String pendingLoadFile;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started here or reported as running; created on first add and set
     * back to null whenever the last entry is removed, so null means nothing is being tracked.
     */
    private Set<String> downloadingSet;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file the active map belongs to; empty means no file was chosen yet, which
     * changeCacheFile treats as a cue to keep the entries gathered so far.
     */
    private String currentFile = "";
    /**
     * Start time of the last save confirmed by a SAVED reply; pendingSaveTime holds the start time
     * of the save in flight and is copied here when that save is confirmed.
     */
    private long lastSaveTime;
    private long pendingSaveTime;
    /**
     * Stamped on each status change and each completed load, and compared with lastSaveTime by
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Optional extra listener that gets each status change after the broadcast is sent; while
     * null, only the broadcast is made.
     */
    private AudioCacheCallbacks.StatusListener cacheListener;
    /**
     * Count of started downloads holding the service in the foreground; each started download
     * raises it, each matching finish, cancel or error lowers it, clamped at zero, and reaching
     * zero removes the notification.
     */
    private int activeDownloads;
    /**
     * Cache file to load once the pending save settles; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity passed to every new AudioCacheMap made by this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Turns the map's report of a removed entry into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.EntryRemovedListener entryRemovedListener =
            new AudioCacheMap.EntryRemovedListener() {
                @Override
                public final void onEntryRemoved(String fromUri, String toPath, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                toPath));
                    }
                }
            };
    /**
     * Field initializers run in textual order, so entryRemovedListener has to stay declared above
     * this line; otherwise the map would be built with null.
     */
    private AudioCacheMap cache = new AudioCacheMap(
            getDefaultCacheSize(),
            entryRemovedListener);
    /**
     * Attached to the active map; stamps lastChangeTime first so every status change marks the
     * cache as unsaved, then broadcasts the new status by enum name with the entry key under FILE.
     */
    private AudioCacheCallbacks.StatusListener cacheStatusListener = new AudioCacheCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String key,
                                          CacheItem.CacheItemStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.quavanor.koleksipop.extra.STATUS", newStatus.name());
            intent.putExtra("com.quavanor.koleksipop.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (cacheListener != null) {
                cacheListener.onStatusChanged(key, newStatus);
            }
        }
    };
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Has to come before the receivers below are registered and before any broadcast helper
        // runs, since all of them go through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
 
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id audio_cache must match the one
        // getNotificationBuilder uses, and low importance with no lock screen display, badge,
        // lights or vibration keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a map cleared by onDestroy or the shared EMPTY placeholder, so entries are not
        // written into the placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), entryRemovedListener);
        }
        
        // Without this, status changes on the map would neither stamp lastChangeTime nor be
        // broadcast, and isChangedSinceSave would find nothing to save.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice; onDestroy unregisters it and nulls the field
        // again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavanor.koleksipop.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.quavanor.koleksipop.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quavanor.koleksipop.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quavanor.koleksipop.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavanor.koleksipop.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.quavanor.koleksipop.AudioCacheSaver.broadcast.SAVED");

            saverIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverIntentFilter);

                // No save is in flight right after registration, so the first startSaver for any
                // file goes ahead.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.quavanor.koleksipop.AudioCacheLoader.broadcast.LOADED");

            loaderIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderIntentFilter);

                // No load is in flight right after registration, so the first startLoader for any
                // file goes ahead.
                pendingLoadFile = "";
            }
        }

        // The updater replies report downloads recorded for cache files other than the active one.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.quavanor.koleksipop.AudioCacheUpdater.broadcast.SAVED");

            updaterIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.quavanor.koleksipop.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterIntentFilter);
            }
        }
    }

    /**
     * The intent and its action must be non-null here. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.quavanor.koleksipop.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.quavanor.koleksipop.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile; when both are blank,
            // startSaver receives a blank name and does nothing.
            String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");
            boolean fileBlank = filename == null || filename.isEmpty();
            boolean currentValid = ! (currentFile == null || currentFile.isEmpty());

            if (fileBlank && currentValid) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the start of the last confirmed save.
            if (intent.getBooleanExtra("com.quavanor.koleksipop.extra.ONLY_IF_CHANGED", false)) {
                if (isChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.quavanor.koleksipop.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; startLoader then ignores a blank name and a name whose
            // load is already pending.
            String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");
            boolean fileBlank = filename == null || filename.isEmpty();
            boolean currentValid = ! (currentFile == null || currentFile.isEmpty());

            if (fileBlank && currentValid) {
                filename = currentFile;
            }

            startLoader(filename);
        } else if (action.equals("com.quavanor.koleksipop.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.quavanor.koleksipop.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is passed on to the downloader when present and is sent by a
            // receiver once the download is reported as done with AUTOPLAY set.
            String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavanor.koleksipop.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.quavanor.koleksipop.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.quavanor.koleksipop.extra.AUTOPLAY_INTENT");

            enqueueDownload(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.quavanor.koleksipop.AudioCache.action.DELETE")) {
            // The result of deleteCachedFile is dropped here; callers learn the outcome only from
            // the DELETED or ERROR broadcasts.
            String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Raises activeDownloads before entering the foreground, so each call has to be matched by one
     * decrement in a receiver; the same notification id is reused later for progress updates.
     */
    private void startForegroundWithNotification(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFile only when isChangedSinceSave is true; runs from
     * onDestroy and when the last tracked download ends.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves unconditionally; a blank name or a name equal to pendingSaveFile is still dropped by
     * startSaver.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * Registers the map in the static table before the saver starts, so it can be found with
     * getCacheMap under the same name. Example of the start-time stamp: save starts at 1000, a
     * change lands at 1005, SAVED arrives at 1010; lastSaveTime becomes 1000, and 1005 > 1000
     * keeps the cache marked changed.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && !file.isEmpty() && map != null) {
            if (!file.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(file, map);

                intent.putExtra("com.quavanor.koleksipop.extra.FILENAME", file);

                pendingSaveFile = file;
                pendingSaveTime = System.currentTimeMillis();

                // ContextCompat uses startForegroundService on Android O and later and
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Allows one load per file name in flight; a repeat request for the same name is ignored until
     * a reply clears pendingLoadFile. Starting the load for queuedFile clears it, so the saver
     * receiver does not start it a second time.
     */
    final void startLoader(String file) {
        if (file != null && !file.isEmpty()) {

            if (!file.equals(pendingLoadFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.quavanor.koleksipop.extra.FILENAME", file);

                pendingLoadFile = file;

                startService(intent);

                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * A blank name is ignored; a null map removes that name's entry, and any other map replaces
     * it.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && !file.isEmpty()) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a blank name, before the table exists, or when no map is held for the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap map = null;

        if (file != null && !file.isEmpty()) {
            if (cacheMaps != null) {
                map = cacheMaps.get(file);
            }
        }

        return map;
    }

    /**
     * Starts a load of another cache file flagged MERGE_AND_DELETE; the loader receiver then
     * merges the active entries into it, makes it active under currentFile and deletes that file.
     * A file flagged not found, or the current file itself, is skipped. file must not be null,
     * since its length is read.
     */
    public final void mergeAndDeleteFile(String file) {
        if (file.length() > 0) {
            boolean notFound = false;

            // The notfound_ flag is written by markFileNotFound after a merge completes or the
            // loader reports the file missing, so such a file is not requested again.
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (sharedPreferences != null) {
                String key = "notfound_" + file;

                notFound = sharedPreferences.getBoolean(key, false);
            }

            if (!notFound) {
                if (!file.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.quavanor.koleksipop.extra.FILENAME", file);
                    intent.putExtra("com.quavanor.koleksipop.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * When no map is held for the destination a new empty one, or when merge is true the current
     * cache, is made active at once and registered, and the loader is started to fill it; an
     * existing map gets this service's listeners and, when merge is true, the entries of the
     * current cache.
     */
    private void switchCache(String destFile,
                             boolean merge) {
        AudioCacheMap map = getCacheMap(destFile);

        if (map == null) {
            // When merging, the current entries are kept as the new file's map.
            if (!merge) {
                cache = new AudioCacheMap(getDefaultCacheSize(), entryRemovedListener);
            }

            // Set in both the new-map and kept-map paths, so whichever map is active stamps and
            // broadcasts its status changes.
            cache.statusListener = cacheStatusListener;

            putCacheMap(destFile, cache);

            // startLoader does nothing when this name is already pending, which is the case when
            // the loader receiver calls here for the file it just loaded.
            startLoader(destFile);
        } else {
            // A map taken from the table may carry listeners of another service instance, or none
            // if onDestroy cleared them, so this instance's are attached before it becomes active.
            map.entryRemovedListener = entryRemovedListener;
            map.statusListener = cacheStatusListener;

            if (merge) {
                if (cache != null && map != cache) {
                    // Guarded by map != cache so a map is not merged into itself.
                    map.mergeFrom(cache);
                }
            }

            cache = map;
        }

        currentFile = destFile;
    }

    /**
     * Example: currentFile is a and newFile is b. The active map is registered under a and saved,
     * then switchCache(b, false) adopts a map already held for b or starts an empty one and loads
     * b into it. With no current file, the entries gathered so far are kept and merged instead.
     * newFile must not be null.
     */
    public final void changeCacheFile(String newFile) {
        if (newFile.length() > 0) {
            if (cache != null) {
                if (newFile.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(newFile, true);

                    return;
                }

                // Registering before saving keeps the outgoing map reachable by name after cache
                // is replaced below.
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }

            // Also reached when cache is null, as after onDestroy, in which case nothing is saved
            // first.
            switchCache(newFile, false);
        }
    }

    /**
     * True when a status change or load was stamped after the start time of the last confirmed
     * save; both fields start at zero, so a new instance reports no change until something
     * happens.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created lazily because the receivers set the set back to null when it empties.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<String>();
        }

        downloadingSet.add(key);
    }

    /**
     * A null set or null key gives false.
     */
    final boolean isDownloading(String key) {
        boolean isDownloading = false;

        if (downloadingSet != null) {
            if (key != null) {
                isDownloading = downloadingSet.contains(key);
            }
        }

        return isDownloading;
    }

    /**
     * Plain request with no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update only changes text and bar; setOnlyAlertOnce
     * keeps those updates from alerting again, and the channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already tracked as downloading, is already cached with its file
     * on disk, or a download was started; false with no cache, a blank URI or no network. Only the
     * started case raises activeDownloads and enters the foreground.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent pendingIntent) {

        // Checked before anything else, so a repeat request neither starts a second download nor
        // raises the counter twice.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        boolean alreadyInCache = false;

        // With overwrite set the cache check is skipped; an entry marked downloaded whose file is
        // gone from disk is also downloaded again.
        if (!overwrite) {
            if (cache.hasDownloadedEntry(fromUri)) {
                String toPath = cache.getEntryPath(fromUri);
                File outputFile = new File(toPath);

                if (outputFile.exists()) {
                    cache.setStatus(fromUri,
                            CacheItem.CacheItemStatus.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    alreadyInCache = true;
                }
            }
        }

        if (alreadyInCache) {
            return true;
        }

        if (NetworkChecker.isNetworkAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();

            // Foreground mode starts only for a download that is started here, whose reply lowers
            // the counter again.
            startForegroundWithNotification(notification);

            // QUEUED lets cancelDownload send a cancel before the downloader reports DOWNLOADING.
            cache.setStatus(fromUri,
                    CacheItem.CacheItemStatus.QUEUED);

            // mkdirs creates any missing parent folders and does nothing when the directory
            // exists; its result is not checked.
            new File(cache.getDirectory()).mkdirs();

            // Stored on the entry, where getEntryTempPath can return it.
            String tempPath = cache.createTempPath(fromUri);

            cache.setTempPath(fromUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
            intent.putExtra("com.quavanor.koleksipop.extra.TO_PATH",
                    cache.getEntryPath(fromUri));
            intent.putExtra("com.quavanor.koleksipop.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.quavanor.koleksipop.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver reads the same extra from each reply and compares it with
            // currentFile to tell whether the reply belongs to the map that was active when the
            // download was asked for.
            intent.putExtra("com.quavanor.koleksipop.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.quavanor.koleksipop.extra.TIMESTAMP", System.currentTimeMillis());

            if (pendingIntent != null) {
                intent.putExtra("com.quavanor.koleksipop.extra.AUTOPLAY_INTENT", pendingIntent);
            }

            intent.putExtra("com.quavanor.koleksipop.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<String>();

            unacceptableTypes.add("text/html");

            intent.putStringArrayListExtra(
                    "com.quavanor.koleksipop.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);

            startService(intent);

            // Recorded once the start is requested; with the check at the top, this keeps one
            // tracked download per URI.
            addDownloading(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Sends a cancel only while the entry is QUEUED or DOWNLOADING; the status, downloading set
     * and counter change only when a CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheItemStatus status = cache.getEntryStatus(fromUri);

        if (status == CacheItem.CacheItemStatus.QUEUED
                || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.quavanor.koleksipop.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
            intent.putExtra("com.quavanor.koleksipop.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.quavanor.koleksipop.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        }
    }

    /**
     * Returns true whenever the entry is marked downloaded, even when its path is blank or the
     * deletion is still running, with the outcome sent later as DELETED or ERROR. Returns false
     * with no cache, a blank URI, no network, or an entry not marked downloaded.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkChecker.isNetworkAvailable()) {
            return false;
        }

        if (cache.hasDownloadedEntry(fromUri)) {
            final String path = cache.getEntryPath(fromUri);

            if (path != null && path.length() > 0) {
                File outputFile = new File(path);

                if (outputFile.exists()) {
                    // Deletion runs through AsyncFileDeleter; the callback clears the downloaded
                    // flag and sets READY only on success, so a failed delete leaves the entry
                    // marked downloaded.
                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                            new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri,
                                                CacheItem.CacheItemStatus.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file,
                                                        path));
                                    }
                                }
                            });

                    deleter.execute(path);
                } else {
                    // A file already missing from disk is cleared from the entry at once, without
                    // a DELETED broadcast.
                    cache.setFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This and the accessors below return an empty string, CacheItem.empty() or false, or do
     * nothing, once onDestroy has set cache to null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean containsEntry(String key) {
        if (cache != null) {
            return cache.containsEntry(key);
        }

        return false;
    }

    public final boolean hasDownloadedEntry(String key) {
        if (cache != null) {
            return cache.hasDownloadedEntry(key);
        }

        return false;
    }

    public final void setEntryFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setEntryValue(String key, int value) {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setEntryStatus(String key,
                                     CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setEntryValueAndStatus(String key, int value,
                                             CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setValueAndStatus(key, value, status);
        }
    }

    public final String getEntryPath(String key) {
        if (cache != null) {
            return cache.getEntryPath(key);
        }

        return "";
    }

    public final String getEntryTempPath(String key) {
        if (cache != null) {
            return cache.getEntryTempPath(key);
        }

        return "";
    }

    /**
     * Receivers are removed first so no reply changes state during teardown. saveIfChanged must
     * run before cache is nulled, since startSaver reads cache and currentFile; the listeners are
     * then detached because the map may stay reachable in the static table and would otherwise
     * call into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            pendingLoadFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.entryRemovedListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Shared by FileDownloaderReceiver and AudioCacheUpdaterReceiver to announce a finished
     * download with its source URI and saved path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavanor.koleksipop.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload in place of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavanor.koleksipop.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for ordinary loads and for completed merge loads, with the loaded file's name.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so listeners get only the file name and
     * cannot tell which it was.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavanor.koleksipop.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used where no message or URI is at
     * hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the source URI here, not a cache file name.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();

        intent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavanor.koleksipop.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavanor.koleksipop.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes notfound_ plus the file name to the preferences read by mergeAndDeleteFile; apply
     * writes in the background, and this class only ever sets the flag to true.
     */
    private static void markFileNotFound(Context context, String file) {
        if (file != null && !file.isEmpty()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    String key = "notfound_" + file;

                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles all five downloader actions in one pass; the checks are separate ifs, but each
     * action string matches only one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFile =
                    intent.getStringExtra("com.quavanor.koleksipop.extra.AUDIO_CACHE_FILENAME");

            // True when the reply belongs to a download requested while the same cache file was
            // active; replies for other files are still applied when the active map holds the URI.
            boolean onActiveFile = audioCacheFile != null
                    && audioCacheFile.equals(currentFile);

            if ("com.quavanor.koleksipop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // A reply for a URI from another cache file that the active map does not hold is
                // ignored.
                if (!(onActiveFile || cache.containsEntry(fromUri))) {
                    return;
                }

                String toPath = intent.getStringExtra("com.quavanor.koleksipop.extra.TO_PATH");

                cache.setStatus(fromUri,
                        CacheItem.CacheItemStatus.DOWNLOADING);

                // Added again so a download started elsewhere is tracked too; the set ignores a
                // duplicate.
                addDownloading(fromUri);

                Intent downloadIntent = new Intent();

                downloadIntent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.DOWNLOADING");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                downloadIntent.putExtra("com.quavanor.koleksipop.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.quavanor.koleksipop.extra.TO_PATH", toPath);

                localBroadcastManager.sendBroadcast(downloadIntent);
            }

            if ("com.quavanor.koleksipop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // For a URI from another file that the active map also holds, both this block and
                // the forwarding block below run.
                if (onActiveFile || cache.containsEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.quavanor.koleksipop.extra.TO_PATH");

                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri,
                            CacheItem.CacheItemStatus.DOWNLOADED);

                    // A cancelled PendingIntent throws CanceledException, which is swallowed so
                    // the bookkeeping below still runs.
                    if (intent.getBooleanExtra("com.quavanor.koleksipop.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.quavanor.koleksipop.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Read before the URI is removed from the set below; with the order reversed,
                    // isDownloading would be false and a download for another cache file would not
                    // lower the counter.
                    boolean decrement = onActiveFile
                            || isDownloading(fromUri);

                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);

                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two started downloads raise activeDownloads to 2; the first
                    // DOWNLOADED brings it to 1 and keeps the foreground, the second brings it to
                    // 0, saves the map if changed and removes the notification through
                    // stopForeground(true).
                    if (decrement) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded by the updater service.
                if (!onActiveFile) {
                    String toPath = intent.getStringExtra("com.quavanor.koleksipop.extra.TO_PATH");

                    if (audioCacheFile == null || audioCacheFile.isEmpty()) {
                        return;
                    }

                    if (fromUri == null || fromUri.isEmpty()) {
                        return;
                    }

                    if (toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    // The whole reply is copied, then the cache file name, key and path are set
                    // under AUDIO_CACHE_FILENAME, KEY and PATH. For a URI the active map does not
                    // hold, the block above is skipped, so releasing the set entry and counter is
                    // left to AudioCacheUpdaterReceiver on SAVED.
                    Intent updaterIntent = new Intent(
                            "com.quavanor.koleksipop.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(),
                            AudioCacheUpdater.class);

                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    updaterIntent.putExtra("com.quavanor.koleksipop.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                    updaterIntent.putExtra("com.quavanor.koleksipop.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.quavanor.koleksipop.extra.PATH", toPath);

                    ContextCompat.startForegroundService(
                            AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.quavanor.koleksipop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!(onActiveFile || cache.containsEntry(fromUri))) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.quavanor.koleksipop.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.quavanor.koleksipop.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.quavanor.koleksipop.extra.TO_PATH");
                String message = "";

                if (toPath != null) {
                    // The notification text is the last path segment: /music/cache/track.mp3 gives
                    // track.mp3, and a path with neither separator is shown whole.
                    int index = toPath.lastIndexOf('/');

                    if (index < 0) {
                        index = toPath.lastIndexOf('\\');
                    }

                    if (index >= 0) {
                        message = toPath.substring(index + 1);
                    } else {
                        message = toPath;
                    }
                }

                // Reusing the foreground notification's id replaces it in place. The int casts
                // keep the low 32 bits, so byte counts up to Integer.MAX_VALUE show as given.
                Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.quavanor.koleksipop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!(onActiveFile || cache.containsEntry(fromUri))) {
                    return;
                }

                // CANCELLED is set for any URI accepted above, but the set and counter change only
                // when the reply is for the active file or the URI is still tracked.
                cache.setStatus(fromUri,
                        CacheItem.CacheItemStatus.CANCELLED);

                boolean decrement = onActiveFile
                        || isDownloading(fromUri);

                if (decrement) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);

                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.quavanor.koleksipop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.koleksipop.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!(onActiveFile || cache.containsEntry(fromUri))) {
                    return;
                }

                cache.setStatus(fromUri,
                        CacheItem.CacheItemStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.quavanor.koleksipop.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();

                    errorIntent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The error text goes under ERROR_MESSAGE and the URI under FILE, as in
                    // broadcastErrorMessage.
                    errorIntent.putExtra("com.quavanor.koleksipop.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.quavanor.koleksipop.extra.FILE", fromUri);

                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    // Without a message the generic error goes out, carrying an empty FILE instead
                    // of the URI.
                    broadcastError();
                }

                // Same release as for a cancel: drop the URI from the set, lower the counter, and
                // at zero save if changed and leave the foreground.
                boolean decrement = onActiveFile
                        || isDownloading(fromUri);

                if (decrement) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);

                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Matches saver replies against pendingSaveFile; only SAVED moves lastSaveTime, while
     * CANCELLED and ERROR just clear the pending name. In all three cases a queued load is started
     * afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.koleksipop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");

                // Only a reply for the file this service is waiting on counts, so a late SAVED
                // from an earlier save cannot move lastSaveTime forward and hide newer changes
                // from isChangedSinceSave. The save counts from when it started, so changes made
                // while it ran still count as unsaved.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    lastSaveTime = pendingSaveTime;

                    Intent saveIntent = new Intent();

                    saveIntent.setAction("com.quavanor.koleksipop.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    saveIntent.putExtra("com.quavanor.koleksipop.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(saveIntent);

                    // Cleared after the broadcast so the next startSaver for this file is
                    // accepted.
                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoader clears queuedFile itself when it starts that load; the reset
                        // here also covers a name it skipped because the same load was already
                        // pending.
                        startLoader(queuedFile);

                        queuedFile = "";
                    }
                }
            } else if ("com.quavanor.koleksipop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);

                        queuedFile = "";
                    }
                }
            } else if ("com.quavanor.koleksipop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to ordinary loads, matched against currentFile and pendingLoadFile, and to
     * merge loads flagged MERGE_AND_DELETE, which are not matched against pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.koleksipop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.quavanor.koleksipop.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // Merging the active file into itself is skipped.
                    if (filename.equals(currentFile)) {
                        return;
                    }

                    // When no map is held for the name, nothing is merged and no broadcast is
                    // sent.
                    AudioCacheMap map = getCacheMap(filename);

                    if (map != null) {
                        // Merge the current cache into the loaded map, then delete the loaded file.
                        map.entryRemovedListener = entryRemovedListener;
                        map.statusListener = cacheStatusListener;

                        if (map != cache) {
                            if (cache != null) {
                                map.mergeFrom(cache);
                            }
                        }

                        // The loaded map replaces the active one but is registered under
                        // currentFile, since the merged entries now stand for the active file.
                        cache = map;

                        putCacheMap(currentFile, cache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the file is deleted because its entries now live in the
                        // active map, and the callback result is ignored.
                        File inputFile = AudioCacheService.this.getFileStreamPath(filename);
                        final String path = inputFile.getAbsolutePath();

                        if (inputFile.exists()) {
                            AsyncFileDeleter deleter = new AsyncFileDeleter(
                                    new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {

                                        }
                                    });

                            deleter.execute(path);
                        }

                        // Flagged so a later mergeAndDeleteFile for this name does not load it
                        // again; its entry is then dropped from the table.
                        markFileNotFound(AudioCacheService.this, filename);

                        if (filename != null && filename.length() > 0) {
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }

                        // Stamped so the merged map counts as unsaved and the next saveIfChanged
                        // writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        return;
                    }
                } else if (filename.equals(currentFile)) {
                    // If a map is held for the name, the running entries are merged into it and it
                    // becomes active; otherwise the running map is kept and registered.
                    // pendingLoadFile is cleared only afterwards, so the startLoader call inside
                    // switchCache sees the same name and does not start the load again.
                    switchCache(filename, true);

                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    // Stamped so the merged result is saved by the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    pendingLoadFile = "";
                } else if (filename.equals(pendingLoadFile)) {
                    // Another file's map is left in the table, beside the current cache.
                    broadcastLoaded(filename);

                    pendingLoadFile = "";
                }
            } else if ("com.quavanor.koleksipop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);

                    pendingLoadFile = "";
                }
            } else if ("com.quavanor.koleksipop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quavanor.koleksipop.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is flagged so mergeAndDeleteFile skips it
                // from then on; no error is broadcast.
                if (merge) {
                    markFileNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();

                    pendingLoadFile = "";
                }
            } else if ("com.quavanor.koleksipop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.koleksipop.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quavanor.koleksipop.extra.MERGE_AND_DELETE", false);

                // A failed merge load is dropped without a broadcast or flag, so a later
                // mergeAndDeleteFile can try the file again.
                if (merge) {
                    return;
                }

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();

                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in other cache files. SAVED with a key always
     * announces the download; only a URI still in the downloading set lowers the counter, which
     * covers downloads FileDownloaderReceiver passed on without releasing them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.koleksipop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.koleksipop.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.quavanor.koleksipop.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.quavanor.koleksipop.extra.AUTOPLAY", false);

                // The autoplay extras arrive copied from the downloader reply; a cancelled intent
                // is ignored.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.quavanor.koleksipop.extra.AUTOPLAY_INTENT");

                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // When FileDownloaderReceiver already released this URI, only the DOWNLOADED
                // broadcast is sent, so the counter is not lowered twice.
                if (!isDownloading(key)) {
                    broadcastDownloaded(key, path);

                    return;
                }

                if (downloadingSet != null) {
                    downloadingSet.remove(key);

                    if (downloadingSet.isEmpty()) {
                        downloadingSet = null;
                    }
                }

                broadcastDownloaded(key, path);

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            } else if ("com.quavanor.koleksipop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.koleksipop.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                // A URI no longer tracked was already released, so nothing more is done.
                if (!isDownloading(key)) {
                    return;
                }

                if (downloadingSet != null) {
                    downloadingSet.remove(key);

                    if (downloadingSet.isEmpty()) {
                        downloadingSet = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            } else if ("com.quavanor.koleksipop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as for CANCELLED; no error broadcast is sent for a failed update.
                String key = intent.getStringExtra("com.quavanor.koleksipop.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!isDownloading(key)) {
                    return;
                }

                if (downloadingSet != null) {
                    downloadingSet.remove(key);

                    if (downloadingSet.isEmpty()) {
                        downloadingSet = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }
}
