package com.dalvator.songs;

/**
 * How an episode is played: streamed, or downloaded into the cache first and played from there.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
