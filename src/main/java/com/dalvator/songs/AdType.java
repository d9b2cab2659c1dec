package com.dalvator.songs;

/**
 * The ad networks an interstitial slot can be of.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
