/*
 * Runs each podcast's playlist manager service through its EXPAND, LOAD and SAVE jobs and checks
 * the broadcasts it sends, the playlist it leaves in its static slot, the status it records and
 * the JSON file it writes. Podcast holds everything that differs between the two managers, so
 * every scenario runs unchanged for both. Each job goes through manager(), which creates the
 * service and registers a receiver, then through handle() or a direct reflective onHandleIntent
 * call. The broadcast list is cleared before each job and the main looper is idled after it, so
 * the list holds exactly that job's local broadcasts. The slots are static and outlive a test, so
 * stopHost resets them.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The playlist managers' jobs as the list screens start them, against the stand-in podcast host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for both managers, while action and broadcast names carry the
     * podcast's name through prefix().
     */
    private static final String EXTRA = "com.dalvator.songs.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered in manager() fills this list. Because it is cleared before each job,
     * index 0 is that job's first broadcast and the last index is its final one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Left null by tests that need no network, which is why stopHost checks it.
     */
    private PodcastHost host;

    /** What differs between the two podcasts' managers. */
    private static final class Podcast {
        final String name;
        final Class<? extends IntentService> manager;
        /**
         * The order must match the extra keys in expandIntent: files, titles, descriptions, then
         * track types.
         */
        final int[] arrays;
        /**
         * Reads the manager's static current playlist, which the managers fill on EXPAND and LOAD.
         */
        final Supplier<Playlist> slot;
        final Consumer<Playlist> setSlot;
        /**
         * The two managers name this static reader differently, so it is passed in.
         */
        final Function<Application, PlaylistStatus> status;

        Podcast(String name, Class<? extends IntentService> manager, int[] arrays, Supplier<Playlist> slot,
                Consumer<Playlist> setSlot, Function<Application, PlaylistStatus> status) {
            this.name = name;
            this.manager = manager;
            this.arrays = arrays;
            this.slot = slot;
            this.setSlot = setSlot;
            this.status = status;
        }

        /**
         * Actions are prefix() + "action." + name and broadcasts are prefix() + "broadcast." +
         * name, for example
         * "com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_SAVED".
         */
        String prefix() {
            return "com.dalvator.songs." + name + ".PlaylistManager.";
        }
    }

    static final Podcast P31660 = new Podcast("Podcast31660", Podcast31660_PlaylistManager.class,
            new int[] {R.array.Podcast31660_track_files, R.array.Podcast31660_track_titles,
                    R.array.Podcast31660_track_descriptions, R.array.Podcast31660_track_types},
            Podcast31660_PlaylistManager::getCurrentPlaylist, Podcast31660_PlaylistManager::setCurrentPlaylist,
            Podcast31660_PlaylistManager::readStatus);
    static final Podcast P37829 = new Podcast("Podcast37829", Podcast37829_PlaylistManager.class,
            new int[] {R.array.Podcast37829_track_files, R.array.Podcast37829_track_titles,
                    R.array.Podcast37829_track_descriptions, R.array.Podcast37829_track_types},
            Podcast37829_PlaylistManager::getCurrentPlaylist, Podcast37829_PlaylistManager::setCurrentPlaylist,
            Podcast37829_PlaylistManager::getStatus);

    /**
     * Runs after every test. The slots belong to the manager classes rather than to this test
     * instance, so without the reset one test's playlist would be seen by the next.
     */
    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
        P31660.setSlot.accept(null);
        P37829.setSlot.accept(null);
    }

    /** Puts the partial playlist in the slot as the screen does and builds its EXPAND intent. */
    static Intent expandIntent(Podcast podcast) {
        // The partial playlist carries only an id and an episode class name; the EXPAND job fills
        // in its tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = podcast.name + "/podcast_playlist";
        builder.episodeClassName = "com.dalvator.songs." + podcast.name + "_Episode";
        podcast.setSlot.accept(builder.build());
        Intent intent = new Intent(podcast.prefix() + "action.EXPAND");
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        // keys[i] is paired with podcast.arrays[i], so the two arrays must stay in the same order.
        for (int i = 0; i < keys.length; i++) {
            intent.putExtra(EXTRA + keys[i], podcast.arrays[i]);
        }
        intent.putExtra(EXTRA + "FILENAME", podcast.name + "_playlist.json");
        // With this flag the job ends by saving, which is why the final broadcast is expected to
        // be PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private IntentService manager(Podcast podcast) {
        // The service is created but never started; its jobs are fed by calling onHandleIntent
        // reflectively, which runs them on the test thread.
        IntentService manager = Robolectric.buildIntentService(podcast.manager).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(podcast.prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is added on each call, so it collects only broadcasts sent after the
        // manager is built.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return manager;
    }

    /**
     * A negative maxAge leaves MAX_AGE_MILLISECS out so the manager applies its default; -1 is
     * used for that, while 0 is passed explicitly.
     */
    private void handle(IntentService manager, Podcast podcast, String action, long maxAge) throws Exception {
        Intent intent = new Intent(podcast.prefix() + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", podcast.name + "_playlist.json");
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        broadcasts.clear();
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so nothing reaches the list
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast(Podcast podcast) {
        // Fails with an index error if the job sent nothing.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Strips the prefix and "broadcast.", so the example action in prefix() becomes
        // "PLAYLIST_SAVED".
        return action.substring(podcast.prefix().length() + "broadcast.".length());
    }

    @Test
    public void eachManagerExpandsLoadsAndSavesItsPodcast() throws Exception {
        host = PodcastHost.start();
        for (Podcast podcast : new Podcast[] {P31660, P37829}) {
            IntentService manager = manager(podcast);
            broadcasts.clear();
            manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, expandIntent(podcast));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(podcast.prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals("PLAYLIST_SAVED", lastBroadcast(podcast));
            Playlist expanded = podcast.slot.get();
            assertEquals(3, expanded.size());
            // The expected first URI is the "-3" file, so the expanded playlist lists the
            // highest-numbered file first.
            assertEquals("http://localhost:8765/audio/" + podcast.name.toLowerCase() + "-3.wav", expanded.getUri(0));
            File file = app.getFileStreamPath(podcast.name + "_playlist.json");
            assertTrue(file.exists());

            handle(manager, podcast, "LOAD", -1);
            assertEquals("PLAYLIST_LOADED", lastBroadcast(podcast));
            assertEquals(PlaylistStatus.FRESH, podcast.status.apply(app));
            // LOAD replaces the slot with a new instance read from the file, equal in content but
            // not the same object.
            assertTrue(podcast.slot.get() != expanded && podcast.slot.get().isEqualTo(expanded));

            // A file saved 25 hours ago is over the default max age of 24 hours.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // 25 × 3600 × 1000 = 90,000,000 ms before now.
            json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            handle(manager, podcast, "LOAD", -1);
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(podcast));
            // Index 0 is the first broadcast, which carries the reason for the failure.
            assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // createLoadIntent asks for any age.
            handle(manager, podcast, "LOAD", 0);
            assertEquals(PlaylistStatus.FRESH, podcast.status.apply(app));

            assertTrue(file.delete());
            handle(manager, podcast, "LOAD", -1);
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(podcast));
            assertEquals(PlaylistStatus.NOT_FOUND, podcast.status.apply(app));

            // SAVE writes the playlist the slot still holds from the load with max age 0,
            // recreating the file that was just deleted.
            handle(manager, podcast, "SAVE", -1);
            assertEquals("PLAYLIST_SAVED", lastBroadcast(podcast));
            assertEquals(PlaylistStatus.SAVED, podcast.status.apply(app));
            assertTrue(file.exists());
        }
    }

    @Test
    public void aSavedFileWithNoTrackListIsNotLoadedAsAnError() throws Exception {
        // No host is started, because LOAD reads only the local file.
        for (Podcast podcast : new Podcast[] {P31660, P37829}) {
            IntentService manager = manager(podcast);
            // Fresh and valid JSON, but its playlist has no items: the loader gives no playlist and throws nothing.
            JSONObject playlist = new JSONObject().put("id", podcast.name + "/podcast_playlist").put("title", podcast.name);
            JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist);
            // getFilesDir is the directory that getFileStreamPath uses in the other tests, so the
            // manager finds this file.
            File file = new File(app.getFilesDir(), podcast.name + "_playlist.json");
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            handle(manager, podcast, "LOAD", -1);
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(podcast));
            // An empty track list is reported as ERROR_LOADING, unlike the STALE and NOT_FOUND
            // cases.
            assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, podcast.status.apply(app));
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // The host holds its response until this gate opens, and its requested latch shows the
        // worker has reached the network. Cancelling between those two points puts the cancel in
        // the middle of an expansion.
        CountDownLatch gate = new CountDownLatch(1);
        host = new PodcastHost(PodcastHost.PORT, PodcastHost.FILES).gate(gate).listen();
        final IntentService manager = manager(P37829);
        final Intent expand = expandIntent(P37829);
        // The expansion runs on its own thread because onHandleIntent blocks on the gated host,
        // and the test thread has to send CANCEL meanwhile.
        Thread worker = new Thread(() -> {
            try {
                manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, expand);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertTrue(host.requested.await(10, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand, not onHandleIntent, so it reaches the manager while
        // the worker is still inside its job.
        manager.onStartCommand(new Intent(P37829.prefix() + "action.CANCEL"), 0, 2);
        // Opens the gate only after the cancel, so the blocked download resumes into a job that is
        // already cancelled.
        gate.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, P37829.status.apply(app));
        assertEquals("ERROR", lastBroadcast(P37829));
        // The slot keeps the partial playlist with no tracks, and no file is saved.
        assertEquals(0, P37829.slot.get().size());
        assertFalse(app.getFileStreamPath("Podcast37829_playlist.json").exists());
    }

    @Test
    public void aFeedTheHostLacksEndsInErrorExpanding() throws Exception {
        // An empty temporary directory gives the host no feed to serve.
        host = new PodcastHost(PodcastHost.PORT, Files.createTempDirectory("empty-host").toFile()).listen();
        IntentService manager = manager(P31660);
        broadcasts.clear();
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, expandIntent(P31660));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", lastBroadcast(P31660));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, P31660.status.apply(app));
        // After a failed expansion the slot still holds the partial playlist rather than null.
        assertNotNull(P31660.slot.get());
    }
}
