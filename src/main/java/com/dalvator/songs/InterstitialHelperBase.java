package com.dalvator.songs;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial ad slot. AdManager loads the enabled slots and shows the first loaded one before
 * a screen starts; a slot reports back through onLoadFailed and onClosed.
 */
public abstract class InterstitialHelperBase {
    /** The screen that the ad is shown over, while it is shown. */
    protected Context hostContext;

    protected abstract int getType();

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded();

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract void release();

    /** The ad network's key in AppConfig.enabledNetworks. */
    public String getName() {
        return "none";
    }

    protected void onLoadFailed() {
        AdManager.onInterstitialLoadFailed(this);
    }

    protected void onClosed() {
        AdManager.onInterstitialClosed();
    }
}
