/*
 * Checks two behaviours of AudioCacheMap: least-recently-used eviction and merging. The first test
 * fills a two-entry map with downloaded files, reads the entries to set their order, then adds a
 * third key so the oldest is dropped, and waits for the removal callback and the file deletion.
 * The second merges one map into another and checks that values and statuses are copied, not
 * shared.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void leastRecentlyUsedIsEvictedAndItsDownloadedFileDeleted() throws Exception {
        final List<String> removed = new ArrayList<>();
        // A capacity of 2 means a third key forces one entry out; the listener records each
        // removal as "uri success".
        final AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> removed.add(uri + " " + success));
        new File(AudioCacheMap.getDirectory()).mkdirs();
        for (String key : new String[] {"http://a/x.wav", "http://b/x.wav"}) {
            // Both keys end in x.wav, so the second temp path gets a suffix, x-1.wav, to keep it
            // apart from the first in the shared directory.
            map.setTempPath(key, map.createTempPath(key));
            new File(map.getEntryPath(key)).createNewFile();
            map.setFlag(key, true);
        }
        assertEquals("x-1.wav", map.getEntryTempPath("http://b/x.wav"));
        final String evictedFile = map.getEntryPath("http://b/x.wav");

        // Reading b and then a leaves b least recently used, so adding c evicts b even though a
        // was inserted first.
        map.getItem("http://b/x.wav");
        map.getItem("http://a/x.wav");
        map.setStatus("http://c/y.wav", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(map.containsEntry("http://b/x.wav"));
        assertTrue(map.containsEntry("http://a/x.wav"));
        // The removal is reported asynchronously, so the runner is driven until the listener has
        // recorded it, and only then is the deleted file checked.
        new ServiceRunner().runUntil(() -> !removed.isEmpty());
        assertEquals("[http://b/x.wav true]", removed.toString());
        assertFalse(new File(evictedFile).exists());
    }

    @Test
    public void mergeCopiesTheOtherEntriesOverThisOne() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setValueAndStatus("http://a/x.wav", 1, CacheItem.CacheItemStatus.ERROR);
        map.setValue("http://b/x.wav", 2);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setValueAndStatus("http://a/x.wav", 3, CacheItem.CacheItemStatus.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(3, map.getItem("http://a/x.wav").value);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, map.getEntryStatus("http://a/x.wav"));
        assertEquals(2, map.getItem("http://b/x.wav").value);
        // Changing the source after the merge leaves this map at 3, so merged entries are copies.
        other.setValue("http://a/x.wav", 4);
        assertEquals(3, map.getItem("http://a/x.wav").value);
    }
}
