/*
 * An immutable value object with three tag strings for one track, passed to
 * TrackInfoCallback.onTrackInfo.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * A track's tags; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
