package com.dalvator.songs;

/**
 * What the episode lists read of the download cache (AudioCacheService implements it): an
 * episode's cache state and its saved playback position.
 */
public interface AudioCacheApi {
    /** Told of every state set on an item, with the item's URI as key. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    int getItemProgress(String uri);

    CacheItem.CacheState getItemState(String uri);
}
