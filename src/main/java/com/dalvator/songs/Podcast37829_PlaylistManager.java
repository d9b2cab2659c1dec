package com.dalvator.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37829_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * mirrors the value last persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND branches check it around their long-running
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for both loading and saving; onDestroy tells the two apart by status, so a
     * save in progress is not marked cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /*
     * Holds the "current" playlist, shared between the service and other classes of the app.
     */
    private static Playlist currentPlaylist;
    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE intent will read.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Podcast37829_PlaylistManager() {
        super("Podcast37829_PlaylistManager");
    }

    /*
     * Service LifeCycle Methods--------------------------------------------------------------------------------------------------------------------------------
     */

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only through its state field, and only when it is still running
        // or pending and the status is not SAVING.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (
                this.loader.isRunning()
                || this.loader.isPending()
        )) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null
                && (
                this.expander.isRunning()
                || this.expander.isPending()
        )) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier job.
        if (intent != null
                &&
                "com.dalvator.songs.Podcast37829.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) this.expander.cancel();
            // Stopping leads to onDestroy, which cancels whatever loader or expander is still
            // active.
            this.stopSelf();
        }

        // CANCEL is still passed on and queued, so it reaches onHandleIntent later, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvator.songs.Podcast37829.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent sends 0, which
                // turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.dalvator.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends with ERROR_LOADING; the error broadcast then
                // carries no FILENAME extra when the value is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel that arrived during loading
                // reports CANCELLED_LOADING instead of a result.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent msg = new Intent();
                        msg.setAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist already sees the new playlist.
                        Podcast37829_PlaylistManager.currentPlaylist = playlist;
                        msg.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", filename);
                        msg.putExtra("com.dalvator.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else {
                    final Intent msg = new Intent();
                    msg.setAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader failed without throwing.
                    msg.putExtra("com.dalvator.songs.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                }
            }
            else if ("com.dalvator.songs.Podcast37829.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared current playlist; without one it fails
                // with ERROR_EXPANDING and no filename or id.
                Playlist fromPlaylist = Podcast37829_PlaylistManager.currentPlaylist;
                if (fromPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // A missing resource id extra becomes 0, which Resources.getStringArray rejects
                // with NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra("com.dalvator.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalvator.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalvator.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalvator.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String toFilename = intent.getStringExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME");
                // A null filename passes this empty-string test; savePlaylist then reports
                // ERROR_SAVING rather than writing.
                final boolean saveAfter = (!"".equals(toFilename) && intent.getBooleanExtra("com.dalvator.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist;
                // Checked before expanding, so work is skipped when a CANCEL arrived while this
                // intent waited in the queue.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, fromPlaylist.id);
                    return;
                } else {
                    playlist = this.expandPlaylist(
                                        fromPlaylist,
                                        this.getResources(),
                                        filesResId,
                                        titlesResId,
                                        descriptionsResId,
                                        trackTypesResId
                                );
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, fromPlaylist.id);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, before currentPlaylist is
                    // swapped for the expanded one.
                    AudioService.onPlaylistExpanded(fromPlaylist);
                    if (playlist != null) {
                        final Intent msg = new Intent();
                        msg.setAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast37829_PlaylistManager.currentPlaylist = playlist;
                        msg.putExtra("com.dalvator.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfter)
                        this.savePlaylist(playlist, toFilename);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, fromPlaylist.id);
                }
            }
            else if ("com.dalvator.songs.Podcast37829.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Podcast37829_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
            else if ("com.dalvator.songs.Podcast37829.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /*
     * Helper Methods
     */

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader is created for each load and stored in the field, so onStartCommand and
        // onDestroy can reach it to cancel.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from just before loading. With maxAge at one day (86,400,000 ms)
                // and a file timestamp two days old, age is 172,800,000, so the result is STALE
                // and null.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale; a
                    // maxAge of 0 or less accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                        // Called with the result even when getPlaylist returned null and the
                        // status became ERROR_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private Playlist expandPlaylist(
                                    Playlist fromPlaylist
                                ,   Resources resources
                                ,   int filesResId
                                ,   int titlesResId
                                ,   int descriptionsResId
                                ,   int trackTypesResId
    ) {
        Playlist result = null;

        if (fromPlaylist != null && resources != null) {
            // The builder keeps the source id and title, and the lines below copy description,
            // artwork, author and version, so only the tracks change.
            this.expander
                    = new Playlist.PlaylistBuilder(
                                fromPlaylist.id
                            ,   fromPlaylist.title
            );
            if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                this.expander.description = fromPlaylist.description;
                this.expander.artwork = fromPlaylist.artwork;
                this.expander.author = fromPlaylist.author;
                this.expander.version = fromPlaylist.version;
                // Tracks come from four parallel string arrays; setTracks returns the builder, so
                // build() is chained on it.
                result = expander.setTracks(
                                files
                            ,   titles
                            ,   descriptions
                            ,   trackTypes
                ).build();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist p, String filename) {
        // Any missing input ends with ERROR_SAVING and an error broadcast; nothing is written.
        if (p == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field with a loader that wraps the playlist; onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) return;

            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without an IOException.
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so a getStatus call made right
        // afterwards sees the new value.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.dalvator.songs.Podcast37829.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (prefs != null) editor = prefs.edit();
        if (editor != null) {
            editor.putString(prefName, status.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences("com.dalvator.songs.Podcast37829.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status rather than a live service, so callers only need a context.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service, with a max age of 0 so any saved file is
     * accepted however old.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent loadIntent = new Intent(
                "com.dalvator.songs.Podcast37829.PlaylistManager.action.LOAD"
                ,   null
                ,   ctx
                ,   Podcast37829_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.dalvator.songs.PlaylistManager.extra.FILENAME"
                ,   filename
        );
        loadIntent.putExtra(
                "com.dalvator.songs.PlaylistManager.extra.MAX_AGE_MILLISECS"
                ,   0L
        );

        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent msg = new Intent();

        msg.setAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();

        msg.setAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the failure status first, as every
        // caller in this class does.
        msg.putExtra("com.dalvator.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.dalvator.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Shared by the action and broadcast names used above; extras use the shorter
     * "com.dalvator.songs.PlaylistManager." prefix instead.
     */
    public static String getActionPrefix() {
        return "com.dalvator.songs.Podcast37829.PlaylistManager.";
    }
}
