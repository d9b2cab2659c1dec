/*
 * Drives the podcast screen through Robolectric as a user would: open() reaches it from the
 * launcher list, and the tests then deliver the services it starts with SystemServices while
 * asserting on rows, menus, dialogs, broadcast states and preferences. runInline, and the press,
 * choose and menuItem helpers that call it, deliver queued service intents and idle the main
 * looper until nothing is left. setUp starts the HTTP host, registers media info for the three
 * audio URLs and binds the two services. tearDown resets the playlist and cache registrations made
 * through static calls, so one test's state does not carry into the next.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Podcast37829 opened from the launcher and used as a user does, against the stand-in podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37829Test {
    /**
     * Episode titles in the order the rows show them; uri(row) pairs row 0 with file number 3, so
     * rows run opposite to the file numbers.
     */
    static final String[] TITLES = {"Live from the Hall", "Covers and Rarities", "First Takes"};
    final Application app = RuntimeEnvironment.getApplication();
    final SystemServices system = new SystemServices();
    /**
     * Aliases the services' record; recorded stays Object.class, so every intent runNext delivers
     * is added by the last word of its action.
     */
    final List<String> handled = system.handled;
    AudioService audio;
    PodcastHost host;
    ActivityController<Podcast37829> controller;
    Podcast37829 screen;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        for (int i = 1; i <= 3; i++) {
            // MediaInfo(2000, 0) gives each episode a 2000 ms duration and no preparation delay,
            // so ShadowMediaPlayer prepares it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/podcast37829-" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // With no actions, any bindService to AudioService gets its binder; the cache service is
        // bound only for intents with the START action.
        audio = system.bind(AudioService.class);
        system.bind(AudioCacheService.class, "com.dalvator.songs.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // A test may already have stopped the host and set it to null.
        if (host != null) {
            host.stop();
        }
        Podcast37829_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast37829_cache.dat", null);
    }

    /** Taps "More Songs Podcast" on the launcher and builds the screen it starts. */
    Podcast37829 open() {
        // Builds the dashboard, clicks the list item and builds the screen from the captured
        // intent, so it receives whatever extras the dashboard put on it.
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        View item = StartAndSettingsTest.findText(list, "More Songs Podcast");
        list.performItemClick(item, list.getPositionForView(item), 0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Podcast37829.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Podcast37829.class, started).setup().visible();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Titles are gathered depth-first under the recycler, so their order follows the child views'
     * order.
     */
    List<String> rowTitles() {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        collect(rows, titles);
        return titles;
    }

    private static void collect(View view, List<String> into) {
        if (view instanceof TextView && view.getId() == R.id.episode_title) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Idles the main looper first, so menu work posted by the screen has run before the toolbar
     * menu is read.
     */
    Menu optionsMenu() {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.toolbar.getMenu();
    }

    View row(int index) {
        // Descends the recycler, its first child and that view's first child; index counts child
        // views, so it only matches rows that are laid out.
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    boolean marked(int index) {
        // A row is marked while its episode_current view is visible.
        return row(index).findViewById(R.id.episode_current).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and returns the items of the context menu that opens. */
    List<String> contextMenu(int index) {
        // Closes any dialog still open from an earlier call, so the identity check below sees only
        // a dialog the long press itself opens.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().cancel();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog before = ShadowDialog.getLatestDialog();
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> items = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() == before) {
            return items;   // the long press opened no menu
        }
        // Blank texts in the dialog's list are dropped, so only item labels are returned.
        for (String text : StartAndSettingsTest.texts(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), new ArrayList<String>())) {
            if (!text.isEmpty()) {
                items.add(text);
            }
        }
        return items;
    }

    /** Picks an item of the context menu that is open and runs what it starts. */
    void choose(String item) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Maps the labelled view back to its adapter position and clicks with that position's item
        // id, then delivers the services the choice started.
        int position = list.getPositionForView(StartAndSettingsTest.findText(list, item));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        system.runInline();
    }

    void press(int button) throws Exception {
        screen.findViewById(button).performClick();
        system.runInline();
    }

    void menuItem(int id) throws Exception {
        optionsMenu().performIdentifierAction(id, 0);
        system.runInline();
    }

    boolean progressShown() {
        // While the screen is busy, the refresh item's action view is a ProgressBar.
        return optionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    @Test
    public void launcherOpensTheScreenWhichExpandsSavesAndLaterLoadsTheFeed() throws Exception {
        open();
        // Delivers only the first queued intent, so the progress can be checked while the feed is
        // still being expanded.
        system.runNext(null);
        assertEquals(List.of("LOAD"), handled);
        assertTrue(progressShown());
        system.runInline();
        assertTrue(handled.contains("EXPAND"));
        assertFalse(progressShown());
        assertEquals(List.of(TITLES), rowTitles());
        // Expanding also writes the playlist to the app's files folder, which the second open
        // reads back.
        assertTrue(new File(app.getFilesDir(), "Podcast37829_playlist.json").exists());

        // Leaving the screen, then stopping the host, proves the second open gets its titles from
        // the saved file: LOAD comes first and EXPAND never runs.
        controller.pause().stop().destroy();
        system.runInline();
        host.stop();
        host = null;
        handled.clear();
        open();
        system.runInline();
        assertEquals("LOAD", handled.get(0));
        assertFalse(handled.contains("EXPAND"));
        assertEquals(List.of(TITLES), rowTitles());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        open();
        system.runInline();
        handled.clear();
        // Called directly rather than through menuItem, so the progress can be seen before the
        // queued intents are delivered.
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(progressShown());
        system.runInline();
        assertEquals("EXPAND", handled.get(0));
        assertFalse(progressShown());
        assertEquals(List.of(TITLES), rowTitles());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsAnEpisode() throws Exception {
        open();
        system.runInline();
        List<String> states = system.states();
        // An idle episode offers only Stream.
        assertEquals(List.of("Stream"), contextMenu(1));
        choose("Stream");
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(marked(1));
        assertFalse(marked(0));
        assertEquals(TITLES[1], audio.getNowPlayingText());

        // Runs main-looper work scheduled within the next 500 ms before the menu is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // AudioService keeps the episode's state in the cache: Stream is not offered while it streams
        assertEquals(List.of("Pause", "Stop", "Rewind"), contextMenu(1));
        choose("Pause");
        assertEquals("Paused", states.get(states.size() - 1));
        assertEquals(List.of("Stream", "Stop", "Rewind"), contextMenu(1));
        choose("Rewind");
        assertEquals(0, audio.getPosition());
        // Only opens the menu so that Stop can be chosen; its items are not checked.
        contextMenu(1);
        choose("Stop");
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void transportButtonsPlayPauseStopAndMoveBetweenEpisodes() throws Exception {
        open();
        system.runInline();
        List<String> states = system.states();
        // Play with nothing chosen starts the first row.
        press(R.id.play);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(marked(0));
        press(R.id.pause);
        assertTrue(audio.isPaused());
        press(R.id.play);
        assertTrue(audio.isPlaying());
        press(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[1], audio.getNowPlayingText());
        assertTrue(marked(1));
        press(R.id.prev);
        assertEquals(TITLES[0], audio.getNowPlayingText());
        assertTrue(marked(0));
        press(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSetsRepeatAndStops() throws Exception {
        open();
        system.runInline();
        // Hidden while nothing plays.
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        press(R.id.play);
        // the menu is prepared again when the screen comes back to the front
        controller.pause().stop().restart().start().resume();
        system.runInline();
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(marked(0));
        optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast37829_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX carries the row of the playing episode, 0 here.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        // Repeat choices are kept in this preferences file under REPEAT_MODE, as the enum name.
        SharedPreferences prefs = app.getSharedPreferences("com.dalvator.songs.SoundBoardActivity", 0);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            menuItem(items[i]);
            // The service's repeat mode is read through reflection, since the test has no accessor
            // for it.
            assertEquals(modes[i], ReflectionHelpers.getField(audio, "repeatMode"));
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        menuItem(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void tappingAnEpisodeRunsTheInterstitialThenOpensTheEpisodeScreen() throws Exception {
        // a fresh first slot: its ad loads for this screen (slots are static, shared with other tests)
        AdManager.interstitials[0] = new AdMobInterstitial("ca-app-pub-3940256099942544/1033173712");
        open();
        system.runInline();
        row(2).performClick();
        // Nothing starts on the click itself; the episode screen opens only after the main looper
        // runs the interstitial's work.
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast37829_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        // The playlist manager's current playlist holds the tapped episode at the same index.
        assertEquals(TITLES[2], Podcast37829_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    static String uri(int row) {
        // Row 0 is file 3 and row 2 is file 1; for example, uri(2) ends in podcast37829-1.wav.
        return "http://localhost:8765/audio/podcast37829-" + (3 - row) + ".wav";
    }

    @Test
    public void contextMenuItemsFollowTheEpisodeState() throws Exception {
        open();
        system.runInline();
        AudioCacheService cache = system.get(AudioCacheService.class);
        // Progress of 500 alone offers Stream and Rewind; a download in progress offers only its
        // cancel; a cached flag offers Play and Delete download.
        cache.setItemProgress(uri(0), 500);
        assertEquals(List.of("Stream", "Rewind"), contextMenu(0));
        cache.setItemState(uri(1), CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of("Cancel download"), contextMenu(1));
        cache.setItemFlag(uri(2), true);
        assertEquals(List.of("Play", "Delete download"), contextMenu(2));
        choose("Play");
        assertTrue(audio.isPlaying());
        // Once it plays, the playing items come first and Delete download stays.
        assertEquals(List.of("Pause", "Stop", "Rewind", "Delete download"), contextMenu(2));
    }

    @Test
    public void aDownloadedEpisodeStaysDownloadedWhileTheDeviceIsOffline() throws Exception {
        // Makes AsyncTasks run on the calling thread, so the cache's tasks finish inside the
        // delivery loop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        system.runInline();
        AudioCacheService cache = system.get(AudioCacheService.class);
        Intent download = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        app.startService(download.putExtra("com.dalvator.songs.extra.FROM_URI", uri(2)));
        // Delivers the DOWNLOAD intent and polls, up to 10 s, until the host's file is cached.
        system.run(() -> cache.isCached(uri(2)));
        assertEquals(List.of("Play", "Delete download"), contextMenu(2));

        // the device goes offline, and the user leaves the list and comes back to it
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().stop().restart().start().resume();
        system.runInline();
        // The cached state still shows after restarting with no active network.
        assertEquals("Downloaded", ((TextView) row(2).findViewById(R.id.episode_status)).getText().toString());
        assertEquals(List.of("Play", "Delete download"), contextMenu(2));
    }

    /** The actions of the services started since the last call, without running them. */
    List<String> started() {
        List<String> actions = new ArrayList<>();
        // Drains the started-service queue without delivering, keeping the last word of each
        // action ("" when there is none); each call sees only intents started since the previous
        // one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction() == null ? "" : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    void managerStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the screen reads the new status when it is created.
        app.getSharedPreferences("com.dalvator.songs.Podcast37829.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void theManagerStatusDecidesWhatTheScreenAsksOfIt() throws Exception {
        // busy expanding: the list comes by broadcast, with the progress shown meanwhile
        managerStatus(PlaylistStatus.EXPANDING);
        open();
        // While the manager is expanding, the screen neither asks for LOAD nor clears the
        // progress.
        assertFalse(started().contains("LOAD"));
        assertTrue(progressShown());
        controller.pause().stop().destroy();
        // Drains what leaving started, so the next open's check sees only its own intents.
        started();
        // busy loading: no progress
        managerStatus(PlaylistStatus.LOADING);
        open();
        assertFalse(started().contains("LOAD"));
        assertFalse(progressShown());
        controller.pause().stop().destroy();
        started();
        // idle: the saved list is loaded; the list is saved on leaving unless the manager is saving or expanding
        managerStatus(PlaylistStatus.SAVED);
        open();
        assertTrue(started().contains("LOAD"));
        // Stopping with the manager SAVED starts SAVE; after a restart, the SAVING status keeps
        // the next stop from starting it again.
        controller.pause().stop();
        assertTrue(started().contains("SAVE"));
        controller.restart().start();
        started();
        managerStatus(PlaylistStatus.SAVING);
        controller.stop();
        assertFalse(started().contains("SAVE"));
    }
}
