/*
 * Holds one playlist entry's title, path, description and track type. A type equal to "stream"
 * marks a live stream, which the activity plays without requesting a download or reading tags.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * One track of a playlist: a file that can be cached, or a live stream.
 */
public class AudioItem {
    static final String TYPE_STREAM = "stream";

    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isLiveStream() {
        // The comparison is exact and case-sensitive; a null trackType gives false.
        return TYPE_STREAM.equals(trackType);
    }
}
