/*
 * Robolectric tests that drive the Podcast31660 episode list the way a user reaches it: by
 * clicking the first dashboard row and building the activity from the intent that click started.
 * The playlist manager's actions and the audio and cache services run through one SystemServices
 * instance, whose queued work each helper runs inline. Screen content is read by walking the
 * RecyclerView's view tree for title, current-mark and status views. Each action helper clears the
 * shared states list, acts, runs the started services, and returns a copy of the playback states
 * broadcast in between. setUp and tearDown set and then clear static state, such as the manager's
 * playlist slot and the registered caches, which would otherwise carry over into the next test.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The episode list of Songs Podcast, opened from the launcher with the stand-in podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31660Test {
    /**
     * Prefix of the manager's intent actions; sentToManager strips it with
     * substring(MANAGER.length()), so an action ending in ".LOAD" is recorded as "LOAD".
     */
    private static final String MANAGER = "com.dalvator.songs.Podcast31660.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every helper below: its handled list backs managed, and states() backs states, so
     * both must come from this one instance.
     */
    private final SystemServices system = new SystemServices();
    private PodcastHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast31660> controller;
    /** The actions the screen sent to the playlist manager, as "LOAD". */
    private final List<String> managed = system.handled;
    /** The states AudioService broadcast. */
    private List<String> states;

    @Before
    public void startHostAndServices() throws Exception {
        // The host must be listening before any screen opens, because opening the list starts the
        // manager's fetch of the feed.
        host = PodcastHost.start();
        for (int i = 1; i <= 3; i++) {
            // Each of the three episode URLs is given a 2000 ms duration with no preparation
            // delay; the repeat test idles 2100 ms so that a track runs to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/podcast31660-" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // AsyncTasks then run on the calling thread as soon as they execute, so the test needs no
        // background scheduling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Taken once here and only cleared afterwards, so the helpers' clear() calls empty the
        // same list the services append to.
        states = system.states();
        system.recorded = Podcast31660_PlaylistManager.class;
        // The bound instances are kept so tests can read positions, the current track and the
        // playlist directly from them.
        audio = system.bind(AudioService.class, "com.dalvator.songs.audio.action.START");
        cache = system.bind(AudioCacheService.class, "com.dalvator.songs.AudioCache.action.START");
    }

    @After
    public void stopHost() {
        host.stop();
        // The playlist slot is static; without this reset a later test would open with the list
        // already loaded and send different manager actions.
        Podcast31660_PlaylistManager.setCurrentPlaylist(null);
        // Unregisters both cache files by passing null, so the next test does not see cached items
        // left by this one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast31660_cache.dat", null);
    }

    /** Taps "Songs Podcast" on the launcher and opens the screen it starts. */
    private Podcast31660 open() {
        // The dashboard is built and clicked, rather than the screen being started directly, so
        // the screen gets exactly the intent the launcher row produces.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Podcast31660.class.getName(), started.getComponent().getClassName());
        // Kept in a field so tests can pause, stop, restart and destroy the same screen later.
        controller = Robolectric.buildActivity(Podcast31660.class, started).setup().visible();
        return controller.get();
    }

    private static List<String> rows(Podcast31660 screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Walks depth-first in child order, which is the order the RecyclerView currently lays its
        // rows out.
        collect(recycler, titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // A matched title is not descended into; other non-group views are skipped.
        if (view.getId() == R.id.episode_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static MenuItem option(Podcast31660 screen, int id) {
        // Reads the toolbar's own menu rather than the activity options menu, since the refresh
        // spinner and visibility checks live there.
        return screen.toolbar.getMenu().findItem(id);
    }

    private static View row(Podcast31660 screen, int position) {
        List<View> titles = new ArrayList<>();
        views(screen.findViewById(R.id.recycler), R.id.episode_title, titles);
        // Takes the title's grandparent as the row view; this depends on the row layout nesting
        // the title exactly two levels below the row's root.
        return (View) titles.get(position).getParent().getParent();
    }

    private static void views(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The rows whose current-episode mark shows, as their titles. */
    private static List<String> marked(Podcast31660 screen) {
        List<View> marks = new ArrayList<>();
        // Index i of marks is matched to title i, which holds only while every row has exactly one
        // mark view and one title view.
        views(screen.findViewById(R.id.recycler), R.id.episode_current, marks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < marks.size(); i++) {
            if (marks.get(i).getVisibility() == View.VISIBLE) {
                titles.add(rows(screen).get(i));
            }
        }
        return titles;
    }

    /** A long press on a row: the items of its context menu. */
    private static ContextMenu contextMenu(Podcast31660 screen, int position) {
        // createContextMenu runs the row's context-menu creation as a long press would, filling
        // this builder with the items it adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> items(Podcast31660 screen, int position) {
        ContextMenu menu = contextMenu(screen, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses an item of a row's context menu and returns the states the service broadcast. */
    private List<String> choose(Podcast31660 screen, int position, String title) {
        ContextMenu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Cleared just before the selection, so the returned list holds only the states
                // this choice caused.
                states.clear();
                screen.onContextItemSelected(menu.getItem(i));
                // Runs the services the selection started, such as the AudioService command, so
                // their broadcasts land in states before the copy.
                system.runInline();
                return new ArrayList<>(states);
            }
        }
        // An absent title fails with the items the row does offer, which shows which state the row
        // was in.
        throw new AssertionError(title + " not in " + items(screen, position));
    }

    private List<String> click(Podcast31660 screen, int id) {
        states.clear();
        screen.findViewById(id).performClick();
        system.runInline();
        return new ArrayList<>(states);
    }

    private List<String> option(Podcast31660 screen, int id, boolean run) {
        states.clear();
        screen.toolbar.getMenu().performIdentifierAction(id, 0);
        // With run false the started work stays queued, so a test can still see in-progress UI
        // such as the refresh spinner.
        if (run) {
            system.runInline();
        }
        return new ArrayList<>(states);
    }

    private Podcast31660 openExpanded() {
        Podcast31660 screen = open();
        // Runs the manager actions queued by opening, so the rows are filled before the test
        // starts.
        system.runInline();
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsSavesAndLoadsTheSavedList() {
        Podcast31660 screen = open();
        // Runs the EXPAND action; the refresh item still shows a ProgressBar afterwards, and only
        // the remaining queued work clears it.
        system.runInline(MANAGER + "EXPAND");
        assertTrue(option(screen, R.id.refresh).getActionView() instanceof ProgressBar);
        system.runInline();
        assertEquals(List.of("Late Session", "Songs of the Sea", "Opening Night"), rows(screen));
        assertEquals(null, option(screen, R.id.refresh).getActionView());
        assertTrue(app.getFileStreamPath("Podcast31660_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast31660_PlaylistManager.readStatus(app));

        // After a full close, clearing the static playlist forces the next open to read the saved
        // file, so the manager receives LOAD and then SAVE instead of EXPAND.
        controller.pause().stop().destroy();
        system.runInline();
        Podcast31660_PlaylistManager.setCurrentPlaylist(null);
        managed.clear();
        screen = open();
        system.runInline();
        assertEquals(List.of("LOAD", "SAVE"), managed);
        assertEquals(List.of("Late Session", "Songs of the Sea", "Opening Night"), rows(screen));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Podcast31660 screen = openExpanded();
        managed.clear();
        // Left unrun so the spinner can be checked while the refresh is pending.
        option(screen, R.id.refresh, false);
        assertTrue(option(screen, R.id.refresh).getActionView() instanceof ProgressBar);
        system.runInline();
        assertEquals(List.of("EXPAND"), managed);
        assertEquals(null, option(screen, R.id.refresh).getActionView());
        assertEquals(List.of("Late Session", "Songs of the Sea", "Opening Night"), rows(screen));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsAnEpisode() {
        Podcast31660 screen = openExpanded();
        assertEquals(List.of("Preparing", "Playing"), choose(screen, 1, "Stream"));
        assertEquals(List.of("Songs of the Sea"), marked(screen));
        assertEquals("Songs of the Sea", audio.getNowPlayingText());
        // Half a second of playback gives Pause a position above zero for Rewind to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("Paused"), choose(screen, 1, "Pause"));
        assertTrue(audio.getPosition() > 0);
        choose(screen, 1, "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(List.of("Stopped"), choose(screen, 1, "Stop"));
        assertFalse(audio.hasCurrentTrack());
    }

    @Test
    public void transportButtonsPlayPauseStopAndMoveBetweenEpisodes() {
        Podcast31660 screen = openExpanded();
        // Row 0 is streamed first so the transport buttons have a current track; next and prev
        // then move the mark by one row each.
        choose(screen, 0, "Stream");
        assertEquals(List.of("Paused"), click(screen, R.id.pause));
        assertEquals(List.of("Playing"), click(screen, R.id.play));
        click(screen, R.id.next);
        assertEquals(List.of("Songs of the Sea"), marked(screen));
        click(screen, R.id.next);
        assertEquals(List.of("Opening Night"), marked(screen));
        click(screen, R.id.prev);
        assertEquals(List.of("Songs of the Sea"), marked(screen));
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(List.of("Stopped"), click(screen, R.id.stop));
    }

    /** The status lines of the rows. */
    private static List<String> statuses(Podcast31660 screen) {
        List<View> lines = new ArrayList<>();
        views(screen.findViewById(R.id.recycler), R.id.episode_status, lines);
        List<String> texts = new ArrayList<>();
        for (View line : lines) {
            texts.add(((TextView) line).getText().toString());
        }
        return texts;
    }

    @Test
    public void theEpisodeLeftByATrackChangeIsStoppedAndCanBeStreamedAgain() {
        Podcast31660 screen = openExpanded();
        choose(screen, 1, "Stream");
        click(screen, R.id.next);
        assertEquals(List.of("", "Stopped", "Streaming"), statuses(screen));
        assertTrue(items(screen, 1).contains("Stream"));
        click(screen, R.id.prev);
        assertEquals(List.of("", "Streaming", "Stopped"), statuses(screen));
        option(screen, R.id.repeat_mode_all, true);
        // Advances the main looper past the end of the 2000 ms track so the service moves on by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        system.runInline();
        assertEquals(List.of("", "Stopped", "Streaming"), statuses(screen));
    }

    @Test
    public void optionsGoToCurrentTrackRepeatAndStop() {
        Podcast31660 screen = openExpanded();
        // Hidden while nothing plays; after row 2 is streamed and the screen is restarted it
        // shows, and choosing it opens the episode screen with TRACK_INDEX 2.
        assertFalse(option(screen, R.id.goto_current_track).isVisible());
        choose(screen, 2, "Stream");
        // A restart cycle makes the toolbar menu reflect the service's current track again before
        // visibility is checked.
        controller.pause().stop().restart().start().resume();
        system.runInline();
        assertTrue(option(screen, R.id.goto_current_track).isVisible());
        option(screen, R.id.goto_current_track, true);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31660_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        option(screen, R.id.repeat_mode_all, true);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The repeat choice is written to the SoundBoardActivity preferences under REPEAT_MODE as
        // the enum name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.dalvator.songs.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        option(screen, R.id.repeat_mode_single, true);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(List.of("Stopped"), option(screen, R.id.stop, true));

        // Hidden while the service plays the other podcast.
        audio.setPlaylist(new Playlist.PlaylistBuilder("Podcast37829/podcast_playlist_1", "More")
                .addTracks(app, R.array.Podcast37829_track_files, R.array.Podcast37829_track_titles,
                        R.array.Podcast37829_track_descriptions, R.array.Podcast37829_track_types).build());
        // Once the service holds another podcast's playlist, the item must hide again after a
        // restart.
        controller.pause().stop().restart().start().resume();
        system.runInline();
        assertFalse(option(screen, R.id.goto_current_track).isVisible());
    }

    @Test
    public void tappingAnEpisodeRunsTheInterstitialThenOpensItsScreen() {
        // The static slot 0 is swapped for a fake and restored in finally, so other tests keep the
        // real interstitial.
        InterstitialHelperBase first = AdManager.interstitials[0];
        AdManagerTest.FakeSlot slot = new AdManagerTest.FakeSlot(true);
        AdManager.interstitials[0] = slot;
        try {
            Podcast31660 screen = openExpanded();
            row(screen, 1).performClick();
            // Nothing starts until the interstitial closes; onClosed then starts the episode
            // screen for the tapped row.
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
            slot.onClosed();
            Intent episode = shadowOf(screen).getNextStartedActivity();
            assertEquals(Podcast31660_Episode.class.getName(), episode.getComponent().getClassName());
            assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
            assertEquals("Songs of the Sea", Podcast31660_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        } finally {
            AdManager.interstitials[0] = first;
        }
    }

    @Test
    public void aDownloadedEpisodeStaysDownloadedWhileTheDeviceIsOffline() {
        Podcast31660 screen = openExpanded();
        String uri = "http://localhost:8765/audio/podcast31660-2.wav";
        Intent download = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        // Downloads episode 2 directly through the cache service, and the test waits until it is
        // cached.
        app.startService(download.putExtra("com.dalvator.songs.extra.FROM_URI", uri));
        system.run(() -> cache.isCached(uri));
        assertEquals(List.of("Play", "Delete download"), items(screen, 1));

        // the device goes offline, and the user leaves the list and comes back to it
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().stop().restart().start().resume();
        system.runInline();
        assertEquals(List.of("", "Downloaded", ""), statuses(screen));
        assertEquals(List.of("Play", "Delete download"), items(screen, 1));
    }

    /** The manager actions the screen started since the last call, without running them. */
    private List<String> sentToManager() {
        List<String> actions = new ArrayList<>();
        Intent next;
        // Drains every started service in the shadow queue, not only the manager's, so the next
        // call sees only newer starts.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(Podcast31660_PlaylistManager.class.getName())) {
                actions.add(next.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    @Test
    public void theManagerStatusDecidesWhatTheScreenAsksOnOpenCloseAndReturn() {
        // Each status is written to the manager's preferences, and the screen is opened, stopped
        // and restarted without running any service. The result is recorded as "opened progress
        // closed restarted"; for example, EXPANDING gives "[] progress [] []": nothing is sent,
        // and the spinner shows.
        java.util.Map<PlaylistStatus, String> seen = new java.util.TreeMap<>();
        for (PlaylistStatus status : PlaylistStatus.values()) {
            app.getSharedPreferences("com.dalvator.songs.Podcast31660.PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            open();
            // Only the main looper is idled; started services stay queued so sentToManager can
            // read them.
            shadowOf(Looper.getMainLooper()).idle();
            String progress = option(controller.get(), R.id.refresh).getActionView() instanceof ProgressBar ? "progress " : "";
            List<String> opened = sentToManager();
            controller.pause().stop();
            List<String> closed = sentToManager();
            controller.restart();
            seen.put(status, opened + " " + progress + closed + " " + sentToManager());
            // The screen is finished and the leftovers drained, so the next status starts from an
            // empty queue.
            controller.start().resume().pause().stop().destroy();
            sentToManager();
        }
        // TreeMap keyed by the enum, so both maps iterate in declaration order and equal contents
        // compare equal.
        java.util.Map<PlaylistStatus, String> expected = new java.util.TreeMap<>();
        for (PlaylistStatus status : PlaylistStatus.values()) {
            expected.put(status, "[LOAD] [SAVE] []");
        }
        expected.put(PlaylistStatus.LOADING, "[] [] []");
        expected.put(PlaylistStatus.EXPANDING, "[] progress [] []");
        expected.put(PlaylistStatus.SAVING, "[LOAD] [] []");
        expected.put(PlaylistStatus.EXPANDED, "[LOAD] [SAVE] [EXPAND]");
        expected.put(PlaylistStatus.SAVED, "[LOAD] [SAVE] [LOAD]");
        assertEquals(expected, seen);
    }

    @Test
    public void contextMenuItemsFollowTheEpisodeState() {
        Podcast31660 screen = openExpanded();
        assertEquals(List.of("Stream"), items(screen, 0));
        // A stored progress of 500 on episode 1, with no flag or playback, adds Rewind to row 2's
        // menu.
        cache.setItemProgress("http://localhost:8765/audio/podcast31660-1.wav", 500);
        assertEquals(List.of("Stream", "Rewind"), items(screen, 2));
        // The flag alone switches row 1 to the downloaded items; it is reset so the rows that
        // follow are checked unflagged.
        cache.setItemFlag("http://localhost:8765/audio/podcast31660-2.wav", true);
        assertEquals(List.of("Play", "Delete download"), items(screen, 1));
        cache.setItemFlag("http://localhost:8765/audio/podcast31660-2.wav", false);
        choose(screen, 0, "Stream");
        // Only the playing row gets Pause, Stop and Rewind; the other rows still offer only
        // Stream.
        assertEquals(List.of("Pause", "Stop", "Rewind"), items(screen, 0));
        assertEquals(List.of("Stream"), items(screen, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        choose(screen, 0, "Pause");
        assertEquals(List.of("Stream", "Stop", "Rewind"), items(screen, 0));
    }
}
