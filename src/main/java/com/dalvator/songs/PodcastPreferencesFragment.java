/*
 * Loads two preference XML resources into one screen and, while the fragment is resumed, keeps
 * every list preference's summary showing its selected entry.
 */
package com.dalvator.songs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() { super(); }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.podcast_prefs);
        this.addPreferencesFromResource(R.xml.one_signal_preferences);
        // This key matches the one PodcastPreferences.getDefaultPlayMode reads, so the selection
        // here sets the default mode.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = this.findPreference(key);

        // Keys with no preference on this screen give null, and null fails instanceof, so only
        // list preferences shown here are updated.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The change listener only sees later edits, so the current summary is set here on each
        // resume.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            // Registered in onResume and removed in onPause, so summaries update only while the
            // fragment is in the foreground.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
