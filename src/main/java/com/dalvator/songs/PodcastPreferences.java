/*
 * Settings screen that puts PodcastPreferencesFragment into its content container and uses the
 * layout's toolbar as an action bar with up navigation. It also provides a static reader for the
 * stored default playback mode.
 */
package com.dalvator.songs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public PodcastPreferences() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out whatever fragment is already in the container, so the screen holds a
        // single preferences fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Falls back to STREAM when no value is stored. valueOf throws for any stored string that is
     * not a PlaybackMode name, so the list values in the preference XML must match the enum names.
     */
    public static PlaybackMode getDefaultPlayMode(Context c) {
        PlaybackMode mode = PlaybackMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if (prefs != null) {
            mode = PlaybackMode.valueOf(
                    prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name())
            );
        }

        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up closes this screen directly; the item is still passed to super.
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells AdManager each time this activity stops.
        AdManager.onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
