/*
 * Robolectric tests for the Podcast37829 episode screen, opened with a TRACK_INDEX extra over a
 * three-track playlist that setUp builds from resource arrays and places in the manager's static
 * slot. AudioService and AudioCacheService are bound through SystemServices. After each user
 * action, system.run is given the condition the step waits for, while the started services run.
 * For the download tests, serveSlowEpisodes replaces the host with one that stalls each response
 * at 2.5 MiB until the release latch opens, so an in-progress download can be observed and
 * cancelled. Menus are built as RoboMenus, and for a context menu a proxy passes them off as a
 * ContextMenu.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Podcast37829_Episode as Podcast37829 opens it (playlist expanded against the stand-in host and put
 * in the manager's slot, TRACK_INDEX extra), with AudioService and AudioCacheService bound and the
 * services it starts run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37829EpisodeTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SystemServices system = new SystemServices();
    PodcastHost host;
    Playlist playlist;
    AudioService audio;
    AudioCacheService cache;
    Podcast37829_Episode screen;
    /**
     * One countDown opens it for every held response; the tests call it only after checking the
     * stalled state.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast37829/podcast_playlist_2", "More Songs Podcast");
        // Set before build(), so the playlist names Podcast37829_Episode as the screen for its
        // episodes.
        builder.episodeClassName = "com.dalvator.songs.Podcast37829_Episode";
        playlist = builder.addTracks(app, R.array.Podcast37829_track_files, R.array.Podcast37829_track_titles,
                R.array.Podcast37829_track_descriptions, R.array.Podcast37829_track_types).build();
        for (int i = 0; i < playlist.size(); i++) {
            // Gives each of the playlist's URIs a 60 s duration with no preparation delay, long
            // enough for the 30 s seek.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Podcast37829_PlaylistManager.setCurrentPlaylist(playlist);
        audio = system.bind(AudioService.class, "com.dalvator.songs.audio.action.START");
        cache = system.bind(AudioCacheService.class, "com.dalvator.songs.AudioCache.action.START");
        // Describes the screen at the moment of a check as its status line plus the latest toast.
        system.state = () -> "status " + text(R.id.status_text) + "; toast " + ShadowToast.getTextOfLatestToast();
    }

    @After
    public void tearDown() {
        system.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast37829_cache.dat", null);
        host.stop();
    }

    /** In place of the host: episodes padded to 3 MiB that stop after 2.5 MiB until release opens. */
    void serveSlowEpisodes() throws IOException {
        host.stop();
        // Episodes are padded to 3 << 20 = 3,145,728 bytes and held at 5 << 19 = 2,621,440 bytes,
        // that is 3 MiB and 2.5 MiB.
        host = new PodcastHost(PodcastHost.PORT, PodcastHost.FILES).typed().sized(3 << 20).hold("/", release, 5 << 19).listen();
    }

    /** Opens the screen as Podcast37829.onItemClick does. */
    void open(int index) {
        Intent intent = new Intent(app, Podcast37829_Episode.class);
        // Same flags and extra as the list's item click, so the screen reads its track the way it
        // does in the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        screen = Robolectric.buildActivity(Podcast37829_Episode.class, intent).setup().get();
        // An always-true condition runs the services started by opening once, before the test
        // looks at the screen.
        system.run(() -> true);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheEpisode() {
        open(1);
        AudioItem item = playlist.getItem(1);
        assertEquals("Covers and Rarities", text(R.id.title_text));
        // TRACK_INDEX 1 is shown one-based as "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        // Recomputed here with the same minimum resolution and flags, so the check does not depend
        // on the day the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse(item.date).getTime(), System.currentTimeMillis(),
                60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertTrue(shown(R.id.date_text));
        assertEquals("Episode 2 of More Songs Podcast: covers and rarities.", text(R.id.description_text));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /** Lets time pass on the main looper (the services' position updates, the screen's timers). */
    void pass(long millis) {
        // Advances the clock, then runs the services the elapsed time started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run(() -> true);
    }

    void click(int id) {
        // performClick returns false when the view has no click listener, so a button without a
        // handler fails here.
        assertTrue(screen.findViewById(id).performClick());
        system.run(() -> true);
    }

    @Test
    public void playStreamsPausesSeeksStopsRewindsAndFollowsTheService() {
        open(1);
        click(R.id.play);
        assertTrue(audio.isStreaming());
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        pass(1000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // After 1000 ms of playback the seek bar and the current time must both have followed the
        // service's position.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));

        seekBar.setProgress(30000);   // the user drags the bar
        // setProgress alone does not report a user drag, so the listener is called with fromUser
        // true as a real drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pass(1000);
        assertTrue(audio.getPosition() >= 30000);
        assertTrue(text(R.id.time_current).startsWith("0:3"));
        shadowOf(screen).clickMenuItem(R.id.rewind);
        pass(1000);
        // Rewind returns to the start; after the further second of playback the position is still
        // below 2000 ms.
        assertTrue(audio.getPosition() < 2000);
        assertTrue(seekBar.getProgress() < 2000);
        assertTrue(text(R.id.time_current).startsWith("0:0"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        system.run(() -> true);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.status_text));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));

        // The service's next action moves to the third track; the screen must switch to that
        // track's title and number without user input.
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        system.run(() -> audio.isPlaying());
        assertEquals("First Takes", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }

    /** The settings' play mode set to download, on a device whose shared storage is mounted. */
    void downloadFirst() {
        // Download mode needs mounted shared storage; without it the screen's play mode could not
        // store the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlaysTheCachedFile() throws Exception {
        serveSlowEpisodes();
        downloadFirst();
        open(0);
        String uri = playlist.getUri(0);
        click(R.id.play);
        ProgressBar bar = screen.findViewById(R.id.download_progress);
        system.run(() -> bar.getVisibility() == View.VISIBLE);
        // The maximum is in KiB: 3,145,728 bytes / 1024 = 3072. The stall at 2,621,440 bytes gives
        // 2560, and the check allows 2048 to 2560.
        assertEquals(3072, bar.getMax());
        assertTrue(bar.getProgress() >= 2048 && bar.getProgress() <= 2560);
        // The status uses decimal megabytes: 3,145,728 bytes reads as 3.1 MB, and the stalled
        // amount as 2.x MB.
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading 2\\.\\d MB of 3\\.1 MB"));
        assertFalse(audio.isPlaying());

        release.countDown();
        system.run(() -> cache.isCached(uri));
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        // The cached file's path must also be known to ShadowMediaPlayer before playing it, or the
        // player could not prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        assertTrue(audio.isPlayingCachedFile());
        assertEquals("Playing", text(R.id.status_text));
    }

    /** The context menu of a long press on the play button: its entries, built as the framework does. */
    RoboMenu contextMenu() {
        RoboMenu items = new RoboMenu(screen);
        // RoboMenu is not a ContextMenu, so the proxy supplies one. Methods declared on
        // ContextMenu itself, such as the header setters, return the proxy, and every other call
        // is forwarded to the RoboMenu.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(items, args));
        // Built for the play button, the view the screen registers for long presses here.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return items;
    }

    List<String> entries(RoboMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    void choose(String entry) {
        RoboMenu menu = contextMenu();
        // An entry the menu does not offer gives index -1, so the lookup fails at once.
        MenuItem item = menu.getItem(entries(menu).indexOf(entry));
        assertTrue(screen.onContextItemSelected(item));
        system.run(() -> true);
    }

    /** The options menu as the screen builds it when the user opens it. */
    RoboMenu optionsMenu() {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // Both steps run, because item visibility is decided in onPrepareOptionsMenu rather than
        // when the items are created.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        serveSlowEpisodes();
        downloadFirst();
        open(0);
        click(R.id.play);
        system.run(() -> shown(R.id.download_progress));
        choose("Cancel download");
        // Released only after the cancel, so the held response ends and the cache can settle in
        // CANCELLED with no file kept.
        release.countDown();
        system.run(() -> cache.getItemState(playlist.getUri(0)) == CacheItem.CacheState.CANCELLED);
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        assertFalse(cache.isCached(playlist.getUri(0)));
    }

    @Test
    public void aDownloadedFileCanBeDeleted() {
        // Served by the normal host, so the download finishes and the file exists before the
        // delete.
        downloadFirst();
        open(2);
        String uri = playlist.getUri(2);
        click(R.id.play);
        system.run(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(optionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(optionsMenu().findItem(R.id.download).isVisible());
        choose("Delete download");
        system.run(() -> !file.exists() && text(R.id.status_text).equals("Deleted"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // After 4.5 s the transient "Deleted" line gives way to the cache's current state, which
        // shows as empty.
        pass(4500);
        assertEquals("", text(R.id.status_text));   // READY, as the cache has it now
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void goToCurrentTrackAndPreferencesOpenTheirScreens() {
        audio.setPlaylist(playlist);
        // Started directly on the service with track 2, so another episode is current when the
        // screen opens on track 0.
        audio.playerType = 2;
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.dalvator.songs.extra.TRACK_INDEX", 2), 0, 1);   // played from the list
        shadowOf(Looper.getMainLooper()).idle();
        open(0);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        // Go to current track switches this same screen to track 2 ("First Takes"), after which
        // the item hides because the shown track is the current one.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("First Takes", text(R.id.title_text));
        screen.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStatusLineShowsTheCacheStateOfTheEpisode() {
        open(1);
        List<String> shown = new ArrayList<>();
        // Walks every cache state in declaration order; the expected list pairs each state with
        // the status text the screen shows for it.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            cache.setItemState(playlist.getUri(1), state);
            system.run(() -> true);
            shown.add(text(R.id.status_text));
        }
        assertEquals(List.of("", "", "Queued", "Downloading", "Downloaded", "Cancelled", "Error", "Streaming", "Playing",
                "Paused", ""), shown);
    }

    @Test
    public void theMenusOfferWhatTheEpisodesStateAllows() {
        open(1);
        String uri = playlist.getUri(1);
        Map<String, List<String>> offered = new java.util.LinkedHashMap<>();
        // Only states reachable without playback are set directly; the cached, streaming and
        // paused rows come from a flag or from real clicks.
        for (CacheItem.CacheState state : new CacheItem.CacheState[] {CacheItem.CacheState.NONE,
                CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.CANCELLED}) {
            cache.setItemState(uri, state);
            offered.put(state.name(), entries(contextMenu()));
        }
        cache.setItemFlag(uri, true);
        cache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        offered.put("cached", entries(contextMenu()));
        cache.setItemFlag(uri, false);
        cache.setItemState(uri, CacheItem.CacheState.NONE);
        click(R.id.play);
        pass(1000);
        offered.put("streaming", entries(contextMenu()));
        click(R.id.pause);
        offered.put("paused", entries(contextMenu()));
        // Comparing the map's string keeps the state order from the LinkedHashMap. For example,
        // DOWNLOADING offers only Cancel download, while a cached file offers Play and Delete
        // download.
        assertEquals("{NONE=[Download and play, Download, Stream], QUEUED=[Cancel download, Stream], DOWNLOADING=[Cancel download], "
                + "CANCELLED=[Download and play, Download, Stream], cached=[Play, Delete download], "
                + "streaming=[Download and play, Download, Pause, Stop, Rewind], paused=[Download and play, Download, Stop, Rewind]}",
                offered.toString());
        // The options menu offers Download for the paused episode, which is not cached; Go to is for another track.
        RoboMenu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        for (int id : new int[] {R.id.cancel_download, R.id.delete, R.id.goto_current_track}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // The screen adds no share item to its options menu at all.
        assertEquals(null, menu.findItem(R.id.share));
    }
}
