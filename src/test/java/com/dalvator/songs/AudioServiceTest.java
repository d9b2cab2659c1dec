/*
 * Drives AudioService as the screens do. bind creates the service with Robolectric, takes the
 * instance from its binder, hands it a playlist built from the Podcast31660 resources and
 * activates it. send passes intents straight to onStartCommand and then idles the main looper.
 * Each track gets a ShadowMediaPlayer entry so preparing and playing complete. A local receiver
 * turns STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts into short strings in events; idle
 * clears that list and returns a copy, so each step returns only the broadcasts it caused.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService playing an expanded podcast as the screens drive it: bound, then sent actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts seen, as "STATE_CHANGED Playing 1" (state and index of CURRENT_ITEM) or "TRACK_CHANGED 1". */
    final List<String> events = new ArrayList<>();
    /**
     * Shared with the receiver, which maps each CURRENT_ITEM back to its index in this list.
     */
    Playlist playlist;
    private PodcastHost host;

    @Before
    public void expandPodcast() throws Exception {
        host = PodcastHost.start();
        playlist = new Playlist.PlaylistBuilder("Podcast31660/podcast_playlist_1", "Songs")
                .addTracks(app, R.array.Podcast31660_track_files, R.array.Podcast31660_track_titles,
                        R.array.Podcast31660_track_descriptions, R.array.Podcast31660_track_types)
                .build();
        for (int i = 0; i < playlist.size(); i++) {
            // Without registered media info ShadowMediaPlayer cannot prepare a source. A 2000 ms
            // duration with no preparation delay lets a track play out within the 2100 ms idles
            // below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dalvator.songs.broadcast." + action);
        }
        // Every category on an intent must also be in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring("com.dalvator.songs.broadcast.".length());
                if (action.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra("com.dalvator.songs.extra.CURRENT_ITEM");
                    events.add(action + " " + intent.getStringExtra("com.dalvator.songs.extra.STATE") + " " + playlist.indexOfUri(item.uri));
                } else {
                    // TRACK_CHANGED and ERROR record TRACK_INDEX, or -1 when it is absent.
                    events.add(action + " " + intent.getIntExtra("com.dalvator.songs.extra.TRACK_INDEX", -1));
                }
            }
        }, filter);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Binds as a screen does and hands over the playlist. */
    AudioService bind(Class<? extends AudioService> type) {
        Intent start = new Intent("com.dalvator.songs.audio.action.START", null, app, AudioService.class);
        // Built from the given type so a subclass can be driven the same way; the binder still
        // hands back the instance.
        AudioService created = Robolectric.buildService(type, start).create().get();
        AudioService service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        // The same player type that send puts on every action sent with a track index.
        service.playerType = 2;
        service.setActive(true);
        return service;
    }

    /** Sends an action as startService would and returns the broadcasts it caused. */
    List<String> send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the action with no extras, as pause, stop, next and previous are
        // sent.
        if (trackIndex >= 0) {
            intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
        }
        return send(service, intent);
    }

    List<String> send(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        return idle(Duration.ZERO);
    }

    List<String> idle(Duration time) {
        events.clear();
        // Moves the main looper forward by time and runs everything due by then, so playback
        // callbacks and their broadcasts land in events.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // A copy, because events is cleared on the next call.
        return new ArrayList<>(events);
    }

    @Test
    public void playPausePlayAgainAndStop() {
        AudioService service = bind(AudioService.class);
        // Playing index 1 from stopped announces the track first, then Preparing, then Playing.
        assertEquals(List.of("TRACK_CHANGED 1", "STATE_CHANGED Preparing 1", "STATE_CHANGED Playing 1"),
                send(service, service.getPlayAction(), 1));
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Songs of the Sea", service.getNowPlayingText());
        assertEquals(List.of("STATE_CHANGED Paused 1"), send(service, service.getPauseAction(), -1));
        // Resuming the same track skips TRACK_CHANGED and Preparing.
        assertEquals(List.of("STATE_CHANGED Playing 1"), send(service, service.getPlayAction(), 1));
        assertEquals(List.of("STATE_CHANGED Stopped 1"), send(service, service.getStopAction(), -1));
        assertFalse(service.hasCurrentTrack());
        // After a stop nothing is current and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfTheLastTrack() {
        // Written before bind so the service starts with ALL_TRACKS.
        app.getSharedPreferences("com.dalvator.songs.SoundBoardActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals("TRACK_CHANGED 1", send(service, service.getNextAction(), -1).get(0));
        assertEquals("TRACK_CHANGED 0", send(service, service.getPreviousAction(), -1).get(0));

        // Index 2 is played out: after 2100 ms, past its 2000 ms, ALL_TRACKS wraps to index 0.
        send(service, service.getPlayAction(), 2);
        assertEquals(List.of("TRACK_CHANGED 0", "STATE_CHANGED Preparing 0", "STATE_CHANGED Playing 0"),
                idle(Duration.ofMillis(2100)));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 2);
        // With repeat off, the same end stops on index 2.
        assertEquals(List.of("STATE_CHANGED Stopped 2"), idle(Duration.ofMillis(2100)));
    }

    @Test
    public void aCachedEpisodePlaysFromItsCachedFile() throws Exception {
        // A map registered under audio_cache.dat whose entry for track 2 points to an empty local
        // file; the service is expected to play that path rather than stream.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        File cached = new File(app.getCacheDir(), "episode.wav");
        assertTrue(cached.createNewFile());
        cache.setCached(playlist.getUri(2), true);
        cache.setFilePath(playlist.getUri(2), cached.getPath());
        AudioCacheMap.setCacheDir(app.getCacheDir().getPath());
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The cached path needs its own media info, or the player could not prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = bind(AudioService.class);
        // Element 2 is the Playing state, after TRACK_CHANGED and Preparing.
        assertEquals("STATE_CHANGED Playing 2", send(service, service.getPlayAction(), 2).get(2));
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // Unregistered so the map does not reach later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void anInterstitialPausesTheEpisodeUntilItCloses() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);
        Activity activity = Robolectric.buildActivity(Dashboard.class).setup().get();
        // An ad left loading by an earlier test, whose looper is gone, is dropped.
        AdManager.interstitials[0].release();
        AdManager.loadContentAd(activity, null);
        idle(Duration.ZERO);
        AdManager.launchAfterInterstitial(activity, new ActivityLauncher(activity, new Intent(activity, PodcastPreferences.class)));

        // Robolectric records started services without running them, so the test delivers the
        // pause to the service itself.
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("com.dalvator.songs.audio.action.PAUSE_IF_PLAYING", pause.getAction());
        service.onStartCommand(pause, 0, 2);
        assertEquals(List.of("STATE_CHANGED Paused 1"), idle(Duration.ZERO));
        // The preferences screen starts after the pause.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A resume action follows and brings back playback on the same track.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.dalvator.songs.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertEquals(List.of("STATE_CHANGED Playing 1"), send(service, resume));
    }

    @Test
    public void aPlayWithALoadIntentPlaysOnceTheManagerHasLoadedTheList() throws Exception {
        // Saves the playlist under the file name the load intent carries, so the manager can read
        // it back.
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast31660_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Podcast31660_PlaylistManager.createLoadIntent(app, "Podcast31660_playlist.json");
        // The service has no playlist yet, so the play carries the playlist id and a pending load.
        Intent play = new Intent("com.dalvator.songs.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.dalvator.songs.extra.TRACK_INDEX", 2)
                .putExtra("com.dalvator.songs.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.dalvator.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Nothing is broadcast yet: the play waits for the list.
        assertEquals(List.of(), send(service, play));

        load = shadowOf(app).getNextStartedService();
        // The recorded load intent is run by hand on the test thread; once the manager has loaded
        // the list, the held play of index 2 goes ahead.
        Robolectric.buildIntentService(Podcast31660_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(List.of("TRACK_CHANGED 2", "STATE_CHANGED Preparing 2", "STATE_CHANGED Playing 2"), idle(Duration.ZERO));
        assertTrue(service.getPlaylist().isEqualTo(playlist));
    }
}
