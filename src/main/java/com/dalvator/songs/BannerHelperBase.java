package com.dalvator.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad slot. AdManager asks the slots in turn to load a banner into a screen's ad space.
 */
public abstract class BannerHelperBase {
    protected abstract boolean shouldShow();

    protected abstract boolean onViewReady(Activity activity, View bannerView);

    public abstract boolean loadBanner(Activity activity, ViewGroup adspace, int dimen);

    protected abstract int getPosition();
}
