/*
 * Interstitial helper of type AdType.NONE that does nothing: it reports disabled and never loaded,
 * load and show return false, and release has nothing to free.
 */
package com.dalvator.songs;

import android.app.Activity;

public final class NoOpInterstitialOne extends InterstitialHelperBase {
    @Override
    protected final int getType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean load(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void release() {
    }
}
