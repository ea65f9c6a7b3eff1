/*
 * Each album's manager service is found by reflection and created but not started. The tests call
 * its onHandleIntent directly on the test thread, then idle the main looper so that local
 * broadcasts reach a receiver that records them. The current playlist is static state on each
 * manager class, set and read through its private static methods, and AudioService's static
 * playlist field shows what was handed to playback. outcome() turns the recorded broadcasts into
 * one string and clears them, so each assertion sees only the broadcasts since the previous one.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every album's playlist manager, driven through its intents as the player drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this fixed prefix across all managers; action names instead use each
     * class's own prefix from getActionPrefix.
     */
    static final String EXTRA = "com.quavanor.koleksipop.PlaylistManager.extra.";
    /**
     * The order matters: unequalArraysAreAnExpandError uses each album's neighbour in this array.
     */
    private static final String[] ALBUMS = {
            "1604719988_4d36548d73", "1604720405_e4204e3ad6", "1604720494_87dc17f0e5",
            "1604720570_44feb02cb9", "1604720714_e7a6a15a23", "1604720864_f1bcb997da",
            "1604721048_1554545a0c", "1604721138_ee33583519", "1604721301_269ec75857",
            "1604721403_456cb10746", "1604721551_b1fdedc8c3", "1604721701_d18ff14baa",
            "1604721799_c621a283d2", "1604721892_b8cae16ab7", "1604721970_aefb66d4a7"};

    /**
     * Naming each run by its album key makes a failure show which manager failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        final List<Object[]> albums = new ArrayList<>();
        for (String album : ALBUMS) {
            albums.add(new Object[] {album});
        }
        return albums;
    }

    private final String album;
    private Class<?> type;
    private IntentService service;
    private String prefix;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String album) {
        // Resource array names and class names are both derived from this prefixed key.
        this.album = "audioplayer_" + album;
    }

    @Before
    public void setUp() throws Exception {
        // One album's manager class leaves its key out of the class name. For every other album
        // the first letter is capitalised: audioplayer_1604720494_87dc17f0e5 maps to
        // Audioplayer_1604720494_87dc17f0e5_PlaylistManager.
        type = Class.forName(album.endsWith("e7a6a15a23")
                ? "com.quavanor.koleksipop.AudioplayerPlaylistManager"
                : "com.quavanor.koleksipop.A" + album.substring(1) + "_PlaylistManager");
        // The service is only created, so no intent is queued to it; handle() feeds intents
        // directly instead.
        service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        // The method is invoked with a null receiver, so getActionPrefix must be static.
        prefix = (String) type.getMethod("getActionPrefix").invoke(null);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recorded intents accumulate until outcome() clears them.
                received.add(intent);
            }
        }, filter);
        // Every test starts with a current playlist whose id the expand test later expects the
        // expanded playlist to carry.
        setCurrent(new Playlist("id-" + album, "name"));
    }

    /**
     * Uses the exact parameter type and a null receiver, so it only reaches static methods with
     * that one-parameter signature, including private ones.
     */
    private Object callStatic(String name, Class<?> parameter, Object argument) throws Exception {
        final Method method = type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist current() throws Exception {
        final Method method = type.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    /**
     * Resolves an array named album plus suffix, for example "audioplayer_…_files". The lookup
     * yields 0 if no such array exists.
     */
    private int array(String suffix) {
        return service.getResources().getIdentifier(album + suffix, "array", service.getPackageName());
    }

    /**
     * The call runs synchronously on the test thread. The following idle is needed because local
     * broadcasts are delivered from the main looper.
     */
    private void handle(Intent intent) throws Exception {
        final Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callers pass 0 where a freshly saved file must load, and 5 after a 20 ms sleep to get STALE.
     */
    private void load(String filename, long maxAgeMillis) throws Exception {
        handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    /**
     * Only the titles array can be swapped. Because the result is saved to album plus ".playlist",
     * this is expected to yield PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private void expand(String titlesSuffix) throws Exception {
        handle(new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(titlesSuffix))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
                .putExtra(EXTRA + "FILENAME", album + ".playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** The action names of the broadcasts received, without the prefix, then the last status. */
    private String outcome() {
        // Example: a single PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND gives
        // "[PLAYLIST_NOT_LOADED] NOT_FOUND".
        final List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        // Only the last broadcast's status is reported. An empty list throws here, so each call
        // needs at least one broadcast.
        final String status = received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
        received.clear();
        return names + (status == null ? "" : " " + status);
    }

    private List<String> urls(Playlist playlist) {
        final List<String> urls = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            urls.add(track.url);
        }
        return urls;
    }

    @Test
    public void expandSavesAndTheSavedPlaylistLoadsBack() throws Exception {
        expand("_titles");
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", outcome());
        final Playlist expanded = current();
        assertEquals("id-" + album, expanded.id);
        // assertSame requires the very instance held as current to be the one AudioService plays
        // from.
        assertSame(expanded, playing());
        // The files array must become the track URLs one for one, in the same order.
        assertEquals(Arrays.asList(service.getResources().getStringArray(array("_files"))), urls(expanded));
        assertEquals(service.getResources().getStringArray(array("_titles"))[1], expanded.tracks.get(1).title);

        // Clearing the current playlist means the playlist checked next can only have come from
        // the saved file.
        setCurrent(null);
        load(album + ".playlist", 0);
        assertEquals("[PLAYLIST_LOADED]", outcome());
        assertEquals(urls(expanded), urls(current()));
        assertEquals(expanded.tracks.get(1).description, current().tracks.get(1).description);
    }

    @Test
    public void loadReportsMissingStaleAndDamagedFiles() throws Exception {
        load("missing.playlist", 0);
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", outcome());
        // The NOT_FOUND outcome is also stored, where the status reader found by signature returns
        // it.
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());

        expand("_titles");
        // Drops the expand and save broadcasts so the next outcome lists only the load's.
        received.clear();
        // After the 20 ms sleep, the file is older than the 5 ms limit passed next.
        Thread.sleep(20);
        load(album + ".playlist", 5);
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", outcome());

        // Truncated JSON written straight into the service's private files makes parsing fail,
        // which is expected to give ERROR_LOADING.
        try (OutputStream out = service.openFileOutput("damaged.playlist", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
        }
        load("damaged.playlist", 0);
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", outcome());

        // An empty filename is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, with the same status.
        load("", 0);
        assertEquals("[ERROR] ERROR_LOADING", outcome());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        setCurrent(null);
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", album + ".playlist"));
        assertEquals("[ERROR] ERROR_SAVING", outcome());
    }

    @Test
    public void unequalArraysAreAnExpandError() throws Exception {
        // Albums alternate between three and two tracks, so the neighbour's titles do not match.
        final int index = Arrays.asList(ALBUMS).indexOf(album.substring("audioplayer_".length()));
        // For index 0 the neighbour is ALBUMS[1]; for any other index it is the previous album,
        // for example ALBUMS[3] for index 4.
        final String neighbour = ALBUMS[index == 0 ? 1 : index - 1];
        final int titles = service.getResources().getIdentifier("audioplayer_" + neighbour + "_titles",
                "array", service.getPackageName());
        // No filename or save flag is sent, so only the expansion itself is attempted.
        handle(new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types")));
        assertEquals("[ERROR] ERROR_EXPANDING", outcome());
    }

    @Test
    public void cancelTurnsTheNextExpandIntoCancelled() throws Exception {
        // CANCEL goes through onStartCommand rather than handle(); the expand that follows on the
        // test thread is then expected to report CANCELLED_EXPANDING.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        expand("_titles");
        assertEquals("[ERROR] CANCELLED_EXPANDING", outcome());
    }

    /** The playlist that AudioService plays on from, as the managers hand it over. */
    private static Playlist playing() throws Exception {
        // Reads AudioService's private static playlist field through reflection.
        final Field field = AudioService.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(null);
    }

    private PlaylistStatus storedStatus() throws Exception {
        // The reader is found by signature rather than by name: the first declared method that
        // returns PlaylistStatus and takes a ContextWrapper. It is invoked statically with the
        // service as context.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, service);
            }
        }
        throw new AssertionError("no status reader");
    }
}
