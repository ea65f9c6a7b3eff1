/*
 * Keeps the audio cache's per-URI entries in an access-ordered LinkedHashMap, so that each get or
 * put marks an entry as most recently used, and evicts past the capacity after each insertion.
 * Callers change entries through the setters, which create a missing entry on demand; status
 * changes also reach statusListener outside the lock. write and read move the whole map to and
 * from the tab-separated text form, and mergeFrom copies entries between maps. An evicted entry's
 * file is deleted on an AsyncFileDeleter, whose result reaches entryRemovedListener.
 */
package com.quavanor.koleksipop;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries keyed by URI, at most a given number, the least recently used evicted
 * first. When an evicted entry was downloaded its file is deleted. Thread-safe.
 *
 * <p>The file format, one line per entry from the least recently used:
 * {@code key TAB status TAB downloaded TAB value TAB path}.
 */
public class AudioCacheMap {

    public interface EntryRemovedListener {
        /** Told on the main thread once an evicted entry's file is deleted, or failed to be. */
        void onEntryRemoved(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, any entry added to this map is evicted by the same put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by calls on others; each use reads the
     * field once into a local.
     */
    public volatile AudioCacheCallbacks.StatusListener statusListener;
    public volatile EntryRemovedListener entryRemovedListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(int capacity, EntryRemovedListener entryRemovedListener) {
        this.capacity = capacity;
        this.entryRemovedListener = entryRemovedListener;
        // The third argument true orders entries by access, so the eldest entry is the one least
        // recently read or written.
        this.entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by the map after every put. E.g. capacity 2 holding a and b: putting c
                // makes size 3, so a, the eldest, is evicted.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only downloaded entries own a file; the deletion runs in the background, so
                // eviction does not wait for it.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // Read when the deletion finishes, so a listener set after the eviction still
                // hears of it.
                final EntryRemovedListener listener = entryRemovedListener;
                if (listener != null) {
                    listener.onEntryRemoved(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The folder that downloaded files are kept in. */
    public static String getDirectory() {
        return new File(KoleksiPopApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    private static String getPath(CacheItem item) {
        // An entry with no path gives "", the same value getEntryPath gives for a missing key.
        if (item.path == null || item.path.isEmpty()) {
            return "";
        }
        final File file = new File(item.path);
        // Relative paths, as createTempPath makes them, are resolved under the cache directory;
        // absolute ones are kept as they are.
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), item.path).getAbsolutePath();
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key adds an entry, which
     * may evict another.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * A new file name for the key in the cache directory, taken from the URI's last segment and
     * numbered when a file or another entry already has it.
     */
    public synchronized String createTempPath(String key) {
        // getLastPathSegment is null for a URI with no path segments, hence the fallback name.
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null || segment.isEmpty()) {
            segment = "audio";
        }
        final int dot = segment.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole, so ".mp3" gets no extension
        // and its number goes at the end.
        final String stem = dot > 0 ? segment.substring(0, dot) : segment;
        final String extension = dot > 0 ? segment.substring(dot) : "";
        final List<String> taken = new ArrayList<>();
        for (CacheItem item : entries.values()) {
            taken.add(item.path);
        }
        String name = segment;
        // A name is taken when another entry uses it or a finished or partial file has it. E.g.
        // for "song.mp3" with song.mp3 on disk, the loop tries song-1.mp3, then song-2.mp3, until
        // one is free.
        for (int n = 1; taken.contains(name) || new File(getDirectory(), name).exists()
                || new File(getDirectory(), name + FileDownloader.PARTIAL_SUFFIX).exists(); n++) {
            name = stem + "-" + n + extension;
        }
        return name;
    }

    public synchronized void setTempPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized String getEntryTempPath(String key) {
        final CacheItem item = entries.get(key);
        return item == null || item.path == null ? "" : item.path;
    }

    /** The absolute path of the entry's file, or "" when it has none. */
    public synchronized String getEntryPath(String key) {
        final CacheItem item = entries.get(key);
        return item == null ? "" : getPath(item);
    }

    /**
     * containsKey, unlike get, leaves the access order unchanged.
     */
    public synchronized boolean containsEntry(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean hasDownloadedEntry(String key) {
        final CacheItem item = entries.get(key);
        return item != null && item.downloaded;
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = entries.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheItemStatus getEntryStatus(String key) {
        final CacheItem item = entries.get(key);
        return item == null ? CacheItem.CacheItemStatus.NONE : item.status;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The listener is told after the lock is released, so it never runs while holding this
        // map's monitor.
        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setValueAndStatus(String key, int value, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = entry(key);
            item.value = value;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        final AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Copies the other map's entries over this one's. */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Copies are taken under the other map's lock and put under this one's, never holding
        // both, so two maps merging into each other at once cannot deadlock. Each put counts as
        // use and may evict entries of this map.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            entries.putAll(copies);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        final StringBuilder text = new StringBuilder();
        // Entries come out least recently used first, so read's puts in the same order restore the
        // use order.
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            final CacheItem item = e.getValue();
            text.append(e.getKey()).append('\t').append(item.status.name()).append('\t')
                    .append(item.downloaded).append('\t').append(item.value).append('\t')
                    .append(item.path == null ? "" : item.path).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Limit -1 keeps trailing empty fields, so a line with an empty path still splits into
            // five.
            final String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Damaged audio cache line: " + line);
            }
            final CacheItem item = new CacheItem();
            try {
                // NumberFormatException is an IllegalArgumentException, so one catch covers both a
                // bad status name and a bad number.
                item.status = CacheItem.CacheItemStatus.valueOf(fields[1]);
                item.value = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Damaged audio cache line: " + line, e);
            }
            // parseBoolean never throws; anything but "true" in any case reads as false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            item.path = fields[4];
            // The map has the default capacity, so a file with more lines than that evicts its
            // oldest entries while loading, deleting the files of downloaded ones.
            map.entries.put(fields[0], item);
        }
        return map;
    }
}
