/*
 * An immutable holder for a resolved stream URL, handed to StreamResolver's callback.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * What a track's URL resolved to: the URL of the stream to play.
 */
public class StreamInfo {
    public final String url;

    public StreamInfo(String url) {
        this.url = url;
    }
}
