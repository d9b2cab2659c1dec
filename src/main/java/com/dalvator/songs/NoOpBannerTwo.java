/*
 * Inert banner helper whose shouldShow, onViewReady and loadBanner return false and whose
 * getPosition returns 0, so no banner is ever placed.
 */
package com.dalvator.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerTwo extends BannerHelperBase {
    @Override
    protected final boolean shouldShow() {
        return false;
    }

    @Override
    protected final boolean onViewReady(final Activity activity, final View bannerView) {
        return false;
    }

    @Override
    public final boolean loadBanner(final Activity activity, final ViewGroup adspace, final int dimen) {
        return false;
    }

    @Override
    protected final int getPosition() {
        return 0;
    }
}
