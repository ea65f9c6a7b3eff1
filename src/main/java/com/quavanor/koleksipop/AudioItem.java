package com.quavanor.koleksipop;

/**
 * One track of a playlist: its title and description, the URL of its audio file and that file's
 * type.
 */
public class AudioItem {
    public String title;
    public String description;
    /**
     * Must not be null in a playlist, since AudioService compares it with equals.
     */
    public String url;
    public String type;
    public String imageUrl;
}
