/*
 * Stand-in for the mobile ads SDK's AdListener, written for this project: ad lifecycle
 * callbacks, all empty by default, called on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
