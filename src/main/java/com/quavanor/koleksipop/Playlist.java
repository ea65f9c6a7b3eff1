/*
 * Holds a playlist's id, name, tracks and many attribute fields, plus two helpers. PlaylistLoader
 * reads and writes one playlist as a JSON file in app-private storage and tracks a load state in
 * which CANCELLED is final. PlaylistExpander is itself a Playlist: it fills its track list from
 * four parallel arrays, and build returns a new Playlist with its id, name, attributes and a copy
 * of its tracks. Only id, name, the save time and each track's title, description, url, type and
 * imageUrl go to the file; the attributes do not.
 */
package com.quavanor.koleksipop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named list of tracks. The attribute fields are carried from a playlist to its expanded copy.
 */
public class Playlist {
    public String id;
    public String name;
    /**
     * Starts as an empty list, not null, so a new playlist can take tracks at once.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    public String title;
    public String trackType;
    public String description;
    public String image;
    public String header;
    public Map<String, String> attributes;
    public Map<String, String> metadata;
    public Map<String, String> options;
    public String source;
    public String category;
    public String author;
    public String info;
    public String annotation;
    public List<String> tags;
    public boolean showTitles;
    public boolean repeat;
    public boolean shuffle;
    public boolean autoplay;
    public int currentIndex;
    public long position;
    public String copyright;
    public String type;
    public Map<String, String> flags;
    public Map<String, String> statuses;
    public Map<String, String> preferences;
    public Map<String, String> settings;
    public Map<String, String> extras;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A shallow copy: maps and the tags list are shared with the target, not duplicated. Id, name
     * and tracks are not touched, so the target keeps its own.
     */
    void copyAttributesTo(Playlist to) {
        to.title = title;
        to.trackType = trackType;
        to.description = description;
        to.image = image;
        to.header = header;
        to.attributes = attributes;
        to.metadata = metadata;
        to.options = options;
        to.source = source;
        to.category = category;
        to.author = author;
        to.info = info;
        to.annotation = annotation;
        to.tags = tags;
        to.showTitles = showTitles;
        to.repeat = repeat;
        to.shuffle = shuffle;
        to.autoplay = autoplay;
        to.currentIndex = currentIndex;
        to.position = position;
        to.copyright = copyright;
        to.type = type;
        to.flags = flags;
        to.statuses = statuses;
        to.preferences = preferences;
        to.settings = settings;
        to.extras = extras;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file. The file holds the id, the
     * name, the time of saving and the tracks as JSON.
     */
    public static class PlaylistLoader {
        /**
         * Only CANCELLED is final; the other states may follow each other any number of times,
         * since load and save both set RUNNING again.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from other threads; once CANCELLED it is never overwritten. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;
        /**
         * Null until a load succeeds or the playlist constructor gives one; a failed load leaves
         * any earlier value in place.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Synchronized so that, among setState calls, a CANCELLED state is never replaced. A
         * direct write to the public field bypasses this.
         */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** A missing file throws FileNotFoundException, a damaged one IOException. */
        public void load(Context context, String filename) throws IOException {
            // If the loader is already cancelled, this and every later setState call leave the
            // state as CANCELLED.
            setState(LoadState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Reads the whole file into memory before parsing; a read of 0 or -1 bytes ends
                // the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getString makes id required, and its absence becomes the damaged-file
                // IOException; a missing name loads as null.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                final JSONArray items = json.getJSONArray("tracks");
                // A cancel stops adding tracks. The shortened playlist is still stored below,
                // while the state stays CANCELLED because setState ignores DONE.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem track = new AudioItem();
                    track.title = item.optString("title", null);
                    track.description = item.optString("description", null);
                    track.url = item.optString("url", null);
                    track.type = item.optString("type", null);
                    track.imageUrl = item.optString("imageUrl", null);
                    loaded.tracks.add(track);
                }
                // The timestamp is required but read after the tracks, so a file without one fails
                // only after all tracks are parsed.
                timestamp = json.getLong("timestamp");
                // Set only once the whole file has parsed, so any failure keeps the previous
                // playlist.
                playlist = loaded;
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Returns the loaded or given playlist, or null when neither exists.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a non-null playlist, from the constructor or a successful load.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // org.json's put with a null value removes the key, so null fields are left
                    // out. They come back as null through optString on load.
                    items.put(new JSONObject()
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("url", track.url)
                            .put("type", track.type)
                            .put("imageUrl", track.imageUrl));
                }
                // Set before writing, so the timestamp changes even when the write below fails.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("timestamp", timestamp)
                        .put("tracks", items);
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a new playlist with a source playlist's id, name and attributes and the tracks of
     * four parallel arrays (files, titles, descriptions and track types).
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Separate from PlaylistLoader's states; cancel is kept in its own flag and never appears
         * as a state.
         */
        private enum State { PENDING, RUNNING, DONE }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Makes a fresh track list; arrays of unequal length leave none, and build gives null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Tracks are cleared first, so a length mismatch leaves null behind and build returns
            // null.
            state = State.RUNNING;
            tracks = null;
            // For example, three files with two titles returns at once with no tracks.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                return this;
            }
            final List<AudioItem> added = new ArrayList<>();
            // A cancel mid-loop keeps the tracks added so far, but build still returns null since
            // cancelled is set.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem track = new AudioItem();
                track.url = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                added.add(track);
            }
            tracks = added;
            return this;
        }

        /** The new playlist, or null when cancelled or when the arrays did not match. */
        public Playlist build() {
            state = State.DONE;
            // Before any addTracks call, tracks is still the inherited empty list, so build gives
            // a playlist with no tracks.
            if (cancelled || tracks == null) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            // The attributes come from this expander's own fields, so they must be set on the
            // expander before build.
            copyAttributesTo(playlist);
            // A new list, so later changes to the expander's tracks do not reach the built
            // playlist.
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }
    }
}
