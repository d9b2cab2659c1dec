package com.dalvator.songs;

import android.content.Context;

/**
 * One episode's entry in an AudioCacheMap: whether its file is downloaded, its state, the name of
 * its file in the cache folder and the saved playback position (ms; -1 when none was saved).
 * AudioCacheMap hands out copies, so a screen reads a snapshot that later changes do not touch.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED;

        /** The status label of this state (cache_state_labels; empty for NONE and READY). */
        public CharSequence getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress = -1;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        this.downloaded = other.downloaded;
        this.state = other.state;
        this.fileName = other.fileName;
        this.progress = other.progress;
    }

    /** The item of a URI the cache does not hold: not downloaded, NONE, no file, no position. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
