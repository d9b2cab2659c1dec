package com.dalvator.songs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad slot. AdManager loads the enabled slots and shows the first loaded one before
 * a screen starts; a slot reports back through onLoadFailed and onClosed.
 *
 * While its ad shows, a slot may pause the audio: it registers the pause receiver, sets
 * pausingAudio and asks AudioService to pause; the service's PAUSED broadcast leaves the paused
 * track in pausedAudioItem, for the slot to have it played again when the ad closes.
 */
public abstract class InterstitialHelperBase {
    /** Whether the last pause request found AudioService. */
    static boolean audioServiceExists;

    /** The screen that the ad is shown over, while it is shown. */
    protected Context hostContext;

    /** The track that AudioService paused for the ad, until it is resumed. */
    protected AudioItem pausedAudioItem;

    /** A pause was asked for and its PAUSED broadcast has not come yet. */
    protected boolean pausingAudio;

    protected LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pausingAudio) {
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                pausingAudio = false;
            }
        }
    };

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

    /** Listens, through broadcastManager, for AudioService's PAUSED broadcast. */
    protected void registerPauseReceiver() {
        if (broadcastManager != null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pauseReceiver, filter);
        }
    }

    protected void unregisterPauseReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
    }
}
