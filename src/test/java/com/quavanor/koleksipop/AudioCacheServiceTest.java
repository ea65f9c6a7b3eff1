/*
 * Drives AudioCacheService through its intents the way Android would. A ServiceRunner starts and
 * destroys services and collects the short names of the broadcasts given to it, and a local
 * TestServer serves one fixed audio body. Each test sends commands built from the ACTION and EXTRA
 * prefixes, runs until a named broadcast arrives, then checks the entry status, the stored file,
 * and the cache files in the app's files directory. The tests cover download and re-download,
 * delete, refused and missing files, saving and loading cache files, a switch of cache file during
 * a download, autoplay, cancellation and merging.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Commands and replies are matched by these full strings; the tests use only the suffixes, as
     * in command("DOWNLOAD") or runUntilBroadcast("SAVED").
     */
    private static final String ACTION = "com.quavanor.koleksipop.AudioCache.action.";
    private static final String BROADCAST = "com.quavanor.koleksipop.AudioCache.broadcast.";
    private static final String EXTRA = "com.quavanor.koleksipop.extra.";
    /**
     * Every accepted path serves this body, and stored files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = "RIFF-served-audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private AudioCacheService service;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // These seven broadcasts are the ones the tests wait on and read back from
        // runner.broadcasts by their short names.
        runner = new ServiceRunner(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
                BROADCAST + "SAVED", BROADCAST + "LOADED");
        // true makes the server answer at once; the tests that need a download held open build
        // their own server with false and release it through its gate.
        server = new TestServer(AUDIO, true);
        // START brings the service up and returns the instance, whose methods the tests then call
        // directly.
        service = runner.start(command("START"));
    }

    @After
    public void tearDown() {
        runner.destroyAll();
        server.close();
    }

    private Intent command(String action) {
        // An explicit intent naming the service class, with no data URI.
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    private void download(String uri) throws Exception {
        runner.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadStoresTheFileWhichIsThenFoundAndDeleted() throws Exception {
        final String uri = server.url("/album/track1.wav");
        download(uri);
        runner.runUntilBroadcast("DOWNLOADED");
        // A fresh download sends exactly DOWNLOADING and then DOWNLOADED, with no other broadcast
        // between them.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), runner.broadcasts);
        final File file = new File(service.getEntryPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);

        // A second request for the same uri finds the stored file and answers ALREADY_IN_CACHE,
        // and the service leaves the foreground without running a download.
        download(uri);
        runner.runUntilBroadcast("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        runner.start(command("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        runner.runUntilBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(service.hasDownloadedEntry(uri));
    }

    @Test
    public void refusedTypeAndMissingFileEndInError() throws Exception {
        final String page = server.url("/album/page.html");
        // An HTML page is a refused type, so the download ends in ERROR and leaves no file at the
        // entry path.
        download(page);
        runner.runUntilBroadcast("ERROR");
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getEntryPath(page)).exists());

        // Clearing the list keeps the earlier ERROR from satisfying the next wait.
        runner.broadcasts.clear();
        final String missing = server.url("/album/missing.mp3");
        download(missing);
        runner.runUntilBroadcast("ERROR");
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(missing).status);
    }

    @Test
    public void savedCacheFileLoadsBackInANewService() throws Exception {
        final String uri = server.url("/album/track1.wav");
        // Choosing album.cache before the download puts the new entry in that file's map.
        service.changeCacheFile("album.cache");
        download(uri);
        runner.runUntilBroadcast("DOWNLOADED");
        runner.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "album.cache"));
        runner.runUntilBroadcast("SAVED");

        // Destroying the service and clearing the static map for album.cache removes every
        // in-memory copy, so LOADED in the new service can only come from reading the file back.
        runner.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap("album.cache", null);
        service = runner.start(command("START"));
        service.changeCacheFile("album.cache");
        runner.runUntilBroadcast("LOADED");
        assertTrue(service.hasDownloadedEntry(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getEntryPath(uri)).toPath()));
    }

    @Test
    public void firstCacheFileTakesOverTheEntriesMadeBeforeIt() throws Exception {
        final String uri = server.url("/album/track1.wav");
        download(uri);
        runner.runUntilBroadcast("DOWNLOADED");
        // The entry made before any cache file was chosen carries over into the first file chosen.
        service.changeCacheFile("adopting.cache");
        assertTrue(service.hasDownloadedEntry(uri));
    }

    @Test
    public void changeMadeWhileASaveIsUnderwayIsSavedNextTime() throws Exception {
        final File file = app.getFileStreamPath("busy.cache");
        service.changeCacheFile("busy.cache");
        // busy.cache does not exist yet, so the switch ends in ERROR; waiting for it here keeps
        // that broadcast out of the later waits.
        runner.runUntilBroadcast("ERROR");
        service.setEntryStatus("http://a/first.wav", CacheItem.CacheItemStatus.READY);
        runner.start(command("SAVE_CACHE"));
        // The saver writes the file; its SAVED reply waits for the main looper, which runs later.
        runner.start(shadowOf(app).getNextStartedService());
        // Polls for up to ten seconds until the written file holds first.wav, so the next change
        // comes after the save's snapshot but before its SAVED is handled.
        final long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(5);
        } while (!(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("first.wav"))
                && System.currentTimeMillis() < end);
        // second.wav is added while that save is still in flight, so it is missing from the file
        // just written.
        service.setEntryStatus("http://a/second.wav", CacheItem.CacheItemStatus.READY);
        runner.runUntilBroadcast("SAVED");
        runner.broadcasts.clear();
        // With ONLY_IF_CHANGED the save must still write, because the change made during the
        // earlier save counts as unsaved; the check for second.wav below confirms it.
        runner.start(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runner.runUntilBroadcast("SAVED");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("second.wav"));
    }

    @Test
    public void anotherCacheFileLoadsOnEveryRequestAndStaysAside() throws Exception {
        // Writes a cache file holding one downloaded entry directly through AudioCacheMap.write,
        // without the service.
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("http://other/track.wav", true);
        try (OutputStream out = app.openFileOutput("other.cache", 0)) {
            other.write(out);
        }
        service.changeCacheFile("shown.cache");
        // shown.cache does not exist, so switching to it ends in ERROR, which is awaited before
        // the loads.
        runner.runUntilBroadcast("ERROR");
        // Each request must add one LOADED, so the count reaches 1 and then 2; a second request
        // that reused the first map without loading would leave the wait at 2 unmet.
        for (int loads = 1; loads <= 2; loads++) {
            runner.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
            final int expected = loads;
            runner.runUntil(() -> Collections.frequency(runner.broadcasts, "LOADED") == expected);
        }
        // The loaded map is kept under its own file name, while the service's current file stays
        // shown.cache without the entry.
        assertTrue(AudioCacheService.getCacheMap("other.cache").hasDownloadedEntry("http://other/track.wav"));
        assertFalse(service.hasDownloadedEntry("http://other/track.wav"));
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        // false holds the response until gate.countDown, so the switch to second.cache happens
        // while the download is open.
        try (TestServer slow = new TestServer(AUDIO, false)) {
            final String uri = slow.url("/album/track2.wav");
            service.changeCacheFile("first.cache");
            download(uri);
            runner.runUntilBroadcast("DOWNLOADING");
            service.changeCacheFile("second.cache");
            slow.gate.countDown();
            runner.runUntilBroadcast("DOWNLOADED");
            // The finished download goes to first.cache, where it started, and that file is
            // written with the entry first as uri, DOWNLOADED and true separated by tabs; the file
            // text is the failure message.
            assertFalse(service.hasDownloadedEntry(uri));
            assertTrue(AudioCacheService.getCacheMap("first.cache").hasDownloadedEntry(uri));
            final String saved = new String(Files.readAllBytes(app.getFileStreamPath("first.cache").toPath()));
            assertTrue(saved, saved.startsWith(uri + "\tDOWNLOADED\ttrue"));
        }
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsStored() throws Exception {
        final Intent play = new Intent(app, android.app.Activity.class);
        runner.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("/album/track3.wav"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        runner.runUntilBroadcast("DOWNLOADED");
        // Sending the pending intent records an activity start, compared here by component only.
        assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        try (TestServer slow = new TestServer(AUDIO, false)) {
            final String uri = slow.url("/album/track1.wav");
            download(uri);
            runner.runUntilBroadcast("DOWNLOADING");
            // Cancelling while the server holds the body, then running until no service start is
            // pending, lets the cancel be handled before the gate opens and the body arrives.
            service.cancelDownload(uri);
            runner.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
            slow.gate.countDown();
            runner.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
            assertFalse(new File(service.getEntryPath(uri)).exists());
        }
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentCacheAndIsDeleted() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://old/track.wav", true);
        try (OutputStream out = app.openFileOutput("old.cache", 0)) {
            old.write(out);
        }
        service.changeCacheFile("current.cache");
        runner.runUntilBroadcast("ERROR");
        // The merge deletes old.cache when it is done, so the entry is checked only once the file
        // is gone.
        service.mergeAndDeleteFile("old.cache");
        runner.runUntil(() -> !app.getFileStreamPath("old.cache").exists());
        assertTrue(service.hasDownloadedEntry("http://old/track.wav"));
    }
}
