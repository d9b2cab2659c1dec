/*
 * Opens the Podcast31660 episode screen on a playlist built from resources and drives it the way a
 * user would. AudioService and AudioCacheService are bound through SystemServices, and a
 * PodcastHost serves the feed and audio files. Each action is followed by system.run, which gets a
 * predicate when the test needs a state the services reach later and `() -> true` otherwise. The
 * release latch paces the downloads served by downloadFirst. The assertions read the screen's
 * views, the options and context menus, and the services' own state.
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
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.HashMap;
import java.util.Map;

/**
 * The episode screen of Podcast31660 as the list screen opens it: the expanded playlist in the
 * manager's slot, TRACK_INDEX in the intent, AudioService and AudioCacheService bound and the
 * services it starts run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31660EpisodeTest {
    final Application app = RuntimeEnvironment.getApplication();
    PodcastHost host;
    /**
     * Opened once by each of the two countDown calls; downloadFirst's host holds the audio bodies
     * on it, and tearDown opens it fully so no held response outlives the test.
     */
    final CountDownLatch release = new CountDownLatch(2);
    Playlist playlist;
    AudioService audio;
    AudioCacheService cache;
    /**
     * Binds and runs the services the screen starts, as described in the class comment.
     */
    final SystemServices system = new SystemServices();
    Podcast31660_Episode screen;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast31660/podcast_playlist_1", "Songs Podcast");
        builder.episodeClassName = "com.dalvator.songs.Podcast31660_Episode";
        // Three tracks from the Podcast31660 arrays; the tests open index 1 and expect it to show
        // "2 of 3".
        playlist = builder.addTracks(app, R.array.Podcast31660_track_files, R.array.Podcast31660_track_titles,
                R.array.Podcast31660_track_descriptions, R.array.Podcast31660_track_types).build();
        // Gives every data source the same media info, so the shadow media player can prepare
        // whatever URI it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = system.bind(AudioService.class, "com.dalvator.songs.audio.action.START", "com.dalvator.songs.audio.action.PLAY");
        cache = system.bind(AudioCacheService.class, "com.dalvator.songs.AudioCache.action.START");
        // Describes the status line and the latest toast; it is built fresh each time it is
        // called.
        system.state = () -> "status " + text(R.id.status_text) + ", toast " + ShadowToast.getTextOfLatestToast();
    }

    @After
    public void tearDown() {
        release.countDown();
        release.countDown();
        host.stop();
        // The ad the screen loaded is stopped along with the test's looper.
        AdManager.onActivityStop(screen);   // the ad the screen had loaded goes with the test's looper
        for (String name : new String[] {"audio_cache.dat", "Podcast31660_cache.dat"}) {
            // Clears both registered caches so the next test starts with none.
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Opens the screen on an episode as Podcast31660 does, with its playlist in the manager's slot. */
    Podcast31660_Episode open(int trackIndex) {
        // The screen reads its playlist from the manager's slot, so the slot is filled before the
        // activity is built.
        Podcast31660_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(app, Podcast31660_Episode.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("TRACK_INDEX", trackIndex);
        // setup() takes the activity through create, start and resume, so it is resumed before the
        // services run.
        screen = Robolectric.buildActivity(Podcast31660_Episode.class, intent).setup().get();
        // Lets the services the screen started at launch handle their intents before any
        // assertion.
        system.run(() -> true);
        return screen;
    }

    void play(Duration time) {
        // Advances the main looper's clock, which stands for playback time passing; 1200 ms reads
        // back as "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    String text(int id) {
        TextView view = screen.findViewById(id);
        // Any visibility other than VISIBLE reports "(gone)", so invisible and gone look the same
        // to the assertions.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
    }

    int seekBar() {
        // The tests compare this progress with milliseconds played, such as at least 1000 after
        // 1200 ms.
        return ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        system.run(() -> true);
    }

    @Test
    public void showsTheEpisodeTitleNumberDateDescriptionAndDuration() throws Exception {
        open(1);
        assertEquals("Songs of the Sea", text(R.id.title_text));
        // The shown number is 1-based: index 1 of three tracks reads "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        long date = DateParser.parse("Mon, 30 Nov 2026 09:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertEquals("Episode 2 of Songs Podcast: songs of the sea.", text(R.id.description_text));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("(gone)", text(R.id.artist_text));
    }

    @Test
    public void playStreamsThenPausesAndPlaysAgain() throws Exception {
        open(1);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        play(Duration.ofMillis(1200));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar() >= 1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(audio.getPosition() >= 1000);
    }

    @Test
    public void seekingMovesPlaybackAndRewindAndStopWork() throws Exception {
        open(1);
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag by the user would, so the screen asks
        // the service to seek to 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        system.run(() -> true);
        assertEquals(1500, audio.getPosition());
        play(Duration.ofMillis(1000));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar() >= 2000);

        shadowOf(screen).clickMenuItem(R.id.rewind);
        system.run(() -> true);
        assertEquals(0, audio.getPosition());
        // Without this extra second the bar could still show the position from before the rewind.
        play(Duration.ofMillis(1000));   // the next position the service reports
        assertTrue(seekBar() < 1000);
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        system.run(() -> true);
        assertTrue(audio.isStopped());
        assertEquals(0, seekBar());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSeekOrRewindWhilePausedHoldsOnPlay() throws Exception {
        open(1);
        click(R.id.play);
        play(Duration.ofMillis(1200));
        click(R.id.pause);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        system.run(() -> true);
        click(R.id.play);
        assertTrue(audio.getPosition() < 1000);

        click(R.id.pause);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        system.run(() -> true);
        click(R.id.play);
        assertTrue(audio.getPosition() >= 1500 && audio.getPosition() < 2000);
    }

    @Test
    public void theServicesTrackChangeShowsTheNewEpisode() throws Exception {
        open(1);
        click(R.id.play);
        // Sends the service's next action directly, not through the screen. The screen has to
        // follow the service from index 1 to index 2, which reads "3 of 3".
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        system.run(() -> true);
        assertEquals("Opening Night", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        assertEquals("Episode 1 of Songs Podcast: opening night.", text(R.id.description_text));
        assertEquals("Streaming", text(R.id.status_text));
    }

    /**
     * Play in download mode, and the episode files served as 4 MB files (progress is reported
     * every 2 MiB): 1 kB at once, up to 2.5 MB at the first count down of release, the rest at the second.
     */
    void downloadFirst() throws Exception {
        // Switches the default play mode to download, so Play caches the file instead of streaming
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Reports external storage as mounted so there is somewhere to put the cached file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.stop();
        // Replaces the default host with one that serves 4,000,000-byte files and holds each
        // response on release, as the method comment describes.
        host = new PodcastHost(PodcastHost.PORT, PodcastHost.FILES).typed().sized(4000000).hold("/", release, 1000, 2500000).listen();
    }

    /** Long-presses the player buttons and returns the context menu's items. */
    List<String> contextMenu() {
        screen.findViewById(R.id.buttons).performLongClick();
        // The long press shows an AlertDialog, and its list adapter gives the item titles in
        // display order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        return titles;
    }

    void contextItem(String title) {
        int position = contextMenu().indexOf(title);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Looks the item up by title, so a title missing from the menu gives position -1 and no
        // item.
        items.performItemClick(items.getChildAt(position), position, position);
        system.run(() -> true);
    }

    /** The options menu as the screen builds it when the user opens it. */
    Menu optionsMenu() {
        Menu menu = new RoboMenu(screen);
        // The menu is built and prepared by hand because the tests read item visibility rather
        // than clicking the items.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    ProgressBar progressBar() {
        return screen.findViewById(R.id.download_progress);
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlaysTheCachedFile() throws Exception {
        downloadFirst();
        open(1);
        click(R.id.play);
        system.run(() -> text(R.id.status_text).equals("Downloading"));
        release.countDown();
        system.run(() -> text(R.id.status_text).startsWith("Downloading "));
        // The first report comes after 2 MiB, 2,097,152 bytes, which reads 2.1 MB against the
        // 4,000,000-byte total of 4.0 MB.
        assertEquals("Downloading 2.1 MB of 4.0 MB", text(R.id.status_text));   // first report after 2 MiB
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        // The bar counts KiB: the max is 4,000,000 / 1024 = 3906. Integer division by 8 and back
        // tolerates a report slightly past 2048; for example, 2050 / 8 * 8 = 2048.
        assertEquals(2048, progressBar().getProgress() / 8 * 8);
        assertEquals(3906, progressBar().getMax());
        assertFalse(audio.isPlaying());

        // The second opening lets the rest of the file through, so the download can finish.
        release.countDown();
        system.run(() -> text(R.id.status_text).equals("Downloaded"));
        assertEquals(View.GONE, progressBar().getVisibility());
        // Once downloaded, Play uses the cached file and the status reads "Playing", not
        // "Streaming".
        click(R.id.play);
        assertTrue(audio.isPlayingCachedFile());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        downloadFirst();
        open(1);
        click(R.id.play);
        system.run(() -> text(R.id.status_text).equals("Downloading"));
        contextItem("Cancel download");
        assertEquals("Cancelled", text(R.id.status_text));
        assertEquals(View.GONE, progressBar().getVisibility());
        // Both openings come after the cancel, so the download the host was holding finishes on
        // its own.
        release.countDown();
        release.countDown();
        // Waits until the downloader service exists and the cache has recorded the cancel;
        // checking earlier could see a state from before the cancel.
        system.run(() -> system.services.containsKey(FileDownloader.class.getName()) && cache.getItemState(playlist.getUri(1)) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(playlist.getUri(1)));
        assertEquals("Cancelled", text(R.id.status_text));
    }

    @Test
    public void aDownloadedFileCanBeDeleted() throws Exception {
        downloadFirst();
        // Both openings come before the screen opens, so the download runs to the end without
        // stopping.
        release.countDown();
        release.countDown();
        open(1);
        click(R.id.play);
        system.run(() -> text(R.id.status_text).equals("Downloaded"));
        File file = new File(cache.getFilePath(playlist.getUri(1)));
        assertTrue(file.exists());
        // A cached episode offers Delete in the options menu and hides Download.
        assertTrue(optionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(optionsMenu().findItem(R.id.download).isVisible());

        contextItem("Delete download");
        system.run(() -> text(R.id.status_text).equals("Deleted"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(playlist.getUri(1)));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndPreferencesOpenTheirScreens() throws Exception {
        // Puts the service on track 0 before the screen opens on track 1, so the screen is showing
        // an episode other than the one playing.
        audio.setPlaylist(playlist);   // the list screen plays the first episode
        audio.setActive(true);
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.dalvator.songs.extra.TRACK_INDEX", 0).putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2));
        system.run(() -> audio.isPlaying());
        open(1);
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(optionsMenu().findItem(R.id.download).isVisible());   // the shown episode is not cached

        // Going to the current track switches the screen to index 0 and shows Pause because it is
        // playing. The menu item then hides, since the shown episode is now the current one.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        system.run(() -> true);
        assertEquals("Late Session", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());

        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The preferences item starts PodcastPreferences, which is read from the next started
        // activity.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStatusLineNamesEachCacheState() throws Exception {
        open(1);
        Map<CacheItem.CacheState, String> shown = new HashMap<>();
        // Sets each cache state on the shown episode's URI and records the status line that
        // results; NONE, READY and STOPPED all show an empty line.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            cache.setItemState(playlist.getUri(1), state);
            system.run(() -> true);
            shown.put(state, text(R.id.status_text));
        }
        assertEquals(Map.ofEntries(Map.entry(CacheItem.CacheState.NONE, ""), Map.entry(CacheItem.CacheState.READY, ""),
                Map.entry(CacheItem.CacheState.QUEUED, "Queued"), Map.entry(CacheItem.CacheState.DOWNLOADING, "Downloading"),
                Map.entry(CacheItem.CacheState.DOWNLOADED, "Downloaded"), Map.entry(CacheItem.CacheState.CANCELLED, "Cancelled"),
                Map.entry(CacheItem.CacheState.ERROR, "Error"), Map.entry(CacheItem.CacheState.STREAMING, "Streaming"),
                Map.entry(CacheItem.CacheState.PLAYING, "Playing"), Map.entry(CacheItem.CacheState.PAUSED, "Paused"),
                Map.entry(CacheItem.CacheState.STOPPED, "")), shown);
    }

    @Test
    public void theContextMenuOffersWhatTheEpisodesStateAllows() throws Exception {
        open(1);
        String uri = playlist.getUri(1);
        // The menu offered for an episode that is neither cached nor playing.
        assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu());
        cache.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of("Cancel download"), contextMenu());
        cache.setItemState(uri, CacheItem.CacheState.NONE);
        // The state goes back to NONE before streaming, because while it read DOWNLOADING the menu
        // offered only the cancel.
        contextItem("Stream");
        play(Duration.ofMillis(1200));
        // Once playing, Pause, Stop and Rewind are added, and Pause drops out again after it is
        // chosen.
        assertEquals(List.of("Download and play", "Download", "Pause", "Stop", "Rewind"), contextMenu());
        contextItem("Pause");
        assertEquals(List.of("Download and play", "Download", "Stop", "Rewind"), contextMenu());
        cache.setItemFlag(uri, true);   // downloaded
        // Once downloaded, the download entries give way to Play and Delete download.
        assertEquals(List.of("Play", "Stop", "Rewind", "Delete download"), contextMenu());
    }
}
