/*
 * Reads a track file's title, artist, album, genre, year and track-number tags into one holder
 * whose public fields callers read directly. read opens the file with MediaMetadataRetriever,
 * copies each tag, and returns null instead when the file cannot be opened; the retriever is
 * released on every path.
 */
package com.quavanor.koleksipop;

import android.media.MediaMetadataRetriever;

import java.io.File;

/** A track's tags, as read from its file. */
public class TrackInfo {
    /**
     * Each field holds the tag text as extractMetadata gives it, which is null when the file
     * carries no such tag.
     */
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String trackNo;

    /** The file's tags, or null when it cannot be read. */
    static TrackInfo read(File file) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws an IllegalArgumentException, a RuntimeException, when the path
            // cannot be opened, so the catch below turns an unreadable file into a null result.
            retriever.setDataSource(file.getAbsolutePath());
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.trackNo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release sits in finally so the native retriever is freed after both a read and a
                // failure; an exception from release itself is swallowed so it cannot replace the
                // value already returned.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }
}
