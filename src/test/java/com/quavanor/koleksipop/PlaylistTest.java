/*
 * Checks cancellation on a Playlist.PlaylistExpander and a Playlist.PlaylistLoader. Cancelling
 * before build makes build return null. Cancelling after build leaves the expander both done and
 * cancelled, without losing the author. A loader set to CANCELLED before load still reports
 * cancelled after loading a saved file.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same one-element array fills all four parallel arguments, giving a single track.
     */
    private static final String[] ONE = {"a"};

    @Test
    public void cancelStaysInForceOnTheExpanderAndTheLoader() throws Exception {
        final Playlist.PlaylistExpander running = new Playlist.PlaylistExpander("id", "name");
        // Cancel comes after the tracks are added but before build.
        running.addTracks(ONE, ONE, ONE, ONE).cancel();
        assertNull(running.build());

        final Playlist.PlaylistExpander done = new Playlist.PlaylistExpander("id", "name");
        done.author = "author";
        final Playlist built = done.addTracks(ONE, ONE, ONE, ONE).build();
        assertEquals("author", built.author);
        done.cancel();
        assertTrue(done.isDone() && done.isCancelled());

        final Context context = RuntimeEnvironment.getApplication();
        // The playlist is saved to a real file so that the load below has something to read.
        new Playlist.PlaylistLoader(built).save(context, "saved.playlist");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before load, and the assertion below requires load to leave it
        // cancelled.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, "saved.playlist");
        assertTrue(loader.isCancelled());
    }
}
