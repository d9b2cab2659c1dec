/*
 * Loads and shows an AdMob interstitial, pausing the app's AudioService while the ad is on screen
 * and resuming it afterwards. load builds an AdRequest and a fresh InterstitialAd with a listener.
 * show only acts once that ad reports loaded: it registers the base class's pause receiver, asks
 * AudioService to pause, then shows the ad. The listener's onAdClosed undoes this through the same
 * inherited fields (hostContext, pausedAudioItem, pausingAudio, audioServiceExists) and then calls
 * onClosed; onAdFailedToLoad drops the ad and calls onLoadFailed.
 */
package com.dalvator.songs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Set to null after a failed load, a close or release, so isLoaded is false and the next load
     * creates a new ad.
     */
    InterstitialAd ad;
    String adUnitId;

    /**
     * @param adUnitId AdMob ad unit ID
     */
    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    protected final boolean isEnabled() {
        // A missing "admob" entry counts as enabled; only an explicit false disables this network.
        final Boolean enabled = AppConfig.getInstance().enabledNetworks.get("admob");
        return null == enabled ? true : enabled;
    }

    /**
     * Adds each ID in list order. A null builder or empty list adds nothing, and the same builder
     * is returned either way.
     */
    private static AdRequest.Builder addTestDevices(final AdRequest.Builder builder, final List<String> ids) {
        if (null != builder && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); ++i) {
                builder.addTestDevice(ids.get(i));
            }
        }

        return builder;
    }

    @Override
    protected final int getType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isLoaded() {
        return null != ad && ad.isLoaded();
    }

    @Override
    protected final boolean load(final Activity activity) {
        // A null activity or a disabled network skips the request. So does an ad that is still
        // loading, so an in-flight request is not replaced.
        if (null != activity && isEnabled() && (null == ad || !ad.isLoading())) {
            final AndromoApplication app = (AndromoApplication) activity.getApplicationContext();
            // Consent is read from the application object, so it applies to every activity.
            final boolean gdprConsent = app.personalizedAdsConsent;
            final String adDebugDevicesStr = "689920E532A74A66B9FD8E95BE3D76AE";
            final AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                    "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                    "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                    "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                    "C59B8D0CED3705D8942A7832FB2A3C28"));

            if (!adDebugDevicesStr.isEmpty()) {
                final List<String> ids = new ArrayList<>();
                // Splits on commas and drops whitespace around them, so "A , B" yields the two IDs
                // A and B.
                addTestDevices(builder, adDebugDevicesStr.isEmpty() ? ids : Arrays.asList(adDebugDevicesStr.split("\\s*,\\s*")));
            }

            // Without personalized-ads consent, the npa=1 network extra asks AdMob for
            // non-personalized ads.
            if (!gdprConsent) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            final AdRequest req = builder.build();
            ad = new InterstitialAd(activity.getApplicationContext());
            ad.setAdUnitId(adUnitId);
            ad.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    // Pool unit id check; the result is not used.
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public final void onAdFailedToLoad(final int errorCode) {
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                    // Clearing the ad lets the next load start over, because load checks isLoading
                    // only on a non-null ad.
                    ad = null;
                    onLoadFailed();
                }

                @Override
                public final void onAdOpened() {
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public final void onAdClosed() {
                    ad = null;
                    // Audio cleanup runs only when show set hostContext and found the audio
                    // service.
                    if (null != hostContext && audioServiceExists) {
                        unregisterPauseReceiver();
                        // If a track was paused for the ad, AudioService is asked to play that
                        // item again; otherwise the pausing flag is simply cleared.
                        if (null != pausedAudioItem) {
                            final Intent resumeIntent = new Intent("com.dalvator.songs.audio.action.PLAY_IF_PAUSED", null, hostContext, AudioService.class);
                            resumeIntent.putExtra("com.dalvator.songs.extra.AUDIO_ITEM", pausedAudioItem);
                            hostContext.startService(resumeIntent);
                            pausedAudioItem = null;
                        } else {
                            pausingAudio = false;
                        }
                    }
                    // Cleared on every close, whether or not audio was handled.
                    hostContext = null;
                    onClosed();
                }
            });
            ad.loadAd(req);
        }
        // Returns true whether or not a request was started.
        return true;
    }

    @Override
    protected final boolean show(final Activity activity) {
        if (isEnabled()) {
            // Message is built but never logged.
            new StringBuilder().append("showInterstitial - AdMob unitID").append(adUnitId);
            // Without a loaded ad nothing is registered or paused, and the method returns false.
            if (null != ad && ad.isLoaded()) {
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
                hostContext = activity;
                // The receiver is registered before the pause request so the audio service's
                // PAUSED broadcast can be caught.
                registerPauseReceiver();
                pausingAudio = true;
                requestAudioPause(activity);
                new StringBuilder().append("Audio service exists: ").append(audioServiceExists);
                // When no audio service was found, the receiver and flags set above are rolled
                // back, but the ad is still shown.
                if (!audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    hostContext = null;
                    pausingAudio = false;
                    unregisterPauseReceiver();
                }
                ad.show();
                return true;
            }
        }
        return false;
    }

    private static void requestAudioPause(final Activity activity) {
        // startService returns null when no matching service exists; the result is kept in a
        // static field read by show and onAdClosed.
        audioServiceExists = null != activity.startService(new Intent("com.dalvator.songs.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class));
    }

    @Override
    protected final void release() {
        if (null != ad) {
            ad = null;
        }
    }

    @Override
    public final String getName() {
        // Matches the enabledNetworks key read by isEnabled.
        return "admob";
    }

}
