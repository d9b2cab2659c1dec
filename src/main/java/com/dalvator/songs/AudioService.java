package com.dalvator.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer. The screens bind to it to share their
 * playlist and send it the actions below; it tells them what it does through local broadcasts
 * and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in STATE_CHANGED and stored by the screens. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.dalvator.songs.audio.action.START";
    public static final String ACTION_PLAY = "com.dalvator.songs.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.dalvator.songs.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.dalvator.songs.audio.action.STOP";
    public static final String ACTION_NEXT = "com.dalvator.songs.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.dalvator.songs.audio.action.PREVIOUS";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.dalvator.songs.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.dalvator.songs.audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = "com.dalvator.songs.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.dalvator.songs.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.dalvator.songs.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.dalvator.songs.broadcast.ERROR";
    /** Sent when PAUSE_IF_PLAYING paused a track, with the track in EXTRA_AUDIO_ITEM. */
    public static final String BROADCAST_PAUSED = "com.dalvator.songs.broadcast.PAUSED";

    public static final String EXTRA_TRACK_INDEX = "com.dalvator.songs.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.dalvator.songs.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "com.dalvator.songs.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvator.songs.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvator.songs.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.dalvator.songs.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.dalvator.songs.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.dalvator.songs.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.dalvator.songs.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvator.songs.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_ITEM = "com.dalvator.songs.extra.AUDIO_ITEM";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 31660;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Which kind of screen gave the playlist; the podcast screens set 2. */
    public int playerType;
    /** Index of the loaded track in the playlist, -1 for none. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /** Set by the screens once the download cache runs: tracks then play from their cached files. */
    private boolean active;
    private int seekOnPrepared;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY whose playlist is being loaded: its playlist id and track, played in onPlaylistLoaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("com.dalvator.songs.SoundBoardActivity", MODE_PRIVATE);
        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Sent by the download cache when an episode has been downloaded to be played:
                // the cache runs, and the playlist may have to be loaded first.
                active = true;
            }
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (isPlaying()) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                send(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (isPaused() && currentItem.isSameAs(item)) {
                resume();
            }
        }
        // START only starts the service for binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A manager has loaded playlist: a PLAY that waits for it is played now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex, -1);
                    }
                }
            });
        }
    }

    /**
     * A manager is about to replace playlist by its new expansion: a PLAY that waits for it is
     * dropped, as its track index counts in the old list.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play; it takes the service's repeat mode. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Never null: the empty item when no track is loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && currentItem != AudioItem.empty();
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track comes over the network. */
    public boolean isStreaming() {
        return hasCurrentTrack() && streaming;
    }

    /** The loaded track plays from its file in the download cache. */
    public boolean isPlayingCachedFile() {
        return hasCurrentTrack() && playingCachedFile;
    }

    /** Position in ms of the loaded track, -1 when none is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms of the loaded track, 0 when none is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The seek ends later: the player would still give the old position.
            broadcastPosition(position);
        } else if (playbackState == PlaybackState.Preparing) {
            seekOnPrepared = position;
        }
    }

    /** The download cache's shared map while the screens run the cache, else null. */
    private AudioCacheMap downloadCache() {
        return active ? AudioCacheService.findCache("audio_cache.dat") : null;
    }

    /**
     * The cached copy of uri in the download cache's shared file, or null to play the track from
     * its uri.
     */
    String getCachedFilePath(String uri) {
        AudioCacheMap cache = downloadCache();
        return cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
    }

    /**
     * Plays track index of the playlist (its current track for -1) from seekTo ms (-1: from the
     * start, or on from where a paused track stands).
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (playbackState != PlaybackState.Stopped && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        boolean trackChanged = index != currentTrackIndex || !item.isSameAs(currentItem);
        AudioCacheMap cache = downloadCache();
        if (trackChanged && cache != null && currentItem.isRemote()) {
            // The track left behind ends as a stop would leave it.
            CacheItem.CacheState left = cache.getState(currentItem.uri);
            if (left == CacheItem.CacheState.STREAMING || left == CacheItem.CacheState.PLAYING
                    || left == CacheItem.CacheState.PAUSED) {
                cache.setState(currentItem.uri, CacheItem.CacheState.STOPPED);
            }
        }
        currentTrackIndex = index;
        currentItem = item;
        if (trackChanged) {
            Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
            changed.putExtra(EXTRA_TRACK_INDEX, index);
            send(changed);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        releasePlayer();
        seekOnPrepared = Math.max(seekTo, 0);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedFile = item.isRemote() ? getCachedFilePath(item.uri) : null;
            playingCachedFile = cachedFile != null && new File(cachedFile).exists();
            streaming = !playingCachedFile && item.isRemote();
            if (playingCachedFile) {
                player.setDataSource(cachedFile);
            } else if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The end of a track: the playlist says whether a track follows, else playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        broadcastPosition();
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            int next = playlist.getCurrentIndex();
            if (next == currentTrackIndex) {
                currentTrackIndex = -1;
            }
            releasePlayer();
            playbackState = PlaybackState.Stopped;
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // While the download cache runs, the track's cache entry follows playback: the screens'
        // status line reads it (a pause there would otherwise outlast the next play).
        AudioCacheMap cache = downloadCache();
        if (cache != null && currentItem.isRemote() && state != PlaybackState.Preparing) {
            cache.setState(currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(changed);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastPosition() {
        if (prepared) {
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void broadcastPosition(int millis) {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_FILE, currentItem.uri);
        position.putExtra(EXTRA_SEEK_POSITION, millis);
        send(position);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    /** Title and state of the track; a tap opens the list screen of the playlist. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        Intent open;
        if (playlist != null && playlist.classNamePart.length() > 0) {
            open = new Intent().setClassName(this, getPackageName() + "." + playlist.classNamePart);
            open.putExtra("fromNotification", true);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = open != null ? PendingIntent.getActivity(this, 0, open, 0) : null;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(currentItem.title)
                .setContentText(playlist != null ? playlist.title : "")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
