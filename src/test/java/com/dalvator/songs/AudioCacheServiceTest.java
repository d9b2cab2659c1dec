/*
 * Tests the download cache through the routes the screens use: binding AudioCacheService, calling
 * its methods and starting its Intent actions, against a local PodcastHost serving
 * stubs/podcast-host. The broadcasts from FileDownloader and from the cache reach a single local
 * receiver that appends them to heard. The helpers actions, loaded, statuses and last read that
 * list, and tests clear it between phases so that later checks see only new broadcasts. Tests call
 * system.run with a condition to wait for. tearDown releases any held slow response, destroys the
 * services, clears the registered caches and stops the server, so no state carries into the next
 * test.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache as the screens use it: AudioCacheService bound and called, its Intent
 * actions started, against the stand-in podcast host served from stubs/podcast-host on a free
 * port. The services it starts are run as the system would: one instance per class, each intent
 * through onStartCommand, IntentServices on their worker threads, destroyed once they stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast action prefixes; actions() shortens them to "FileDownloader." or "AudioCache."
     * followed by the action name.
     */
    static final String FD = "com.dalvator.songs.FileDownloader.broadcast.";
    static final String AC = "com.dalvator.songs.AudioCache.broadcast.";
    static final String EXTRA = "com.dalvator.songs.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    /**
     * The cache file names that reported LOADED while bindCache connected, as a list string such
     * as "[Podcast31660_cache.dat]". bindCache sets it before it clears heard.
     */
    String loads;
    final BroadcastReceiver ear = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    final SystemServices system = new SystemServices();
    PodcastHost server;
    String host;
    /**
     * Holds the /slow/ responses after their first 1000 bytes. The cancel tests count it down, and
     * tearDown does so again so that no server thread is left waiting.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // the files of stubs/podcast-host; *.html as a 200 text/html page; /slow/x holds x after 1000 bytes
        server = new PodcastHost(0, PodcastHost.FILES).typed().hold("/slow/", slowRelease, 1000).listen();
        // Tests append paths such as "audio/..." directly to this base.
        host = server.url();
        // Services that call stopSelf are taken down, so a test can wait for a service class to
        // drop out of system.services.
        system.stopOnStopSelf = true;
        // Gives system a description of the broadcasts heard so far, built fresh each time it
        // asks.
        system.state = () -> "heard " + actions();
        IntentFilter filter = new IntentFilter();
        // Every action the tests read must be listed here; a broadcast that is not listed never
        // reaches heard.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(FD + a);
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(AC + a);
        // Every category on an intent must also be in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        destroyCaches();
        system.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
        // Clears the static registration of every cache file name the tests use, so a map loaded
        // in one test is not found by the next.
        for (String name : new String[] {"audio_cache.dat", "Podcast31660_cache.dat", "other.dat"})
            AudioCacheService.registerCache(name, null);
        server.stop();
    }

    /** Starts and binds the cache service as a screen does, and activates the caches as on connect. */
    AudioCacheService bindCache() {
        Intent start = new Intent("com.dalvator.songs.AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService service = system.get(AudioCacheService.class);
        system.start(start);
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(start)).serviceRef.get();
        bound.activateCache("audio_cache.dat");
        // The merge runs in AudioCacheLoader. The wait below lasts until that service has stopped,
        // so the merge is complete before any test reads states.
        bound.loadAndMerge("Podcast31660_cache.dat");
        system.run(() -> !system.services.containsKey(AudioCacheLoader.class.getName()));
        // Kept before heard is cleared; the persistence test compares it to see which files were
        // loaded.
        loads = loaded().toString();
        heard.clear();
        return bound;
    }

    void destroyCaches() {
        system.destroy(AudioCacheService.class);
    }

    /**
     * Shortens each heard broadcast, for example
     * "com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE" becomes "AudioCache.STATUS_CHANGE",
     * and adds "=" and the STATUS extra when it is present.
     */
    List<String> actions() {
        List<String> out = new ArrayList<>();
        for (Intent i : heard)
            out.add(i.getAction().replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1.")
                    + (i.hasExtra(EXTRA + "STATUS") ? "=" + i.getStringExtra(EXTRA + "STATUS") : ""));
        return out;
    }

    List<String> loaded() {
        List<String> out = new ArrayList<>();
        for (Intent i : heard)
            if (i.getAction().equals(AC + "LOADED"))
                out.add(i.getStringExtra(EXTRA + "FILENAME"));
        return out;
    }

    /**
     * The statuses reported for one uri, in the order they were broadcast; STATUS_CHANGE for other
     * files is left out.
     */
    List<String> statuses(String uri) {
        List<String> out = new ArrayList<>();
        for (Intent i : heard)
            if (i.getAction().equals(AC + "STATUS_CHANGE") && uri.equals(i.getStringExtra(EXTRA + "FILE")))
                out.add(i.getStringExtra(EXTRA + "STATUS"));
        return out;
    }

    /**
     * Scans from the end, so when an action is heard more than once the latest intent is returned;
     * null means it was not heard.
     */
    Intent last(String action) {
        for (int i = heard.size() - 1; i >= 0; i--)
            if (heard.get(i).getAction().equals(action))
                return heard.get(i);
        return null;
    }

    /**
     * An explicit intent to the cache service with the uri in FROM_URI, the form used for DOWNLOAD
     * and DELETE.
     */
    Intent cacheAction(String action, String uri) {
        Intent intent = new Intent("com.dalvator.songs.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedThenAlreadyInCache() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = host + "audio/podcast31660-1.wav";
        // Started through the application, so system delivers the intent through onStartCommand
        // rather than the test calling the bound instance.
        app.startService(cacheAction("DOWNLOAD", uri));
        system.run(() -> last(AC + "DOWNLOADED") != null);

        // The cache's own status sequence, separate from the FileDownloader broadcasts checked
        // below.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        List<String> seen = actions();
        assertTrue(seen.toString(), seen.indexOf("FileDownloader.DOWNLOADING") < seen.indexOf("FileDownloader.PROGRESS"));
        assertTrue(seen.toString(), seen.indexOf("FileDownloader.PROGRESS") < seen.indexOf("FileDownloader.DOWNLOADED"));
        // The last progress report carries the whole byte count, the length the byte comparison
        // below relies on.
        assertEquals(16044L, last(FD + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        File file = new File(last(AC + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(app.getCacheDir(), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast-host/audio/podcast31660-1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemState(uri));

        heard.clear();
        // A second DOWNLOAD of a cached uri answers with ALREADY_IN_CACHE and the existing path;
        // no FileDownloader run starts.
        app.startService(cacheAction("DOWNLOAD", uri));
        system.run(() -> last(AC + "ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), last(AC + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(null, last(FD + "DOWNLOADING"));

        heard.clear();
        app.startService(cacheAction("DELETE", uri));
        system.run(() -> last(AC + "DELETED") != null);
        assertEquals(file.getPath(), last(AC + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item is still known but returns to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getItemState(uri));
    }

    @Test
    public void statesAndPositionsSurviveAndTheScreenFileIsMergedOnce() throws Exception {
        String a = host + "audio/podcast31660-1.wav", b = host + "audio/podcast31660-2.wav", c = host + "audio/podcast37829-1.wav";
        // A map saved under the screen's own file name, as an earlier run would leave it; its
        // entries are expected to be merged once into audio_cache.dat.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStateAt(c, 9000, CacheItem.CacheState.STOPPED);
        old.setStateAt(a, 1000, CacheItem.CacheState.STOPPED);
        old.save(app.getFileStreamPath("Podcast31660_cache.dat"));

        AudioCacheService first = bindCache();
        assertTrue(loads, loads.equals("[Podcast31660_cache.dat]"));
        first.setItemStateAt(a, 42000, CacheItem.CacheState.PAUSED);
        first.setItemProgress(b, 7000);
        first.setItemState(b, CacheItem.CacheState.STOPPED);
        AudioCacheService.requestSave(app, first);
        system.run(() -> last(AC + "SAVED") != null);
        assertEquals("audio_cache.dat", last(AC + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The merged screen file is deleted after the save, which is why the second bind loads
        // only audio_cache.dat.
        system.run(() -> !app.getFileStreamPath("Podcast31660_cache.dat").exists());
        destroyCaches();
        // Dropping the map held in memory makes the second bind read the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);   // as in a new process

        AudioCacheService second = bindCache();
        assertEquals(42000, second.getItemProgress(a));
        assertEquals(CacheItem.CacheState.PAUSED, second.getItemState(a));
        assertEquals(7000, second.getItemProgress(b));
        assertEquals(CacheItem.CacheState.STOPPED, second.getItemState(b));
        // c came only from the merged file and still has its position after the restart.
        assertEquals(9000, second.getItemProgress(c));
        assertTrue(loads, loads.equals("[audio_cache.dat]"));   // nothing merged again
        // A uri the cache has never seen reports -1 progress.
        assertEquals(-1, second.getItemProgress(host + "audio/none.wav"));
    }

    @Test
    public void missingFileAndHtmlAnswerEndInError() throws Exception {
        AudioCacheService cache = bindCache();
        String missing = host + "audio/missing.wav";
        String page = host + "audio/page.html";
        cache.downloadIfNeeded(missing, false);
        system.run(() -> last(AC + "ERROR") != null);
        String message = last(FD + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // On a 404 the FileDownloader message starts with the status code, and the cache passes
        // that message on in its FILE extra.
        assertTrue(message, message.startsWith("404"));
        assertEquals(message, last(AC + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemState(missing));

        heard.clear();
        cache.downloadIfNeeded(page, false);
        system.run(() -> last(AC + "ERROR") != null);
        // The HTML page is refused by its content type; the item ends in ERROR and no file is
        // left.
        assertEquals("Unacceptable content-type.", last(AC + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemState(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelledDownloadsEndCancelled() throws Exception {
        AudioCacheService cache = bindCache();
        String running = host + "slow/audio/podcast31660-2.wav";
        String queued = host + "audio/podcast31660-3.wav";
        cache.downloadIfNeeded(running, false);
        // Waits until the server holds the slow response, so the running download is mid-transfer
        // when it is cancelled.
        system.run(() -> server.held.getCount() == 0);
        cache.downloadIfNeeded(queued, false);
        // The second uri waits behind the first, because FileDownloader is an IntentService and
        // handles one intent at a time.
        system.run(() -> cache.getItemState(queued) == CacheItem.CacheState.QUEUED);
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        system.run(() -> last(FD + "CANCELLED") != null);
        // Released only after CANCELLED was heard, so the cancel cannot be mistaken for a finished
        // transfer.
        slowRelease.countDown();
        system.run(() -> !system.services.containsKey(FileDownloader.class.getName()));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(running));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(queued));
        assertEquals(null, last(FD + "ERROR"));
        assertEquals(null, last(FD + "DOWNLOADED"));
        // The queued download never reached DOWNLOADING.
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(queued));
        // The partial file of the cancelled transfer is removed.
        assertFalse(new File(cache.getFilePath(running)).exists());
    }

    @Test
    public void cancelWithNoUriCancelsTheRunningDownload() throws Exception {
        AudioCacheService cache = bindCache();
        String running = host + "slow/audio/podcast31660-2.wav";
        cache.downloadIfNeeded(running, false);
        system.run(() -> server.held.getCount() == 0);
        // CANCEL with no FROM_URI; the CANCELLED broadcast still names the running uri.
        app.startService(new Intent("com.dalvator.songs.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        system.run(() -> last(FD + "CANCELLED") != null);
        slowRelease.countDown();
        system.run(() -> !system.services.containsKey(FileDownloader.class.getName()));
        assertEquals(running, last(FD + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(running));
    }

    @Test
    public void downloadAskedOfflineShowsNoDownloadNotification() throws Exception {
        AudioCacheService cache = bindCache();
        // With no active network, downloadIfNeeded returns false and posts no notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadIfNeeded(host + "audio/podcast31660-1.wav", false));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void downloadEndingAfterAnotherCacheIsActiveIsWrittenToItsOwnFile() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = host + "audio/podcast37829-2.wav";
        cache.downloadIfNeeded(uri, false);
        // Switches the active cache while the download runs. The wait also covers
        // AudioCacheUpdater, so the write to audio_cache.dat has finished before the file is read.
        cache.activateCache("other.dat");
        system.run(() -> last(AC + "DOWNLOADED") != null && !system.services.containsKey(AudioCacheUpdater.class.getName()));
        // The map that is now active does not receive the item.
        assertFalse(cache.containsItem(uri));
        AudioCacheMap own = new AudioCacheMap(1024, null);
        own.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(own.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, own.getState(uri));
        assertEquals(last(AC + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), own.getFilePath(uri));
    }

    @Test
    public void cacheMapStatesFilesMergeAndEviction() throws Exception {
        // newFilePath builds its paths under this directory.
        AudioCacheMap.setCacheDir(app.getCacheDir().getPath());
        List<String> told = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        // A capacity of 2 items; the listener records each evicted uri together with its delete
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        map.statusListener = (key, state) -> told.add(key + "=" + state);
        assertEquals(CacheItem.CacheState.NONE, map.getState("u1"));
        assertEquals(-1, map.getProgress("u1"));
        assertFalse(map.containsItem("u1"));
        map.setState("u1", CacheItem.CacheState.QUEUED);
        map.setStateAt("u1", 500, CacheItem.CacheState.PAUSED);
        // Each state change reaches statusListener, in order.
        assertEquals(List.of("u1=QUEUED", "u1=PAUSED"), told);
        assertEquals(500, map.getProgress("u1"));

        String path = map.newFilePath("http://host/a/ep.wav");
        assertEquals(app.getCacheDir(), new File(path).getParentFile());
        map.setFilePath("u1", path);
        map.setCached("u1", true);
        assertTrue(new File(path).createNewFile());
        // Once a file exists at the path, newFilePath for the same uri gives a different name.
        assertFalse(path.equals(map.newFilePath("http://host/a/ep.wav")));
        CacheItem item = map.getItem("u1");
        assertEquals(path, map.getFilePath("u1"));
        assertEquals(path, map.getFilePath(item.fileName));   // the screens pass the item's file name

        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setStateAt("u2", 800, CacheItem.CacheState.PLAYING);
        map.merge(newer);
        // This later change to 900 is overwritten by the older map merged next.
        map.setStateAt("u2", 900, CacheItem.CacheState.STOPPED);
        AudioCacheMap older = new AudioCacheMap(2, null);
        older.setStateAt("u2", 100, CacheItem.CacheState.NONE);
        map.merge(older);
        assertEquals(100, map.getProgress("u2"));   // the merged-in map wins
        // Merging leaves the merged-in map unchanged.
        assertEquals(800, newer.getProgress("u2"));
        assertTrue(map.isCached("u1"));

        map.setState("u3", CacheItem.CacheState.QUEUED);   // past the size: u1 and its file go
        assertFalse(map.containsItem("u1"));
        assertFalse(new File(path).exists());
        // Only u1 was evicted; u2 and u3 fit the capacity of 2.
        assertEquals(List.of("u1 true"), deleted);
    }

    /**
     * Records setTotalBytes as the negated total, then each progress value. It asks for a stop
     * when the report at list index stopAt arrives; -1 never stops.
     */
    static class Recorder implements HttpHelper.ProgressListener {
        final List<Long> reports = new ArrayList<>();
        final int stopAt;

        Recorder(int stopAt) {
            this.stopAt = stopAt;
        }

        @Override public int getReportThreshold() { return 4096; }
        @Override public void setTotalBytes(long totalBytes) { reports.add(-totalBytes); }
        @Override public boolean reportProgress(long progressBytes) {
            reports.add(progressBytes);
            // Index 0 holds the total, so with stopAt 1 the first progress report returns true.
            return reports.size() - 1 == stopAt;
        }
    }

    @Test
    public void progressThresholdAndRefusedContentTypes() throws Exception {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        FileDownloader.ProgressReporter reporter = downloader.new ProgressReporter("u", new Intent());
        // The threshold scales with the total: 100 MiB gives 5 MiB, and 10 MiB gives 2 MiB.
        reporter.setTotalBytes(100L * 1024 * 1024);
        assertEquals(5 * 1024 * 1024, reporter.getReportThreshold());
        reporter.setTotalBytes(10L * 1024 * 1024);
        assertEquals(2 * 1024 * 1024, reporter.getReportThreshold());

        String wav = host + "audio/podcast31660-1.wav";
        File file = new File(app.getCacheDir(), "t.wav");
        Recorder all = new Recorder(-1);
        HttpHelper.saveToFile(HttpHelper.openConnection(wav, "audio/*", null, 5000, 5000), file, all);
        assertEquals(-16044L, (long) all.reports.get(0));
        assertEquals(16044L, (long) all.reports.get(all.reports.size() - 1));
        // Starts at 2 because the step from the negated total to the first report is not a
        // progress step; the last report is excluded because the final chunk may be shorter than
        // 4096.
        for (int i = 2; i < all.reports.size() - 1; i++)
            assertTrue(all.reports.toString(), all.reports.get(i) - all.reports.get(i - 1) >= 4096);
        assertEquals(16044L, file.length());
        Recorder stop = new Recorder(1);
        HttpHelper.saveToFile(HttpHelper.openConnection(wav, "audio/*", null, 5000, 5000), file, stop);
        // Stopping at the first progress report leaves only the total and that report, and the
        // partial file is removed.
        assertEquals(2, stop.reports.size());
        assertFalse(file.exists());

        // Case is ignored: "TEXT/HTML" still refuses the text/html page.
        assertTrue(HttpHelper.hasUnacceptableContentType(
                HttpHelper.openConnection(host + "a.html", "audio/*", null, 5000, 5000), List.of("TEXT/HTML")));
        assertFalse(HttpHelper.hasUnacceptableContentType(
                HttpHelper.openConnection(wav, "audio/*", null, 5000, 5000), List.of("text/html")));
    }
}
