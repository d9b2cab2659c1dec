/*
 * Stand-in for the mobile ads SDK's first-party mediation adapter, written for this project:
 * only its class is used, as the key of a request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
