/*
 * Tracks the download and cache state of audio files in an AudioCacheMap and drives helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with intents.
 * Four inner receivers take their local broadcasts, update the map and the service's own
 * bookkeeping, and re-announce results as AudioCache.broadcast actions. The shared state is the
 * activeDownloads counter with the foreground notification, the downloadingUrls set, the saving,
 * loading and pending file names that allow one save and one load per name at a time, and
 * lastChangeTime against lastSaveTime, which decides whether a save is needed. A static registry
 * maps cache file names to maps so other components can reach them by name. onCreate must run
 * first, since it creates the broadcast manager and registers the receivers. When the last active
 * download ends, the service saves if anything changed and leaves the foreground.
 */
package com.dalvator.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached two ways that share the same fields: as a started service through onStartCommand
 * actions, and as a bound service through onBind, whose clients call the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to every AudioCacheMap created in this class and
     * returned by getDefaultSize.
     */
    private final static int DEFAULT_CACHE_MAP_SIZE = 1024;

    /**
     * Static, so it outlives a single service instance within the process. registerCache creates
     * it lazily and findCache reads it. A ConcurrentHashMap cannot hold null values, which is why
     * registerCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch accepts an event only when FROM_URI is non-empty and the event either names
         * the current cache file or refers to a URI already in the map. Events for unknown URIs of
         * another file are ignored, except for the forwarding of DOWNLOADED below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startDownload stamps currentFilename into the downloader intent, and the downloader
            // echoes it back. Example: a download starts while "a.cache" is current, then
            // activateCache("b.cache") runs; the later DOWNLOADED event still carries "a.cache",
            // so forCurrentFile is false.
            boolean forCurrentFile = false;
            String cacheFileName = intent.getStringExtra("com.dalvator.songs.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null && cacheFileName.equals(currentFilename))
                forCurrentFile = true;
            if ("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.containsItem(fromUri))) {
                    String path = intent.getStringExtra(
                            "com.dalvator.songs.extra.TO_PATH");
                    // Recording the URL here as well lets a later end event pass the isDownloading
                    // check and take back the counter increment.
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.containsItem(fromUri))) {
                    String path = intent.getStringExtra(
                            "com.dalvator.songs.extra.TO_PATH");
                    // The item is flagged as cached before its state becomes DOWNLOADED, so a
                    // listener reacting to that state already sees the flag set.
                    cache.setCached(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The caller's PendingIntent travels inside the downloader's broadcast. A
                    // cancelled PendingIntent is swallowed so the rest of the bookkeeping still
                    // runs.
                    boolean bAutoplay = intent.getBooleanExtra("com.dalvator.songs.extra.AUTOPLAY", false);
                    if (bAutoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        "com.dalvator.songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException canc) {}
                        }
                    }
                    // Must be computed before the URL is removed below, because isDownloading
                    // returns false once the URL is gone from the set.
                    boolean bDecrement = forCurrentFile || isDownloading(fromUri);
                    // The set is dropped when it empties. markDownloading recreates it on demand,
                    // and isDownloading treats null as empty.
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Decrement number of active downloads and stop the service if 0
                    if (bDecrement) {
                        // Pairs with the increment in startDownloadForeground. Example: two
                        // downloads start, so the count is 2; the first DOWNLOADED leaves 1 and
                        // the service stays in the foreground; the second reaches 0, which starts
                        // a save if needed and removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;    // For safety
                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }
                    }
                }
                if (!forCurrentFile) {
                    // The download belongs to another cache file; have that file updated
                    String path = intent.getStringExtra("com.dalvator.songs.extra.TO_PATH");
                    // All three values are needed by AudioCacheUpdater. A missing cache file name,
                    // URI or path means nothing is forwarded.
                    if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null &&
                            !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        // The original extras are copied first and then overwritten with the cache
                        // file name, KEY and PATH that the updater uses. The updater's later SAVED
                        // broadcast comes back through AudioCacheUpdaterReceiver, which decrements
                        // the counter only if the URL is still in downloadingUrls.
                        Intent cacheIntent = new Intent("com.dalvator.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            cacheIntent.putExtras(intent.getExtras());
                        cacheIntent.putExtra("com.dalvator.songs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        cacheIntent.putExtra("com.dalvator.songs.extra.KEY", fromUri);
                        cacheIntent.putExtra("com.dalvator.songs.extra.PATH", path);
                        // ContextCompat uses startForegroundService on Android O and later and
                        // plain startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                    }
                }
            }
            if ("com.dalvator.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.containsItem(fromUri))) {
                    // A missing TOTAL_BYTES or PROGRESS_BYTES extra reads as 0. Both values are
                    // cast to int for the notification's progress bar.
                    long lProgress = intent.getLongExtra(
                            "com.dalvator.songs.extra.PROGRESS_BYTES", 0);
                    long lSize = intent.getLongExtra(
                            "com.dalvator.songs.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra(
                            "com.dalvator.songs.extra.TO_PATH");
                    // The file name is whatever follows the last '/', or the last '\' if there is
                    // no slash. Example: "/data/cache/x.mp3" gives "x.mp3". A path with neither
                    // separator is shown whole.
                    if (path != null) {
                        int nPos = path.lastIndexOf('/');
                        if (nPos < 0)
                            nPos = path.lastIndexOf('\\');
                        if (nPos >= 0)
                            fileName = path.substring(nPos+1);
                        else
                            fileName = path;
                    }
                    // The shared builder keeps the title and icon set in getNotificationBuilder;
                    // only the text and the progress bar change here.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress(
                                            (int)lSize,
                                            (int)lProgress,
                                            false)
                                    .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            if ("com.dalvator.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.containsItem(fromUri))) {
                    // The state is set for any accepted URI, but the counter is only touched for
                    // downloads of the current file or downloads this service tracked.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        // Decrement number of active downloads and stop the service if 0
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;    // For safety
                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }
            if ("com.dalvator.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.containsItem(fromUri))) {
                    // broadcastError(String) puts the downloader's message into the FILE extra.
                    // Without a message, FILE is sent empty.
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.dalvator.songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else
                        broadcastError();
                    if (forCurrentFile || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        // Decrement number of active downloads and stop the service if 0
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;    // For safety
                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to events naming savingFilename. Each of the three outcomes clears it so the
     * same file can be saved again, then starts a load that was queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvator.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Moving lastSaveTime to the save's start makes isChanged false until the next
                    // status change, while changes made during the save still count.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFilename = "";
                    // startLoading clears pendingFilename itself only when it actually starts a
                    // load. The explicit reset also covers the case where that file is already
                    // being loaded and startLoading does nothing.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // lastSaveTime is left unchanged on cancel and error, so isChanged stays true and the
            // next saveIfChanged tries again.
            if ("com.dalvator.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.dalvator.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // The no-arg form sends an empty FILE extra, so listeners cannot tell which
                    // save failed from this broadcast.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE splits two flows. In the merge flow, started by loadAndMerge, another
     * file's map is folded into the active one and that file is deleted. In the normal flow,
     * started by startLoading, the loaded map becomes the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvator.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.dalvator.songs.extra.MERGE_AND_DELETE", false);
                    if (bMergeAndDelete) {
                        boolean notify = false;
                        // When the loaded name is the current file, nothing happens and no LOADED
                        // broadcast is sent.
                        if (!fileName.equals(currentFilename)) {
                            // Merge with the current cache and assign the property
                            AudioCacheMap loadedCache = findCache(fileName);
                            if (loadedCache != null) {
                                // Maps taken from the registry may carry another instance's
                                // listeners or none. Reattaching them routes this map's status
                                // changes and deletions through this service.
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = broadcastListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.merge(cache);
                                }
                                // The merged map replaces the active one and is registered under
                                // the current name. The merged content is therefore saved to the
                                // current file, not to the file that was read.
                                cache = loadedCache;
                                registerCache(currentFilename, cache);
                                // Delete the file
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The file is deleted on a CacheDeleteTask and its result is
                                    // ignored. markNotFound then keeps loadAndMerge from
                                    // requesting this name again, and the registry entry is
                                    // removed.
                                    CacheDeleteTask task = new CacheDeleteTask(
                                            new CacheDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                    // Result is ignored
                                                }
                                            });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                notify = true;
                            }
                        }
                        if (notify) {
                            // Bumping lastChangeTime makes isChanged true, so the next
                            // saveIfChanged writes the merged content out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load is applied only if its file is still the current one. A load that
                        // finishes after activateCache switched to another name changes nothing.
                        if (fileName.equals(currentFilename)) {
                            // Use the loaded cache
                            selectCache(fileName, true/*merge*/);
                            // No need to load again if another one was enqueued
                            if (fileName.equals(pendingFilename))
                                pendingFilename = "";   // Done
                            // Counts the load as a change relative to lastSaveTime, so a later
                            // saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load this service is waiting for is reported. Cancellations of merge loads
            // are ignored because loadAndMerge never sets loadingFilename.
            if ("com.dalvator.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            if ("com.dalvator.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.dalvator.songs.extra.MERGE_AND_DELETE", false);
                // In the merge flow a missing file is only recorded in preferences, with no
                // broadcast; markNotFound ignores a null or empty name.
                if (bMergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.dalvator.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.dalvator.songs.extra.MERGE_AND_DELETE", false);
                // Merge-flow errors are dropped silently. Unlike FILE_NOT_FOUND, the name is not
                // recorded, so a later loadAndMerge asks for it again.
                if (bMergeAndDelete)
                    return;
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the end of downloads whose result was written into another cache file by
     * AudioCacheUpdater. The URI arrives in the KEY extra, and the counter is decremented only
     * when the URL is still tracked in downloadingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvator.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.dalvator.songs.extra.PATH");
                boolean bAutoplay = intent.getBooleanExtra("com.dalvator.songs.extra.AUTOPLAY",
                        false);
                // As in FileDownloaderReceiver, the PendingIntent from the original download
                // intent is fired here, because the updater intent was built from a copy of those
                // extras.
                if (bAutoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.dalvator.songs.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException canc) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a URL this service still tracks
                // takes back its counter increment.
                if (isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Decrement number of active downloads and stop the service if 0
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;    // For safety
                        saveIfChanged();
                        stopForeground(true /* remove notification */);
                    }
                }
                else
                    broadcastDownloaded(fromUri, path);
            }
            // CANCELLED and ERROR only do bookkeeping here and send no AudioCache broadcast of
            // their own.
            if ("com.dalvator.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    // Decrement number of active downloads and stop the service if 0
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;    // For safety
                        saveIfChanged();
                        stopForeground(true /* remove notification */);
                    }
                }
            }
            if ("com.dalvator.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.dalvator.songs.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    // Decrement number of active downloads and stop the service if 0
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;    // For safety
                        saveIfChanged();
                        stopForeground(true /* remove notification */);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper relies on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloader starts not yet matched by an end event. It is clamped at 0 whenever it
     * reaches or passes zero.
     */
    private int activeDownloads;
    private String currentFilename = "";    // The cache used by this service
    private String savingFilename;          // The file currently being saved, if any
    private String loadingFilename;         // The file currently being loaded, if any
    private String pendingFilename = "";    // The next file to be loaded, if any
    /**
     * Null means nothing is tracked. markDownloading creates the set on demand.
     */
    private Set<String> downloadingUrls;    // URLs for which downloads were initiated
    private long lastChangeTime;            // Time of last status change or load
    private long lastSaveTime;              // Time of last save to file
    private long saveStartTime;             // Time the running save was started


    /**
     * These fields are null while a receiver is unregistered. onCreate registers each receiver
     * only if its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates and reattached to maps taken from the registry. It
     * turns a deletion result into a DELETED broadcast, or an ERROR broadcast with a localized
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String fromUri, String filePath, boolean success) {
                    if (success)
                        broadcastDeleted(fromUri, filePath);
                    else
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, filePath));
                }
            };

    /**
     * Java runs field initializers in textual order, so deleteListener is already set here. Moving
     * this line above it would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_MAP_SIZE, deleteListener);

    private AudioCacheApi.StatusListener listener;

    /**
     * Attached as each active map's statusListener. Every status change bumps lastChangeTime,
     * which makes isChanged true, then broadcasts STATUS_CHANGE and finally notifies the optional
     * listener.
     */
    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first because the receivers below and every broadcast helper depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache directory is set statically on AudioCacheMap, so it applies to maps created
        // anywhere in the process, not just this one.
        AudioCacheMap.setCacheDir(getCacheDir().getPath());
        ConnectivityCheck.setContext(this);
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder. Low importance, hidden on the lock screen, and no badge,
        // lights or vibration keep progress updates quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the EMPTY instance with a fresh map before the status listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_MAP_SIZE, deleteListener);
        cache.statusListener = broadcastListener;
        // Register receivers
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.ERROR");
            // The filter lists the default category, so broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvator.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvator.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts as null; setting it to empty here puts it in the same idle
                // state that the saver receiver leaves behind after a save ends.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvator.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvator.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvator.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvator.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvator.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled once per start. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after it is killed.
        int result = START_NOT_STICKY;       // Do not restart if killed by the system
        String action = intent.getAction();
        if (action.equals("com.dalvator.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
            // Use the currently assigned file name if intent does not contain the filename
            if ((fileName == null || fileName.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
                fileName = currentFilename;
            // Without ONLY_IF_CHANGED the save always runs. With it, as requestSave sends, the
            // save runs only when isChanged is true.
            if (!intent.getBooleanExtra("com.dalvator.songs.extra.ONLY_IF_CHANGED", false) ||
                    isChanged())
                saveCacheFile(fileName);
        }
        else if (action.equals("com.dalvator.songs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
            // Use the currently assigned file name if intent does not contain the filename
            if ((fileName == null || fileName.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
                fileName = currentFilename;
            // Loading does not change currentFilename. The result is applied only if the name
            // equals currentFilename when LOADED arrives.
            startLoading(fileName);
        }
        else if (action.equals("com.dalvator.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.dalvator.songs.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra(
                    "com.dalvator.songs.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra(
                    "com.dalvator.songs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.dalvator.songs.extra.AUTOPLAY_INTENT");
            // The return value of startDownload is ignored on this path, so an offline request
            // fails without any broadcast.
            startDownload(fromUri, bOverwrite, bAutoplay, pendingIntent);
        }
        else if (action.equals("com.dalvator.songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.dalvator.songs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return result;
    }

    /**
     * Each call increments the counter, and every end event must decrement it once.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        // The id is shared with the PROGRESS updates, which replace this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFilename. While no file is assigned, the name is empty and startSaving does
     * nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFilename, cache);

        }
    }

    private void saveCacheFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Skips only if the same file is already being saved. A save of another file can start
     * meanwhile, and savingFilename then tracks only the newest one, so only that save's SAVED
     * event updates lastSaveTime.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            // Registering first makes the map findable through findCache before the saver starts;
            // the intent itself carries only the file name.
            registerCache(fileName, cache);
            saverIntent.putExtra("com.dalvator.songs.extra.FILENAME", fileName);
            savingFilename = fileName;
            // Read by the SAVED handler. Changes made after this moment stay newer than the
            // resulting lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * A load of a file already being loaded is skipped. loadingFilename is set before the loader
     * starts and is cleared by the loader receiver's outcomes.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            loaderIntent.putExtra("com.dalvator.songs.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, and a non-null map replaces
     * any earlier one under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    // Merge the cache in fileName with the current cache but do not switch over to it
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean found = false;
            // Check shared preferences for recent failures
            SharedPreferences prefs =
                    this.getSharedPreferences("AudioCacheService",
                            MODE_PRIVATE);
            if (prefs != null)
                found = prefs.getBoolean("notfound_" + fileName, false);
            if (!found && !fileName.equals(this.currentFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                loaderIntent.putExtra("com.dalvator.songs.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.dalvator.songs.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * With no registered map for fileName, a fresh empty map replaces the active one, so merge has
     * no effect, and a load is requested. With a registered map, its listeners are reattached, it
     * optionally absorbs the current tracks, and it becomes active. Both paths make fileName the
     * current file.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.findCache(fileName);
        if (newCache == null) {
            // Replace earlier cache with loaded file contents
            this.cache = new AudioCacheMap(DEFAULT_CACHE_MAP_SIZE, this.deleteListener);
            this.cache.statusListener = this.broadcastListener;
            // Register it
            AudioCacheService.registerCache(fileName, this.cache);
            // Load it
            startLoading(fileName);
        }
        else {  // Activate the cache and update this one in it
            // Reattach the listeners
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.broadcastListener;
            // Merge the list of tracks
            if (merge && this.cache != null && newCache != this.cache)
                newCache.merge(this.cache);
            this.cache = newCache;
        }
        this.currentFilename = fileName;
    }

    /**
     * fileName must not be null. Three cases: the same name returns at once; no name assigned yet
     * switches with merge so earlier tracks are kept; otherwise the current map is registered and
     * saved under its old name, then the switch happens without merge.
     */
    public final void activateCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFilename))
                    return; // Already active
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    // No cache assigned yet; keep its tracks in the new one
                    selectCache(fileName, true);
                    return;
                }
                // Save it
                AudioCacheService.registerCache(this.currentFilename, this.cache);
                saveCacheFile(this.currentFilename);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200 on SAVED, so
     * this returns false. A change at 1300, during or after that save, makes it true again.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so a URL is tracked at most once however often it is marked.
     */
    private void markDownloading(String fromUri) {
        if (downloadingUrls == null)
            downloadingUrls = new ArraySet<String>();
        downloadingUrls.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingUrls != null && fromUri != null && downloadingUrls.contains(fromUri);
    }

    /**
     * Never overwrites and passes no autoplay PendingIntent, so bAutoplay only reaches the
     * downloader as a flag.
     */
    public final boolean downloadIfNeeded(String fromUri, boolean bAutoplay) {
        return startDownload(fromUri, false, bAutoplay, null);
    }

    /**
     * Built once and reused, so text or progress set by a PROGRESS update stays on it until
     * changed. That is why startDownload resets the content text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);            // No need for timestamp
        }
        return notificationBuilder;
    }

    /**
     * Returns true when a download was already running, was started, or the file is already
     * present. It returns false otherwise, for example offline or with an empty URI. The
     * notification and the counter increment happen only when the downloader is started, whose end
     * event takes the increment back.
     */
    public final boolean startDownload(String fromUri, boolean bOverwrite, boolean bAutoplay,
                                         PendingIntent pendingIntent) {
        // An already-tracked URL returns true without starting a second downloader or raising the
        // counter again.
        if (isDownloading(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file still exists is reported as READY and ALREADY_IN_CACHE. If
            // the file is gone, the code falls through and downloads it again.
            if (!bOverwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                // Download again if the actual file does not exist
                if (new File(filePath).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;        // Done
                }
            }
            // With no network nothing is changed, not even the item state, and the method ends
            // with false.
            if (ConnectivityCheck.isNetworkAvailable()) {
                // Show as foreground service
                startDownloadForeground(getNotificationBuilder()
                                .setContentText("")
                                .build());      // Done
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before newFilePath is stored, so TO_PATH below reads
                // back the new path.
                new File(cache.getCacheDir()).mkdirs();
                String newPath = cache.newFilePath(fromUri);
                cache.setFilePath(fromUri, newPath);
                Intent downloaderIntent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                downloaderIntent.putExtra("com.dalvator.songs.extra.FROM_URI",
                        fromUri);
                downloaderIntent.putExtra("com.dalvator.songs.extra.TO_PATH",
                        cache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.dalvator.songs.extra.ACCEPT_HEADER",
                        "audio/*");
                downloaderIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY",
                        bAutoplay);
                // Ties the download to the cache file that is current now. FileDownloaderReceiver
                // compares the echoed value with currentFilename to tell whether a finished
                // download belongs to another file.
                downloaderIntent.putExtra("com.dalvator.songs.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloaderIntent.putExtra("com.dalvator.songs.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (pendingIntent != null)
                    downloaderIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                // bOverwrite only decides the cache check above. The downloader always receives
                // false here.
                downloaderIntent.putExtra("com.dalvator.songs.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.dalvator.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloaderIntent);
                // Marked only after the downloader has started. The end event of this download
                // then finds the URL in the set and decrements the counter.
                markDownloading(fromUri);
                return true;
            }
        }
        return false;   // Download not initiated
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Counter and set bookkeeping waits for
     * the downloader's CANCELLED broadcast, which matches as forCurrentFile because
     * currentFilename is sent along.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dalvator.songs.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.dalvator.songs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalvator.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when offline, even for a local file, and when the item is not cached. Returns
     * true in all other cases, including an empty stored path, where nothing changes.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityCheck.isNetworkAvailable()) {
            if (!cache.isCached(fromUri))
                return false;   // Delete not initiated
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // Deletion runs on a CacheDeleteTask. The callback resets the cached flag and
                    // sets READY only on success, otherwise it broadcasts an ERROR with the path.
                    CacheDeleteTask task = new CacheDeleteTask(
                            new CacheDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setCached(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                    task.execute(filePath);
                }
                else {  // File already deleted earlier?
                    // A file that is already missing is cleared from the map at once, with no
                    // DELETED broadcast.
                    cache.setCached(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Like the delegates below, this falls back to a neutral value (empty string,
     * CacheItem.empty(), false, -1 or NONE) when cache is null, which is the case after onDestroy.
     */
    public final String getCacheDirPath() {
        if (cache != null)
            return cache.getCacheDir();
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null)
            return cache.containsItem(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    public final void setItemFlag(String fromUri, boolean cached) {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    @Override
    public final int getItemProgress(String fromUri) {
        if (cache != null)
            return cache.getProgress(fromUri);
        return -1;
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final CacheItem.CacheState getItemState(String fromUri) {
        if (cache != null)
            return cache.getState(fromUri);
        return CacheItem.CacheState.NONE;
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(fromUri, state);
    }

    public final void setItemStateAt(String fromUri, int progress, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStateAt(fromUri, progress, state);
    }

    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (cache != null)
            return cache.getTempPath(fromUri);
        return "";
    }

    @Override
    public void onDestroy() {
        // Clean up
        if (downloaderReceiver != null) {
            // Receivers are unregistered first so no late broadcast can change state while the
            // service shuts down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save started here still uses the map, which startSaving registers under the current
        // name.
        saveIfChanged();
        if (cache != null) {
            // The map may remain in the static registry after this service is gone. Detaching the
            // listeners keeps it from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Broadcasting methods
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvator.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvator.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvator.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the cache file name, which is sent in the FILENAME extra.
     */
    final void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvator.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The three ERROR senders differ only in extras. This one sends an empty FILE. The String form
     * sends its text in FILE. broadcastErrorMessage sends the message in ERROR_MESSAGE and the URI
     * in FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvator.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvator.songs.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as the enum constant's name, not as a serialized enum.
        statusIntent.putExtra("com.dalvator.songs.extra.STATUS", state.name());
        statusIntent.putExtra("com.dalvator.songs.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * With a bound instance the save check runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED and no file name is sent, so onStartCommand falls back to that instance's
     * currentFilename.
     */
    static void requestSave(Context context,
                            AudioCacheService service) {
        if (service != null)
            service.saveIfChanged();
        else {
            Intent serviceIntent =
                    new Intent("com.dalvator.songs.AudioCache.action.SAVE_CACHE", null,
                            context.getApplicationContext(),
                            AudioCacheService.class);
            serviceIntent.putExtra("com.dalvator.songs.extra.ONLY_IF_CHANGED", true);
            context.startService(serviceIntent);
        }
    }

    /**
     * Stores the flag under "notfound_" plus the file name in the "AudioCacheService" preferences,
     * which is the key loadAndMerge reads. apply writes in the background. This class only sets
     * the flag and never clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    static int getDefaultSize() {
        return DEFAULT_CACHE_MAP_SIZE;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    // Have onRebind() called on later bindings
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same service instance in a new ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }
}
