/*
 * Checks how AdManager's interstitial slots hold back the start of a screen. With the slots the
 * app starts with, the next activity starts at once. With fake slots put into the static
 * interstitials array, a failed load passes on to the next slot, and the launch waits until the
 * loaded ad is closed. Each test instance captures the two slots it found and puts them back
 * afterwards, because the array is static and every test in the run shares it.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Captured when the test instance is built, before any test replaces a slot, so restoreSlots
     * can undo the swap.
     */
    private final InterstitialHelperBase first = AdManager.interstitials[0];
    private final InterstitialHelperBase second = AdManager.interstitials[1];

    /**
     * JUnit runs this even when an assertion fails, so a fake slot never reaches a later test that
     * uses AdManager.
     */
    @After
    public void restoreSlots() {
        AdManager.interstitials[0] = first;
        AdManager.interstitials[1] = second;
    }

    /** A slot whose ad loads when asked, or fails, and shows until closeAd. */
    static class FakeSlot extends InterstitialHelperBase {
        /**
         * Whether each load succeeds; fixed for the life of the slot.
         */
        final boolean loads;
        /**
         * Lets the test check that each slot was asked to load exactly once.
         */
        int loadCalls;
        boolean loaded;

        FakeSlot(boolean loads) {
            this.loads = loads;
        }

        @Override protected int getType() { return AdType.ADMOB; }
        @Override protected boolean isEnabled() { return true; }
        @Override protected boolean isLoaded() { return loaded; }
        /**
         * Counts the call and marks the ad loaded only when loads is true. On failure it calls
         * onLoadFailed before returning, and the second test relies on this to see the next slot
         * asked within the same loadContentAd call. It returns true either way, so a failure shows
         * only through the callback.
         */
        @Override protected boolean load(Activity activity) {
            loadCalls++;
            loaded = loads;
            if (!loads) {
                onLoadFailed();
            }
            return true;
        }
        /**
         * Showing uses up the ad, so isLoaded is false until the next load.
         */
        @Override protected boolean show(Activity activity) { loaded = false; return true; }
        @Override protected void release() { loaded = false; }
    }

    @Test
    public void noOpSlotsStartTheScreenAtOnce() {
        Activity activity = Robolectric.buildActivity(Dashboard.class).setup().get();
        // With the slots as the app has them, the preferences screen starts without waiting.
        AdManager.loadContentAd(activity, new android.widget.LinearLayout(activity));
        AdManager.launchAfterInterstitial(activity, new ActivityLauncher(activity, new Intent(activity, PodcastPreferences.class)));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedSlotHandsOnAndTheScreenWaitsForTheAdToClose() {
        FakeSlot failing = new FakeSlot(false);
        FakeSlot working = new FakeSlot(true);
        AdManager.interstitials[0] = failing;
        AdManager.interstitials[1] = working;
        Activity activity = Robolectric.buildActivity(Dashboard.class).setup().get();

        // No content view is passed; this test looks only at the interstitial slots.
        AdManager.loadContentAd(activity, null);
        assertEquals(1, failing.loadCalls);
        assertEquals(1, working.loadCalls);

        AdManager.launchAfterInterstitial(activity, new ActivityLauncher(activity, new Intent(activity, PodcastPreferences.class)));
        // Nothing has started yet: the working slot's ad is showing and the launch is held back.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Closing the ad releases the held launcher, so the screen starts now.
        working.onClosed();
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
