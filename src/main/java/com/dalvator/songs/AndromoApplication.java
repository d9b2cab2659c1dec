package com.dalvator.songs;

import android.app.Application;

/**
 * The app's Application. personalizedAdsConsent stays false until the user consents, so ad
 * requests ask for non-personalized ads.
 */
public class AndromoApplication extends Application {
    public boolean personalizedAdsConsent;
}
