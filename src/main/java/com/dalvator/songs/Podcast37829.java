/*
 * Shows a podcast episode list and drives playback, download caching, ringtone setting and sharing
 * for its items through a bound audio service and a bound cache service. The playlist is either
 * built directly from bundled resource arrays or, when tracks are expandable, loaded or expanded
 * by a playlist-manager service that answers by local broadcast; both paths end in setupAdapter.
 * onStart binds both services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them, so service and view fields can be null outside that window. A background task
 * reconciles each episode's cache record with the files on disk and with current playback.
 */
package com.dalvator.songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; setupAdapter passes this
 * same instance three times to the episode adapter, so adapter events land in onClick, onItemClick
 * and onCreateItemContextMenu below.
 */
public class Podcast37829 extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {

    // Context menu groups, also used as permission request codes for the sound types
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Groups 11 to 19 and the share group are the ones onCreateItemContextMenu adds. Every entry's
     * item id is the row position, so onContextItemSelected switches on the group to pick the
     * action and reads the row back from the item id; group values must therefore stay distinct.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    // Request code for the write settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills the info dialog or starts the metadata fetch for the progress dialog
     * each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Passed to setRingtone as the ringtone type, beside RingtoneManager's notification and alarm
     * types; getRingtoneTypeName maps it to a label, and only this type requires a phone radio.
     */
    private static final int CUSTOM_RINGTONE_TYPE = 1;

    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu. Being static,
     * its value is shared by every instance of this activity rather than held per screen.
     */
    private static boolean downloadMenuEnabled;
    /**
     * One checker instance shared by all instances, queried by isParentReachable with a fixed key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Last status message shown in the track title line; written by showStatus, saved in
     * onSaveInstanceState and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after a disconnect; audioServiceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The bound and starting flags together keep onStart from binding twice and tell onStop
     * whether unbindService must be called. starting is set before bindService because the
     * connection callback arrives later, asynchronously.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    /**
     * Set by the cache connection and cleared in onStop; handlers that find it null fall back to
     * sending intents that start the cache service.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager mAndromoBroadcastManager;

    /**
     * Most recent cache reconciliation task. A new one replaces this reference on each service
     * connect or cache reload, and onStop cancels only the task held here at that moment.
     */
    private CacheStatusTask cacheStatusTask;

    // Track info
    private View trackInfoView;
    /**
     * Track-info dialog state, kept across recreation through the saved-instance bundle.
     * onPrepareDialog reads these fields to fill the dialog, so they must be set before
     * showDialog(DIALOG_TRACK_INFO) runs.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog is loading,
     * and when restored in onCreate it makes loadPlaylist use a maximum age of 0 instead of one
     * day.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    LoadTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; a track whose uri equals it skips the station-info fetch.
     * Declared volatile so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays contain an expandable track. It switches the playlist source
     * from the bundled build to the playlist manager, and enables saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, onServiceConnected and setupAdapter play track 0 once a service is available;
     * both clear it afterwards, and onCreate resets it to false.
     */
    private boolean autoSeekPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and reset to false in each onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action captured in onCreateOptionsMenu; it is null until the menu exists or when
     * refresh is removed, which is why startProgress may have to defer its spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set only on the playlist-manager paths of
     * onCreate.
     */
    private boolean needRefresh;
    /**
     * True from when showTrackInfo posts the info dialog until the user dismisses it; saved so the
     * dialog content and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. On manager paths it is null until a loaded or expanded broadcast
     * arrives, and it may be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private AudioCacheApi cacheItems;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Starts at -1 so onCreate looks it up once per instance; the share fallbacks use it to name
     * the source.
     */
    int appSourceId = -1;
    /**
     * The sound request (one of the first three menu groups) and row position waiting on a
     * permission dialog or the write-settings screen. -1 in both means nothing is pending, and
     * every exit path of those flows resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Created on first use and reused by setRepeatMode, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionVisible = false;
    /**
     * Toggled on every blink tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Field initializers run on the main thread when the activity is constructed, so this Handler
     * posts to the main looper; showTrackInfo relies on that to touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until it has been read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by whichever of onServiceConnected or setupAdapter first sees it while the audio service is
     * available.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding started in onStart or playTrack; it reconciles this
     * screen's playlist with the one the service already holds, then serves any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casting the binder to ServiceBinder and reading the service object directly works
            // only for a service in this process; the null check below covers a missing reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service already holding a non-empty list wins when it is the same list: the
                // activity adopts the service's instance with its current index. A different
                // non-empty list is left playing untouched, and an empty or missing one is
                // replaced by this playlist.
                if (p != null && p.size() != 0) {
                    // Copy the service playlist state
                    if (playlist.isSame(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Get the cached item info from the service and update the adapter
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Auto-play takes priority over the pending seek and both are cleared afterwards,
                // so the request fires once. Example: launched with AutoPlayTrack 3, the first
                // connection plays index 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoSeekPending = false;
                } else if (autoSeekPending) {
                    playTrack(0);
                    autoSeekPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can decide on the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service binding; it loads the cache files, hands the service to the
     * adapter and starts a status task to bring row states up to date.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load the cache file
            audioCacheService.activateCache("audio_cache.dat");
            // The shared cache file is activated first and this podcast's own cache file merged
            // into it; onStart repeats the same pair when the service is already bound.
            audioCacheService.loadAndMerge("Podcast37829_cache.dat");

            // Enable caching on the service if it is playing this playlist
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Give the adapter the service reference and update the UI
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            // Start the cache status task to initialize the states
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the cache references held here and in the adapter; audioCacheService itself
            // stays set until onStop.
            cacheServiceBound = false;
            cacheItems = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    /**
     * Each run flips the visibility of the elapsed-time view and then the flag, so consecutive
     * runs alternate; a null view leaves the flag unchanged.
     */
    private BlinkHandler blinkController = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms while audio plays; it stops
     * rescheduling once playback stops or seekBar is null, which onStop arranges.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Get the song position from the audio service if it is available
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time, while the bar
                    // itself is still set to that value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.formatPosition(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Update UI in 1 second if media is active
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view's message queue.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with a fixed key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37829_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the list, restores saved state, then chooses how the playlist is obtained. The
     * restore must come first, because showingTrackInfo and hasPendingItem decide the load age
     * used below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAndromoBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the toolbar
        setToolbarTitle(R.string.Podcast37829_activity_title);

        // Setup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appSourceId starts at -1, so this lookup runs once per instance.
        if (appSourceId == -1) {
            appSourceId = ThemeHelper.getSourceId(this);
        }

        // Restore state
        boolean hasPendingItem = false;
        // Each key must match the one written in onSaveInstanceState; a mismatched key reads back
        // as null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasPendingItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows again a status message saved before recreation.
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent used to start the activity
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist
        autoSeekPending = false;
        // True means the manager is busy and its playlist will arrive through
        // PlaylistManagerReceiver; false means this screen must start the load or build the list
        // now.
        boolean hasPlaylistFile = Podcast37829_PlaylistManager.isLoadingOrExpanding(this);
        // The manager is idle, so the playlist is either loaded (or expanded) from the feed or
        // built from the bundled resource arrays.
        if (hasPlaylistFile == false) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Podcast37829_track_types,
                    R.array.Podcast37829_track_files);
            if (playlistExpandable == true) {
                // Load the playlist, which needs the refresh action
                needRefresh = true;
                // Age limit handed to the manager: 0 while the track-info dialog or its fetch must
                // be restored, otherwise one day, which DateUtils.DAY_IN_MILLIS gives as
                // 86,400,000 ms.
                long maxAgeMillis = 0;
                if (showingTrackInfo == false && hasPendingItem == false) {
                    // Load only if it's more than 24 hours old
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same playlist id, advance and repeat modes and episode class as
                // expandPlaylist, so both paths produce lists with matching settings.
                builder.id = "Podcast37829/podcast_playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast37829_track_files,
                        R.array.Podcast37829_track_titles,
                        R.array.Podcast37829_track_descriptions,
                        R.array.Podcast37829_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.episodeClassName = "com.dalvator.songs.Podcast37829_Episode";
                playlist = trackBuilder.build();
                // Only this branch sets up the adapter during onCreate; the manager paths do it
                // when the loaded or expanded broadcast arrives.
                setupAdapter();
            }
        } else {
            // The manager is busy: its playlist arrives by broadcast
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Podcast37829_track_types,
                        R.array.Podcast37829_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh spinner; a plain load runs without
            // it.
            if (Podcast37829_PlaylistManager.isExpanding(this)) {
                // Showing the progress indicator
                startProgress();
            }
        }

        // Set the volume control stream so the volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Kept in displayRotation for later comparison with the current rotation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, so "Podcast" becomes "podcast_event".
     */
    private static String getEventName() {
        String eventName = "Podcast";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so services and
     * receivers are live only while the screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read every start so a change in the preferences screen takes effect on return.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The starting flag blocks a second bind while the first connection is still pending,
        // since onServiceConnected arrives asynchronously.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.dalvator.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            // The cache service is both started and bound, using the application context, so it
            // keeps running after this activity unbinds; BIND_IMPORTANT raises its priority while
            // bound.
            Intent intent = new Intent("com.dalvator.songs.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.activateCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37829_cache.dat");
        }

        // Each receiver is created once per start; the null checks keep repeated onStart calls
        // from registering twice, and onStop unregisters and nulls them. LocalBroadcastManager
        // delivers only broadcasts sent inside this app's process.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                mAndromoBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mAndromoBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvator.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                mAndromoBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Actions from the playlist manager, whose answers to loadPlaylist, expandPlaylist and
        // savePlaylist arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mAndromoBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Runs only when returning from the stopped state: an expanded playlist is expanded again and
     * a saved one reloaded with a one-day age limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on its status
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast37829_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        // Reset after each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && Podcast37829_PlaylistManager.isSavingOrExpanding(this) == false) {
            // Skipped while the manager is already saving or expanding, since expandPlaylist asks
            // the manager to save after expanding.
            savePlaylist();
        }

        // Cancel the cache status task
        if (cacheStatusTask != null) {
            // cancel(true) may interrupt the background thread, and the task's loop also checks
            // isCancelled for each item.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the media service
        if (audioServiceBound || audioServiceStarting) {
            // Unbinds even when only starting, because bindService was already called and the
            // pending connection must be released.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Clear the cache info from the adapter
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // Unbind from the cache service
        AudioCacheService.requestSave(this, audioCacheService);
        // The save request above runs before unbinding, while audioCacheService still refers to
        // the bound service.
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioCacheReceiver != null) {
            // Receivers are removed here because they touch views and fields that onStop is about
            // to clear.
            mAndromoBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            mAndromoBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            mAndromoBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            mAndromoBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view references
        trackTitleView = null;
        // showStatus looks the title view up again on demand; a null seekBar stops
        // progressRunnable and the position updates from the service receiver.
        seekBar = null;

        // Hide the progress indicator
        stopProgress();
    }

    /**
     * Cancels any metadata fetch and drops the item, so a late result has nothing pending; the
     * service reference is cleared before the base class finishes teardown.
     */
    @Override
    public void onDestroy() {

        // Stop getting track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; the retained object itself comes
        // from the base class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved unconditionally, so a null value restores as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the live dialog view, so onPrepareDialog can scroll
            // back to it after recreation.
            if (trackInfoView != null) {
                // Save the scroll position of the scroll view
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }

            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags drive the refresh item and spinner after recreation; onCreate reads them
        // back under the same keys.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it to the
     * JSON file and answer with PLAYLIST_EXPANDED. Before the service starts, the manager's
     * current playlist is replaced by a template built without adding tracks, carrying this
     * screen's id and modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvator.songs.Podcast37829.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast37829_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast37829/podcast_playlist_2";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.dalvator.songs.Podcast37829_Episode";
        Podcast37829_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent, alongside the file name used for the saved
        // playlist.
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37829_track_files);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37829_track_titles);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37829_track_descriptions);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37829_track_types);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast37829_playlist.json");
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Showing the progress indicator
        startProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, then restores the
     * scroll position and handles pending auto-play. Auto-play fires only when the service is
     * stopped, or paused on a different playlist, so a track that is playing is never interrupted.
     */
    private void setupAdapter() {
        // recyclerView is assigned in onCreate; before that there is nothing to attach an adapter
        // to.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37829);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // Only a non-null cache is passed here; clearing it is left to onStop and the
                // disconnect callback.
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        // Scroll to the saved list position
        restoreScrollPosition();

        if (playlist != null) {
            // Auto-play the requested track if the player is idle
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentTrack = playlist.isSame(
                            audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrentTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoSeekPending) {
                    boolean isCurrentTrack = playlist.isSame(
                            audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrentTrack)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending the method ends here, leaving autoSeekPending
                    // untouched.
                    return;
                }
                // Reached only after one of the requests was handled; when audioService is null
                // nothing is consumed, and onServiceConnected serves the requests later.
                autoSeekPending = false;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The intent carries only the index, so the
     * playlist is handed over through the manager's static current slot. CLEAR_TOP closes any
     * activities above an existing episode screen in the task, and the launch waits for the
     * interstitial helper.
     */
    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (pos < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37829_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast37829_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Sets the playlist index, hands the playlist to the service and sends a play intent for the
     * row, resuming from the cache's stored progress when that is 0 or more. Example: row 2 with a
     * stored progress of 45000 sends TRACK_INDEX 2 and SEEK_TO 45000. Without an adapter item or a
     * service nothing is sent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", pos);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getItemProgress(item.uri);
                    if (progress >= 0) {
                        intent.putExtra("com.dalvator.songs.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);

                // Drops the title view so the next showStatus looks it up again.
                trackTitleView = null;

                // A service reference without the bound flag means the binding was lost; binding
                // again with the same intent restores the connection.
                if (!audioServiceBound) {
                    audioServiceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, stores its enum name (for example
     * ALL_TRACKS) under REPEAT_MODE, and shows the message if one is given. commit writes the
     * preference synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dalvator.songs.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value it starts with; onCreate, expandPlaylist, the manager receiver
     * and the shuffle indicator all take their mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the listIndex saved by savePlaybackState from this activity's own preferences, 0 when
     * absent, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            // Scroll to playlist position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index. Example: rows 4 to 9 fully visible saves listIndex 4; when no row is fully visible
     * the call returns -1 and 0 is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar when shareOptionVisible, otherwise removed; the
     * refresh item is kept only when needRefresh and is captured for the spinner. The base class's
     * three-argument variant produces the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed is honoured now that the refresh item
            // is known.
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show the "Go to Current Track" menu item if the service is playing this playlist
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentTrack = playlist.isSame(
                        audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                // Visible only when the service holds this same playlist and that list has a
                // current index; -1 means no track is selected.
                item.setVisible(isCurrentTrack && (trackIndex != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's own menu entries; the shuffle items and anything unmatched go to the
     * base class by leaving processed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentTrack = playlist.isSame(
                            audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentTrack && (trackIndex != -1)) {
                        Intent intent = new Intent(this, Podcast37829_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast37829_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Saves the list position first, then re-expands, which starts the spinner until
            // PLAYLIST_EXPANDED or an expansion error stops it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // Prefers the service's now-playing text and item uri, otherwise this playlist's
            // current item, otherwise the source name. Example: now-playing text T with uri U
            // gives the listening_to text for T, a space, then U.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is left out, so it never appears in a shared
                    // message.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ThemeHelper.getSourceName(this, appSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                processed = false;
                break;
        }
        // Unhandled entries reach the base class; handled ones return true so no other handler
        // sees them.
        if (processed == false) {
            // The selected menu item was not handled above
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; callers add isCurrentIndex or a playback check where they need more.
     */
    private boolean isCurrentTrackPlaying() {
        boolean isCurrentTrack = false;
        if (audioService != null && playlist != null) {
            isCurrentTrack = playlist.isSame(audioService.getPlaylist());
        }
        return isCurrentTrack;
    }

    /**
     * Builds the long-press menu for one row. Remote, uncached items get download, cancel and
     * stream entries chosen by cache state; local or cached items get play, pause, stop, rewind
     * and delete entries chosen by playback state. Without the cache service only the share entry
     * can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);

                // Set the menu title
                if (item != null) {
                    // A null item falls back to the generic menu title.
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {

                    // Show the download and stream items if it's cacheable and not already cached
                    if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                        // Cacheable here means remote, not local and not yet cached; download
                        // entries additionally need the static switch.
                        if (downloadMenuEnabled) {
                            boolean canDownload = false;
                            if (audioCacheService != null) {
                                CacheItem.CacheState state = audioCacheService.getItemState(item.uri);
                                // Download is offered unless the item is queued, downloading,
                                // downloaded or playing; download-and-play is also hidden while
                                // the item streams.
                                canDownload = state != CacheItem.CacheState.QUEUED
                                        && state != CacheItem.CacheState.DOWNLOADING
                                        && state != CacheItem.CacheState.DOWNLOADED
                                        && state != CacheItem.CacheState.PLAYING;
                            }
                            if (canDownload) {
                                if (audioCacheService.getItemState(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, pos, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(DOWNLOAD_MENU_GROUP, pos, 0, R.string.audio_context_menu_download);
                            }
                        }
                        // Cancel appears only while the download is running, not while it is
                        // merely queued.
                        boolean isDownloading = audioCacheService != null
                                && audioCacheService.getItemState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                        if (isDownloading) {
                            menu.add(CANCEL_DOWNLOAD_MENU_GROUP, pos, 0, R.string.audio_context_menu_cancel_download);
                        }
                        boolean canStream = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getItemState(item.uri);
                            // Streaming is offered in the same states as download except that a
                            // queued item may still be streamed.
                            canStream = state != CacheItem.CacheState.STREAMING
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canStream) {
                            menu.add(STREAM_MENU_GROUP, pos, 0, R.string.audio_context_menu_stream);
                        }
                        // The current row of this playlist in the service; when this is true,
                        // isCurrentTrackPlaying has already proved audioService non-null for the
                        // calls that follow.
                        boolean isCurrentTrack = isCurrentTrackPlaying() && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(PAUSE_MENU_GROUP, pos, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(STOP_MENU_GROUP, pos, 0, R.string.audio_context_menu_stop);

                            // Show the rewind button if playing or paused
                            if (audioService != null) {
                                int seekPos = audioService.getPosition();
                                if (seekPos > 0) {
                                    menu.add(REWIND_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // For any other row, rewind appears when the cache holds a resume
                            // position above 0.
                            int progress = audioCacheService.getItemProgress(item.uri);
                            if (progress > 0) {
                                menu.add(REWIND_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Show the context menu items based on the track state
                        boolean isCurrentTrack = isCurrentTrackPlaying() && playlist.isCurrentIndex(pos);
                        // This branch reads the playlist's stored playbackState rather than the
                        // service, so a Preparing track also counts as pausable.
                        AudioService.PlaybackState state = playlist.playbackState;
                        // Play is offered on every row except the current one while it is playing.
                        if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                            menu.add(PLAY_MENU_GROUP, pos, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (state == AudioService.PlaybackState.Playing
                                    || state == AudioService.PlaybackState.Preparing) {
                                menu.add(PAUSE_MENU_GROUP, pos, 0, R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(STOP_MENU_GROUP, pos, 0, R.string.audio_context_menu_stop);
                            }

                            // Show the rewind button if playing or paused
                            if (audioService != null) {
                                int seekPos = audioService.getPosition();
                                if (seekPos > 0) {
                                    menu.add(REWIND_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            int progress = audioCacheService.getItemProgress(item.uri);
                            if (progress > 0) {
                                menu.add(REWIND_MENU_GROUP, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Show the delete cached file button if it is in the cache
                        if (item != null) {
                            // Delete appears only for items the cache holds, since the remote
                            // branch excluded cached items.
                            if (audioCacheService.isCached(item.uri)) {
                                menu.add(DELETE_MENU_GROUP, pos, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                // Show the share item if sharing is enabled
                if (shareMenuEnabled) {
                    menu.add(SHARE_MENU_GROUP, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the row position taken from the item id; an id of -1 or an
     * unknown group goes to the base class. Handlers check the service and playlist again because
     * those fields may have changed since the menu was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // The three sound groups run the same chain: the write-settings screen when the
                // app cannot write system settings, then the storage permission, then setRingtone;
                // each step passes the group and row along.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(RINGTONE_MENU_GROUP, pos);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_GROUP, pos);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(NOTIFICATION_MENU_GROUP, pos);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, pos);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(ALARM_MENU_GROUP, pos);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU_GROUP, pos);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Live streams are never downloaded.
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching one
                                // made for another episode.
                                int requestCode = RequestCodes.next();
                                PendingIntent intent = createPendingPlayIntent(this, playlist, pos, audioItem.title, requestCode);
                                if (intent != null) {
                                    if (audioCacheService != null) {
                                        // With the service bound, the download starts directly
                                        // with the play intent handed over for auto-play;
                                        // otherwise the same request goes in an intent that starts
                                        // the cache service.
                                        audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY_INTENT", intent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // A null PendingIntent means no play request could be built,
                                    // so nothing is downloaded.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Same checks as download-and-play, but with auto-play off, so no play intent is
                // built.
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfNeeded(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Needs the bound service; without it the request is dropped.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case STREAM_MENU_GROUP:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_MENU_GROUP:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track of this same
                // playlist, re-checked here since playback may have moved on.
                case PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other row only the stored progress is reset, so the next playTrack sends
                // SEEK_TO 0. The list is then redrawn.
                case REWIND_MENU_GROUP: {
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // With the service bound, the file is deleted directly; otherwise
                                // a DELETE intent starts the cache service for it.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvator.songs.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
                // fetch for trackInfoItem.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP: {
                    Intent shareIntent = null;
                    // Checked again here because it is the only gate on this path.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareMessage = buildShareText(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            ThemeHelper.getSourceName(this, appSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Wraps the play intent as a service PendingIntent with no flags, so an existing one with the
     * same request code and an equal intent is returned as it is, without new extras.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int pos, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, pos, title);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds a self-contained play request for the audio service: track index, player type,
     * playlist id, manager prefix and an optional title, plus a PendingIntent that runs the
     * manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int pos, String title) {
        Intent intent = new Intent("com.dalvator.songs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", pos);
        intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.dalvator.songs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dalvator.songs.extra.PLAYLIST_MANAGER_PREFIX", Podcast37829_PlaylistManager.getActionPrefix());
        // A null or empty title is left out.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.dalvator.songs.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37829_PlaylistManager.createLoadIntent(context, "Podcast37829_playlist.json");
        // Its own request code keeps this load PendingIntent distinct from the play PendingIntent
        // built around it.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.dalvator.songs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    // Asks for the storage permission before setting the sound
    private void requestStoragePermissionFor(final int which, final int pos) {
        // Both values are kept so the request can resume after the permission dialog.
        pendingPermissionRequest = which;
        pendingItemPosition = pos;
        // Without the permission, a rationale dialog is shown when the system suggests one and its
        // OK button requests the permission; otherwise the request goes out at once. The group
        // constant serves as the request code that onRequestPermissionsResult switches on.
        if (ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This which is the dialog button, shadowing the outer group
                                // argument, so the request code is read from
                                // pendingPermissionRequest instead.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37829.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, dismiss or any other button clears the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Podcast37829.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Permission already held: act immediately and clear the pending state.
            switch (which) {
                case RINGTONE_MENU_GROUP:
                    setRingtone(pos, CUSTOM_RINGTONE_TYPE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed to
     * onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog alert = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * The request code is the sound group stored earlier, and the row comes from
     * pendingItemPosition, so both pending fields must still be set when the result arrives. They
     * are cleared at the end in every case, denial included; an empty grant array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemPosition holds the item position saved in
                    // requestStoragePermissionFor.
                    setRingtone(pendingItemPosition, CUSTOM_RINGTONE_TYPE);
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    /**
     * Explains the need, then opens the system screen that manages this app's write-settings
     * access; onActivityResult continues with the storage permission if access was granted.
     */
    private void requestWriteSettingsPermission(final int which, final int pos) {
        pendingPermissionRequest = which;
        pendingItemPosition = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // This opens the system write settings page for this package. The
                                // result comes back to onActivityResult with
                                // WRITE_SETTINGS_REQUEST_CODE.
                                intent.setData(Uri.parse("package:com.dalvator.songs"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Below API 23 the capability comes with the install, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasCapability = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCapability = Settings.System.canWrite(this);
        }
        return hasCapability;
    }

    /**
     * Receives fetched metadata, clears the fetch state and posts the dialog work through
     * uiHandler, so the posted Runnable runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Display the track info
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // StationInfo.none() is compared by identity; it and null both fall through to
                    // the plain title.
                    if (info != null && info != StationInfo.none()) {
                        String newline = System.getProperty("line.separator");
                        StringBuilder sbTitle = new StringBuilder();
                        // Append the station's title if there is one
                        if (info.getCurrentSong().length() > 0) {
                            // With a current song, the title becomes the item title, a blank line,
                            // then the song: title A and song B give A, two line separators, B.
                            sbTitle.append(item.title);
                            sbTitle.append(newline);
                            sbTitle.append(newline);
                            sbTitle.append(info.getCurrentSong());
                            trackInfoTitle = sbTitle.toString();
                        } else {
                            // Use the song title only
                            trackInfoTitle = item.title;
                        }
                        StringBuilder status = new StringBuilder();
                        // serverStatus 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        status.append(getString(info.serverStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        status.append(newline);
                        String text = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        status.append(text);
                        status.append(newline);
                        status.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        status.append(newline);
                        status.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        status.append(newline);
                        status.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = status.toString();
                    } else {
                        // Set the track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on every call, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    // Set the flag
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise; onPrepareDialog uses it to
     * skip fetching station info for a recorded uri.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = true;
        if (uri == null || uri.equals(lastBadHtml)) {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Creates the two managed dialogs; the info dialog's OK and cancel both clear
     * showingTrackInfo, and cancelling the progress dialog stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder
                    = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = dialogBuilder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            // The song title and station info has not yet been retrieved
            // and we need to display a progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // removeDialog drops the managed instance, so the next showDialog creates
                        // and prepares a fresh dialog.
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields, hiding heading, divider
     * and text together when a field is empty. For the progress dialog, starts a metadata task for
     * trackInfoItem; since this runs on every showDialog, each showing starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set the title text
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Set the heading and text for the artist field
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the heading and text for the album field
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the heading and text for the year field
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the heading and text for the shoutcast metadata section
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description text
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the text height is
                        // known; trackInfoScrollY is 0 for fresh info and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            AudioItem item = trackInfoItem;
            if (item != null) {

                // Set the current track info
                if (item.trackType.isLiveStream()) {
                    // A uri recorded in lastBadHtml skips the fetch and shows title-only info
                    // immediately.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Podcast37829_StationInfoCallback callback
                                = new Podcast37829_StationInfoCallback(this, item);
                        MetadataLoadTask stationInfoTask
                                = new MetadataLoadTask(callback);
                        // Stored before execute so the progress dialog's cancel listener can stop
                        // it.
                        trackInfoTask = stationInfoTask;
                        stationInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.none());
                    }
                } else {
                    trackInfoItem = item;
                    Podcast37829_TrackInfoListener callback
                            = new Podcast37829_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask
                                = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder f with uri ep1.mp3 opens f/ep1.mp3.
                                String prefix = playlist.folder;
                                if (prefix != null && prefix.equals("") == false) {
                                    file = prefix + "/" + file;
                                }
                            }
                            AssetFileDescriptor fd = getAssets().openFd(file);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and posts the basic track
                            // info instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast37829_ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Any track that is neither a live stream nor an asset is read through the
                        // remote metadata task using its uri.
                        RemoteMetadataTask remoteTask
                                = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }

            } else {

                // With no item to describe, the error view is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Podcast37829_ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * On return from the write-settings screen, access is re-checked with canWriteSettings instead
     * of using the result code; with access and a pending request the chain moves on to the
     * storage permission, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int which, int result, Intent data) {
        if (which == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingItemPosition != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest,
                            pendingItemPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(which, result, data);
    }

    /**
     * Assumes a phone when the telephony service is missing, and reports none only for
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Validates before handing off to SetRingtoneService: external storage mounted, a valid row,
     * an item that is not a live stream, and a phone radio for the ringtone type. Each failure
     * shows a toast naming the sound type; success starts the service with the item, folder and
     * type.
     */
    private void setRingtone(int pos, int type) {
        // Check that external storage is available
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    // Check that the audio item is not a live stream
                    if (audioItem.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check that a phone is detected if a ringtone is requested
                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && type == CUSTOM_RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast37829.this, SetRingtoneService.class);
                        intent.putExtra("com.dalvator.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder lets the service resolve asset paths the same way
                        // onPrepareDialog does.
                        intent.putExtra("com.dalvator.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvator.songs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three supported sound types to labels; any other value throws, so callers must pass
     * only these constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
        }
        case CUSTOM_RINGTONE_TYPE: {
            typeName = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
        }
        default: {
            // Invalid type
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        }
        return typeName;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Builds the title with an optional parenthesized album, artist and date, then the uri,
     * wrapped in listening_to. Example: title T, album A, artist R and uri U give T (A, R) U; with
     * only a date D it gives T (formatted D) U. An item without a title shares just its uri.
     */
    private String buildShareText(AudioItem item) {
        String shareItemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // present.
                if (hasAlbum || hasArtist || hasDate) {
                    StringBuilder titleBuilder = new StringBuilder(title);
                    titleBuilder.append(" (");
                    if (hasAlbum) {
                        titleBuilder.append(album);
                        if (hasArtist) {
                            titleBuilder.append(", ");
                            titleBuilder.append(artist);
                            if (hasDate) {
                                // Append the date of the track
                                titleBuilder.append(", ");
                                // The date string is parsed to milliseconds and formatted with the
                                // date shown and month and weekday names abbreviated.
                                long trackDateMillis = DateParser.parse(date).getTime();
                                String trackDate = DateUtils.formatDateTime(this, trackDateMillis,
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                titleBuilder.append(trackDate);
                            }
                        } else {
                            if (hasDate) {
                                titleBuilder.append(", ");
                                long trackDateMillis = DateParser.parse(date).getTime();
                                String trackDate = DateUtils.formatDateTime(this, trackDateMillis,
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                titleBuilder.append(trackDate);
                            }
                        }
                    } else {
                        if (hasArtist) {
                            titleBuilder.append(artist);
                            if (hasDate) {
                                // Append the date of the track
                                titleBuilder.append(", ");
                                long trackDateMillis = DateParser.parse(date).getTime();
                                String trackDate = DateUtils.formatDateTime(this, trackDateMillis,
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                titleBuilder.append(trackDate);
                            }
                        } else {
                            if (hasDate) {
                                // Append the date of the track
                                long trackDateMillis = DateParser.parse(date).getTime();
                                String trackDate = DateUtils.formatDateTime(this, trackDateMillis,
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                titleBuilder.append(trackDate);
                            }
                        }
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }
                if (title.length() > 0) {
                    // Build the message from the title and the link
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" ");
                    sb.append(item.uri);
                    shareItemText += sb.toString();
                } else {
                    // Use the link only
                    shareItemText = item.uri;
                }
            } else {
                // The item does not have a title
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    // Use the link
                    shareItemText = item.uri;
                }
            }
        }
        // The item text is wrapped in the listening_to string. An empty text stays empty, so the
        // callers fall back to the source name.
        return shareItemText.length() > 0 ? getString(R.string.listening_to, shareItemText) : shareItemText;
    }

    // Click listener for the transport buttons
    @Override
    public void onClick(View view) {
        // Handles the player's transport and indicator buttons, matched by view id.
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local index moves and the list redraws, with no playback started.
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the track index
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        // Update the track index
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Handle the indicator buttons
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode =
                        (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh action when that item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist with the age limit in milliseconds; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvator.songs.Podcast37829.PlaylistManager.action.LOAD", null, this,
                Podcast37829_PlaylistManager.class);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast37829_playlist.json");
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself goes to the manager through its
     * static current slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvator.songs.Podcast37829.PlaylistManager.action.SAVE", null, this,
                Podcast37829_PlaylistManager.class);
        intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast37829_playlist.json");
        Podcast37829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers the text so it survives recreation and looks up the title view on demand.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int actionSwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Looks up the elapsed-time view on first use and reuses it afterwards.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current track and state
    private void syncPlaylistWithService(Playlist loadedList) {
        // Does nothing without a service or a list; a service without a playlist simply receives
        // the loaded one.
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds the loaded list, its index is kept. A different
                // playlist is left alone unless it is the same list as the loaded one.
                if (servicePlaylist != loadedList) {
                    if (!servicePlaylist.isSame(loadedList)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // reports as current; otherwise that item is found in the loaded list by item,
                    // then by uri, else -1. Example: a current item found at position 6 of the
                    // loaded list gives trackIndex 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedList.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the loaded list's index unchanged.
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's live playback state onto the list so menus built from it
                // match the service.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletions of this playlist's
     * episodes show a toast, reloads of either cache file rerun the status task, and errors show
     * the given message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status of the audio items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Look up the downloaded file in the playlist
                String uri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.dalvator.songs.AudioCache.broadcast.DELETED".equals(action)) {
                // Get the URI of the the episode that was deleted
                String uri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Notify the user if the episode is in this playlist
                    if (playlist != null) {
                        // Only episodes in this playlist produce the toast; other deletions pass
                        // silently.
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast37829.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.dalvator.songs.AudioCache.broadcast.LOADED".equals(action)) {
                // Get the filename (cache or temp)
                String filename = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast37829_cache.dat")) {
                        // Only the two files this activity loads trigger a recheck; other cache
                        // files are ignored.
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.dalvator.songs.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.dalvator.songs.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the error message
                String message = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37829.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.dalvator.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvator.songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Refreshes the list, seek bar and status line from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // Drops every broadcast unless the service holds this same playlist, so playback from
            // another playlist does not move this seek bar.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.dalvator.songs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dalvator.songs.extra.STATE");
                intent.getIntExtra("com.dalvator.songs.extra.PLAYER_TYPE", 0);

                // Update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvator.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvator.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.formatPosition(position));
                }

            } else if ("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dalvator.songs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvator.songs.broadcast.ERROR".equals(action)) {
                // Error text replaces the title line through showStatus, which also saves it for
                // recreation.
                String message = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. Loaded and expanded lists replace the local one
     * with repeat off and the current shuffle mode, sync with the service and rebuild the adapter;
     * a loaded list is also handed back for saving. A failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, because it compares the service's list
                // with the old one; the service is updated only if it had no list or held this
                // one.
                boolean shouldSync = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist))) {
                    shouldSync = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Podcast37829_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // Hands the loaded list back to the manager for saving.
                    savePlaylist();
                    if (shouldSync) {
                        // Copy the current playlist to the audio service instance
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSync = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist))) {
                    shouldSync = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Podcast37829_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (shouldSync) {
                        // Copy the current playlist to the audio service instance
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner even when the manager had no list to hand over.
                stopProgress();

            } else if ("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvator.songs.Podcast37829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.dalvator.songs.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for a name outside PlaylistStatus, so the manager must send a
                    // valid status name.
                    status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING: {

                            break;
                        }
                        case ERROR_LOADING: {

                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread, walking each playlist item that has a cache record: a downloaded
     * flag without its file is cleared, and a DOWNLOADED state gets the flag when the file exists
     * or resets to NONE. With the audio service it also starts allowed queued downloads and sets
     * the current item's playback state. It returns whether anything changed, so onPostExecute
     * redraws only once.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean refreshUI = false;
            String uri;
            // onStop and onDestroy null the service fields on the main thread while this runs, so
            // the task keeps the services it started with.
            AudioCacheService audioCacheService = Podcast37829.this.audioCacheService;
            AudioService audioService = Podcast37829.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Read once per run, so a connectivity change during the loop applies on the next
                // run.
                boolean allowDownload = ConnectivityCheck.isDownloadAllowed();

                if (audioService != null) {
                    // Get the state of the current episode
                    boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState state;
                    boolean isDownloaded;
                    boolean likeCurrentTrack;
                    AudioItem audioItem;

                    // Check the cache status for the current episodes
                    int playlistSize = playlist.size();
                    // isCancelled is checked for each item so onStop's cancel ends the walk early.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            likeCurrentTrack = audioItem.isSameAs(currentItem);

                            // Get the item if it's in the cache
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Check if the file is downloaded
                                if (cacheItem.downloaded) {
                                    // Check the file
                                    isDownloaded = false;
                                    if (audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(filename));
                                            if (cacheFile.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }

                                    // Remove the flag if the file doesn't exist
                                    if (!isDownloaded) {
                                        audioCacheService.setItemFlag(uri, false);
                                        refreshUI = true;
                                    }

                                // Check if the item is marked as downloaded
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check the file
                                        isDownloaded = false;
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File cacheFile = new File(audioCacheService.getFilePath(filename));
                                                if (cacheFile.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }

                                        // Set the flag if the file exists, otherwise reset the state
                                        if (isDownloaded) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshUI = true;
                                    }
                                }

                                // Download queued episodes if allowed
                                state = cacheItem.state;
                                // Queued items download only when the connectivity check allows
                                // it; local and live-stream items are skipped.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        // Download the file if needed
                                        audioCacheService.downloadIfNeeded(audioItem.uri, false);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                    // Set the state to STOPPED if playback has stopped
                                    if (!isCurrentTrack || !likeCurrentTrack) {
                                        // A PLAYING or STREAMING record on a row the service is
                                        // not playing is demoted to STOPPED.
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        refreshUI = true;
                                    }
                                }
                            }
                            // The current item's state is then set from the service even without a
                            // cache record; a stopped service leaves it unchanged.
                            if (isCurrentTrack && likeCurrentTrack) {
                                // Set the state based on the playback state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUI = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check the cache status for the current episodes
                    int playlistSize = playlist.size();
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            // Get the item if it's in the cache
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Check if the file is downloaded
                                if (cacheItem.downloaded) {
                                    // Check the file
                                    boolean isDownloaded = false;
                                    if (audioCacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            File cacheFile = new File(audioCacheService.getFilePath(filename));
                                            if (cacheFile.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }

                                    // Remove the flag if the file doesn't exist
                                    if (!isDownloaded) {
                                        audioCacheService.setItemFlag(uri, false);
                                        refreshUI = true;
                                    }

                                    // Check if the item is marked as downloaded
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check the file
                                        boolean isDownloaded = false;
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File cacheFile = new File(audioCacheService.getFilePath(filename));
                                                if (cacheFile.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }

                                        // Set the flag if the file exists, otherwise reset the state
                                        if (isDownloaded) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshUI = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            return refreshUI;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run or one with no changes leaves the list alone; recyclerView is
            // checked before touching the adapter.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
