package com.dalvator.songs;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Runs the app's ad slots: the banner slots fill a screen's ad space, and the interstitial slots,
 * tried in their order, show an ad before a screen is started.
 */
public final class AdManager {
    static final BannerHelperBase[] banners = {
            new NoOpBannerOne(), new NoOpBannerTwo(), new NoOpBannerThree(), new NoOpBannerFour()
    };
    static final InterstitialHelperBase[] interstitials = {
            new AdMobInterstitial("ca-app-pub-3940256099942544/1033173712"), new NoOpInterstitialTwo(),
            new NoOpInterstitialThree()
    };
    /** The screen that interstitials load for. */
    private static WeakReference<Activity> adActivity = new WeakReference<Activity>(null);
    /** The screen to start once the interstitial that is showing closes. */
    private static ActivityLauncher pendingLauncher;

    private AdManager() {
    }

    /**
     * Asks the banner slots in turn to fill adspace until one loads, then has an interstitial
     * loaded for the screen.
     */
    public static void loadContentAd(Activity activity, LinearLayout adspace) {
        if (adspace != null) {
            for (BannerHelperBase banner : banners) {
                if (banner.shouldShow() && banner.loadBanner(activity, adspace, adspace.getWidth())) {
                    break;
                }
            }
        }
        adActivity = new WeakReference<Activity>(activity);
        loadInterstitial(0);
    }

    /** Loads the first enabled slot from index on, unless one before it has an ad ready. */
    private static void loadInterstitial(int index) {
        Activity activity = adActivity.get();
        for (int i = index; activity != null && i < interstitials.length; i++) {
            InterstitialHelperBase interstitial = interstitials[i];
            if (interstitial.isEnabled()) {
                if (!interstitial.isLoaded()) {
                    interstitial.load(activity);
                }
                return;
            }
        }
    }

    /**
     * Shows the first loaded interstitial and starts the screen when it closes; with no ad to
     * show, the screen starts at once.
     */
    public static void launchAfterInterstitial(Activity activity, ActivityLauncher launcher) {
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && interstitial.isLoaded()) {
                pendingLauncher = launcher;
                if (interstitial.show(activity)) {
                    return;
                }
            }
        }
        pendingLauncher = null;
        launcher.launch();
    }

    /** A slot could not load an ad: the next slot is tried. */
    static void onInterstitialLoadFailed(InterstitialHelperBase interstitial) {
        for (int i = 0; i < interstitials.length; i++) {
            if (interstitials[i] == interstitial) {
                loadInterstitial(i + 1);
            }
        }
    }

    /** The interstitial that was shown closed: the waiting screen starts and a new ad loads. */
    static void onInterstitialClosed() {
        ActivityLauncher launcher = pendingLauncher;
        pendingLauncher = null;
        if (launcher != null) {
            launcher.launch();
        }
        loadInterstitial(0);
    }

    /** A screen stopped: unless an ad is showing, the slots drop their ads and the screen. */
    public static void onActivityStop(Activity activity) {
        if (pendingLauncher == null) {
            for (InterstitialHelperBase interstitial : interstitials) {
                interstitial.release();
            }
            if (adActivity.get() == activity) {
                adActivity.clear();
            }
        }
    }

    /** A screen restarted: an interstitial is loaded for the screen that loaded the last one. */
    public static void onActivityRestart() {
        loadInterstitial(0);
    }
}
