/*
 * Opens the album player activities under Robolectric and checks their playlists, track menu,
 * track info, playback and downloads end to end. One real AudioCacheService is started per test
 * and registered as the bound service for its component, so every activity that binds to it
 * reaches the same instance the tests inspect. A local TestServer supplies the audio, and
 * savePlaylist writes a playlist file in advance so an album loads that file instead of expanding
 * its own. open waits until the list shows the expected row count; the tests then drive the list,
 * its long-press menu and the dialogs by id, and tearDown destroys every opened activity before
 * the services.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The album players, opened as the launcher opens them, with the services run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private AudioCacheService cache;
    private TestServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        server = new TestServer("RIFF-audio".getBytes(), true);
        cache = runner.start(new Intent("com.quavanor.koleksipop.AudioCache.action.START", null, app, AudioCacheService.class));
        // bindService for the cache component now returns this service's binder, so the players
        // and the tests share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Destroyed, the players leave no receiver behind in the shared LocalBroadcastManager.
        for (ActivityController<?> activity : opened) {
            activity.destroy();
        }
        runner.destroyAll();
        server.close();
    }

    /** Saves the album's playlist with the given test server paths, as an earlier visit would have. */
    private Playlist savePlaylist(Class<?> album, String... paths) throws Exception {
        // The playlist takes the album class's simple name, which is also the base of the file
        // name it is saved under below.
        final Playlist playlist = new Playlist(album.getSimpleName(), "Album");
        for (String path : paths) {
            final AudioItem track = new AudioItem();
            track.title = "Title of " + path;
            track.description = "About " + path;
            track.url = server.url(path);
            track.type = "audio/x-wav";
            playlist.tracks.add(track);
        }
        // Saved as <simple name>.playlist among the app files, the same name the first-open test
        // waits for an album to write itself.
        new Playlist.PlaylistLoader(playlist).save(app, album.getSimpleName() + ".playlist");
        return playlist;
    }

    private <T extends Activity> T open(Class<T> album, int tracks) throws Exception {
        // setup runs create, start and resume; the controller is kept so tearDown can destroy the
        // activity.
        final ActivityController<T> controller = Robolectric.buildActivity(album).setup();
        opened.add(controller);
        final T activity = controller.get();
        final ListView list = activity.findViewById(R.id.tracks);
        // The tracks arrive asynchronously, so the wait needs both an adapter and the expected
        // count.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == tracks);
        return activity;
    }

    private static String row(Activity activity, int position) {
        final ListView list = activity.findViewById(R.id.tracks);
        // Each row is a map whose "title" entry is the text the list shows.
        return ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("title").toString();
    }

    private static void chooseFromTrackMenu(Activity activity, int track, int choice) {
        final ListView list = activity.findViewById(R.id.tracks);
        // Calling the long-click listener directly with a null view opens the track menu;
        // clickOnItem then picks an entry. The tests use 0 for info, 1 for download and 2 for
        // delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, track, track);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    private static Dialog dialog(Activity activity, int id) {
        // The activity's managed dialogs: id 3 shows while the info is fetched, and id 2 holds the
        // info itself.
        return shadowOf(activity).getDialogById(id);
    }

    private static String infoText(Activity activity) {
        return shadowOf((AlertDialog) dialog(activity, 2)).getMessage().toString();
    }

    @Test
    public void firstOpenExpandsTheAlbumAndTheSecondLoadsTheSavedPlaylist() throws Exception {
        final ActivityController<Audioplayer_1604721048_1554545a0c> first =
                Robolectric.buildActivity(Audioplayer_1604721048_1554545a0c.class).setup();
        final ListView list = first.get().findViewById(R.id.tracks);
        runner.runUntil(() -> list.getAdapter() != null && app.getFileStreamPath("Audioplayer_1604721048_1554545a0c.playlist").exists());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Vol. 7 Track 2", row(first.get(), 1));
        first.destroy();
        // Destroying the player leaves no service start pending.
        assertNull(shadowOf(app).peekNextStartedService());

        // Clearing the manager's in-memory playlist makes the second open read the saved file
        // instead of reusing the first one.
        Audioplayer_1604721048_1554545a0c_PlaylistManager.setCurrentPlaylist(null);
        final Activity second = open(Audioplayer_1604721048_1554545a0c.class, 3);
        assertEquals("Vol. 7 Track 1", row(second, 0));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1604721048_1554545a0c_PlaylistManager.readStatus(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyAlbumOpensAndListsItsTracks() throws Exception {
        for (int n = 1; n <= MainActivity.ALBUMS.length; n++) {
            // The albums alternate between three tracks and two.
            final Activity album = open((Class<Activity>) MainActivity.ALBUMS[n - 1], n % 2 == 0 ? 2 : 3);
            assertEquals("Vol. " + n + " Track 1", row(album, 0));
            assertEquals(app.getString(MainActivity.TITLES[n - 1]), album.getTitle().toString());
        }
    }

    @Test
    public void trackInfoShowsTheTagsInTheAlbumsOrder() throws Exception {
        savePlaylist(Audioplayer_1604719988_4d36548d73.class, "/album/a.wav");
        // The shadow retriever returns tags only for this exact path, the copy of a.wav fetched
        // under the cache directory.
        final String fetched = new File(app.getCacheDir(), "fetched/a.wav").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        final Activity activity = open(Audioplayer_1604719988_4d36548d73.class, 1);
        chooseFromTrackMenu(activity, 0, 0);
        // The fetch dialog shows at once; once the tags arrive it is dismissed, and the info
        // dialog lists the playlist title, the three tags and the URL, one per line.
        assertTrue(dialog(activity, 3).isShowing());
        runner.runUntil(() -> dialog(activity, 2) != null && dialog(activity, 2).isShowing());
        assertEquals("Title of /album/a.wav\nTag title\nTag artist\nTag album\n" + server.url("/album/a.wav"),
                infoText(activity));
        assertFalse(dialog(activity, 3) != null && dialog(activity, 3).isShowing());
    }

    @Test
    public void failedFetchShowsTheToastAndNoInfo() throws Exception {
        // The server does not serve missing.mp3, so the fetch fails.
        savePlaylist(Audioplayer_1604721799_c621a283d2.class, "/album/missing.mp3");
        final Activity activity = open(Audioplayer_1604721799_c621a283d2.class, 1);
        chooseFromTrackMenu(activity, 0, 0);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure shows only the toast and never creates the info dialog.
        assertNull(dialog(activity, 2));
    }

    @Test
    public void timeoutShowsTheItemsOwnFields() throws Exception {
        try (TestServer slow = new TestServer(new byte[0], false)) {
            // The slow server, with an empty body held back, replaces the shared one, so
            // savePlaylist builds its URLs from it.
            server.close();
            server = slow;
            savePlaylist(Audioplayer_1604721301_269ec75857.class, "/album/slow.wav");
            final Activity activity = open(Audioplayer_1604721301_269ec75857.class, 1);
            chooseFromTrackMenu(activity, 0, 0);
            // Advancing the main looper by exactly the timeout triggers the fallback, which shows
            // only the item's own title and URL.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
            assertEquals("Title of /album/slow.wav\n" + slow.url("/album/slow.wav"), infoText(activity));
        }
    }

    @Test
    public void tapPlaysTheTrackThenTheNextOfTheLoadedPlaylistAndStopStops() throws Exception {
        final Playlist playlist = savePlaylist(Audioplayer_1604720405_e4204e3ad6.class, "/album/a.wav", "/album/b.wav");
        for (AudioItem track : playlist.tracks) {
            // Each URL gets 1000 ms of playback and no preparation delay, so a track starts at
            // once and completes after one simulated second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        final Activity activity = open(Audioplayer_1604720405_e4204e3ad6.class, 2);
        final ListView list = activity.findViewById(R.id.tracks);
        list.performItemClick(null, 0, 0);
        // A one-element array lets the lambda keep the service it finds.
        final AudioService[] service = new AudioService[1];
        runner.runUntil(() -> (service[0] = runner.running(AudioService.class)) != null && service[0].player != null
                && shadowOf(service[0].player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(playlist.tracks.get(0).url), shadowOf(service[0].player).getDataSource());

        // Idling 1000 ms plays the first track to its end, after which the service starts the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        runner.runUntil(() -> shadowOf(service[0].player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(playlist.tracks.get(1).url), shadowOf(service[0].player).getDataSource());

        activity.findViewById(R.id.stop).performClick();
        runner.runUntil(() -> service[0].player == null);
    }

    @Test
    public void downloadedTrackPlaysFromItsFileUntilTheDownloadIsDeleted() throws Exception {
        final String url = savePlaylist(Audioplayer_1604721970_aefb66d4a7.class, "/album/a.wav").tracks.get(0).url;
        final Activity activity = open(Audioplayer_1604721970_aefb66d4a7.class, 1);
        // Waits until the album's cache file has a map, so the download below is recorded in it.
        runner.runUntil(() -> AudioCacheService.getCacheMap("Audioplayer_1604721970_aefb66d4a7.cache") != null);
        chooseFromTrackMenu(activity, 0, 1);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.downloaded, url), ShadowToast.getTextOfLatestToast());
        final String path = cache.getEntryPath(url);
        // Media info is registered for the stored file path and not for the URL, so playback can
        // only start from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ((ListView) activity.findViewById(R.id.tracks)).performItemClick(null, 0, 0);
        runner.runUntil(() -> runner.running(AudioService.class) != null && runner.running(AudioService.class).player != null);
        assertEquals(DataSource.toDataSource(path), shadowOf(runner.running(AudioService.class).player).getDataSource());

        // Deleting through the menu removes the stored file, which is checked once the deleted
        // toast appears.
        chooseFromTrackMenu(activity, 0, 2);
        runner.runUntil(() -> app.getString(R.string.deleted, url).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(path).exists());
    }
}
