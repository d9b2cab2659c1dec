package com.dalvator.songs;

/**
 * Receives the tags a track-info task read, on the main thread; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
