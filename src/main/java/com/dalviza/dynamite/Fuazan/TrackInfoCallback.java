/*
 * Its single method lets it be passed as a lambda.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * Receives a track's tags, or null when the file has none, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
