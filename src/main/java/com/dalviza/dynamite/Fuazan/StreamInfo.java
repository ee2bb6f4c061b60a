package com.dalviza.dynamite.Fuazan;

/**
 * What a stream URL resolved to: the URL to play and its content type.
 */
public class StreamInfo {
    public final String url;
    public final String contentType;

    public StreamInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
