/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloading through two
 * bound services: AudioService plays tracks and AudioCacheService tracks downloaded files and
 * per-item cache state. onStart binds both services and registers four local broadcast receivers;
 * onStop saves state, cancels the cache refresh task, unbinds, unregisters the receivers and
 * clears the cache service field. The playlist is either built at once from resource arrays or,
 * when it has expandable tracks, loaded from or expanded into a JSON file by
 * Podcast31660_PlaylistManager, whose broadcasts replace the playlist and hand it to the player. A
 * background CacheRefreshTask reconciles each episode's cache flags and states with files on disk
 * and with the player, then redraws the list. Context-menu, option-menu and button actions become
 * service intents, cache calls, ringtone requests behind a permission flow, or a track-info dialog
 * filled by an asynchronous metadata load.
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

@SuppressWarnings("unused")
public class Podcast31660 extends AndromoActivity
		implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio. The "getting" dialog
	 * is an indeterminate spinner shown while metadata loads; the track-info dialog then shows
	 * what was collected.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Context-menu group ids. Each added entry uses the track's list position as its item id, so
	 * onContextItemSelected picks the action from the group and the track from the item id.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFY = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE = 19;

	/**
	 * Local broadcast manager used to register and unregister every receiver of this activity; it
	 * is set in onCreate, before onStart can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;

	/**
	 * Shared by all instances because it is static; isParentReachable asks it whether the
	 * "material" parent can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Filled in by the service connection callbacks. audioCacheService is cleared in onStop, while
	 * audioService stays set until onDestroy, so code that runs between those points can still see
	 * a player that has been unbound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The playlist on screen. It is null until it is built in onCreate or delivered by a playlist
	 * manager broadcast, and it can be swapped for the service's own instance when both describe
	 * the same list.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheSnapshot;

	private SeekBar seekBar;
	private boolean blinkVisible;
	private Toast toast = null;

	/**
	 * For each service, "requested" is set when bindService is called and "bound" when the
	 * connection callback arrives. onStart binds only when both are false, so a bind still in
	 * flight is not repeated; onStop unbinds when either is true.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * progressPending records a refresh spinner that was asked for before the refresh menu item
	 * existed. refreshNeeded decides whether that menu item is kept at all. Both survive
	 * recreation through the saved bundle.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they go through the saved bundle so a recreated activity can redraw the open dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the track whose metadata is being fetched and pendingTask is the load for it.
	 * A pendingItem restored from the bundle means the spinner dialog was open, and
	 * onPrepareDialog then starts the load again.
	 */
	AudioItem pendingItem;
	LoadTask pendingTask;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Request code for the system write-settings screen, kept apart from the ringtone permission
	 * codes 1, 2 and 3 that share onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

	private static String eventName() { return "Podcast".toLowerCase() + "_event"; }

	/**
	 * Static, so one value is shared by every instance; it gates the two download entries in the
	 * item context menu.
	 */
	private static boolean canDownload;

	private int primaryTextColor = DEFAULT_TEXT_COLOR;
	private int secondaryTextColor = DEFAULT_TEXT_COLOR;

	private String statusText;

	/**
	 * Ringtone request waiting on a permission. The code is 1 for ringtone, 2 for notification and
	 * 3 for alarm, and -1 in either field means nothing is waiting. Every cancel, deny or finish
	 * resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Gates for the ringtone, notification, alarm and share actions. canShare also decides whether
	 * the share entry is added to each item's context menu.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	private boolean canShare;
	private boolean shareMenuShown;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set while the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	int screenId = -1;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Uri of a live stream whose metadata is not fetched. It is kept in the bundle under the key
	 * "LastBad7Html", and a uri equal to it also suppresses the failure toast.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity. Load listeners use it to move dialog and toast work onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until it has been read.
	 */
	private int displayRotation = -1;

	/**
	 * Track to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none. It is used up by whichever comes first with a bound player: the service connection or
	 * refreshEpisodeList.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	/**
	 * Connection to the player service. On connect it takes the service out of the binder,
	 * reconciles which playlist the service and the screen use, starts a cache refresh and runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service comes through the binder's serviceRef. If that yields null, everything
			// up to the menu invalidation is skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given ours. A service busy with
				// a different playlist is left alone so its playback is not disturbed.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					if (playlist.isSame(servicePlaylist))
					{
						// Taking the service's own instance makes the list share one object with
						// the player, so index and state changes made by the service show up in
						// the rows.
						playlist = servicePlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
						if (episodeAdapter != null)
							episodeAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh now lets the rows pick up the current item's streaming, playing or
				// paused state from the newly bound player.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
					cacheRefreshTask.execute(new Void[0]);

				// An explicit track from the launching intent wins over autoPlayPending, which
				// would start track 0. Both are cleared once used so a later reconnect does not
				// play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can decide again whether "go to current
			// track" is shown, now that a player is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

    /**
     * Connection to the cache service. On connect it activates the cache files, hands the cache to
     * the adapter and starts a refresh; on disconnect it takes the cache back from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service)
    	{
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
    		cacheBound = true;

			// audio_cache.dat is activated first and Podcast31660_cache.dat is merged after it.
			// onStart repeats the same pair when the cache service is already bound.
			audioCacheService.activateCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast31660_cache.dat");

    		// The player is made active again only if it is still playing this screen's playlist.
    		if ((audioService != null) && (playlist != null) &&
					playlist.isSame(audioService.getPlaylist()))
	    	{
	    		audioService.setActive(true);
	    	}

			// The adapter reads download state per row from this cache, so it is attached as soon
			// as the cache exists.
			EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (episodeAdapter != null)
				episodeAdapter.setAudioCache(audioCacheService);

			cacheRefreshTask = new CacheRefreshTask();
    		if (cacheRefreshTask != null)
    			cacheRefreshTask.execute(new Void[0]);
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName name)
    	{
    		// The adapter is detached from the cache as well, so rows do not read a service that
    		// has gone.
    		cacheBound = false;
      		cacheSnapshot = null;

			EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (episodeAdapter != null)
				episodeAdapter.setAudioCache(null);
    	}
    };

    /**
     * Background reconciliation of cache entries for every playlist item. The result is true when
     * any flag or state was changed, and onPostExecute then redraws the list. It is started on
     * each service connect and on cache LOADED broadcasts, and cancelled in onStop.
     */
    final class CacheRefreshTask extends AsyncTask
    {
    	@Override
    	protected final Object doInBackground(Object[] notUsed)
    	{
    		boolean changed = false;
    		// onStop and onDestroy null the service fields on the main thread while this runs, so
    		// the task keeps the services it started with.
    		AudioCacheService audioCacheService = Podcast31660.this.audioCacheService;
    		AudioService audioService = Podcast31660.this.audioService;

    		// Without a playlist or a cache service nothing is checked and the result stays false.
    		if ((playlist != null) && (audioCacheService != null))
    		{
		    	// Wi-Fi is checked once per run; QUEUED items start downloading only while it is
		    	// available.
		    	boolean wifiAvailable = ConnectivityCheck.isWifiAvailable();
		    	AudioItem audioItem;

    			if (audioService != null)
    			{
    				// With a player that is not on this playlist, audioItem is the empty item, so
    				// no row counts as the current one and any leftover STREAMING or PLAYING state
    				// is reset below.
    				boolean playlistInControl = playlist.isSame(audioService.getPlaylist());

    				if (playlistInControl)
    					audioItem = audioService.getCurrentItem();
    				else
    					audioItem = AudioItem.empty();

    				int numItems = playlist.size();
	    			// The loop checks isCancelled on every pass, so cancel(true) from onStop ends
	    			// the work between items.
	    			for (int i = 0; (i < numItems) && (!isCancelled()); i++)
	    			{
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null)
	    				{
    				    	String uri = item.uri;
    				    	boolean isCurrentItem = item.isSameAs(audioItem);

	    					// Items without a cache entry skip flag repair but can still receive
	    					// the player's state in the block further down.
	    					if (audioCacheService.containsItem(uri))
			    			{
				    			CacheItem cacheItem = audioCacheService.getItem(uri);
				    			if (cacheItem.downloaded)
				    			{
				    				// A downloaded flag is dropped when there is no file name or
				    				// the file is gone.
				    				if ((audioCacheService == null) ||
		            						(cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
		            						(!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
		            				{
				    					audioCacheService.setItemFlag(uri, false);

				    					changed = true;
		            				}
				    			}
				    			else
				    			{
				    				// The reverse case: an entry in state DOWNLOADED but not
				    				// flagged gets the flag back when the file exists; otherwise
				    				// it falls back to NONE.
				    				if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    				{
				    					if ((audioCacheService != null) &&
			            						(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
			            						(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
			            				{
				    						audioCacheService.setItemFlag(uri, true);
			            				}
				    					else
				    						audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

				    					changed = true;
				    				}
				    			}

				    			// QUEUED items start downloading when Wi-Fi is up, except local
				    			// items and live streams. A STREAMING or PLAYING state on any item
				    			// other than the player's current one becomes STOPPED.
				    			CacheItem.CacheState cacheState = cacheItem.state;
				    			if ((wifiAvailable) && (cacheState == CacheItem.CacheState.QUEUED))
				    			{
				    				if (item.isRemote() && (!item.trackType.isLiveStream()))
				    					audioCacheService.downloadIfNeeded(item.uri, false);
				    			}
				    			else if ((cacheState == CacheItem.CacheState.STREAMING) ||
				    					(cacheState == CacheItem.CacheState.PLAYING))
					    		{
				    		    	if ((!playlistInControl) || (!isCurrentItem))
				    		    	{
				    		    		audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
				    		    		changed = true;
				    		    	}
					    		}
			    			}

		    				// The current item's cache state follows the player: STREAMING when
		    				// streaming, PLAYING when playing locally, PAUSED when paused. For any
		    				// other player state, continue skips setting changed.
		    				if ((playlistInControl) && isCurrentItem)
			    			{
			    				if (audioService.isPlaying())
			    				{
			    		            if (audioService.isStreaming())
			    		            	audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
			    		            else
			    		            	audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
			    				}
			    				else if (audioService.isPaused())
			    				{
			    					audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
			    				}
			    				else
			    					continue;

					    		changed = true;
			    			}
	    				}
	    			}
    			}
    			else
    			{
    				// Without a player only the downloaded flag and file existence are reconciled;
    				// no play state is written.
    				int numItems = playlist.size();
	    			for (int i = 0; (i < numItems) && (!isCancelled()); i++)
	    			{
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null)
	    				{
    				    	String uri = item.uri;

	    					if (audioCacheService.containsItem(uri))
			    			{
		    					CacheItem cacheItem = audioCacheService.getItem(uri);
		    					if (cacheItem.downloaded)
			    				{
			    					if ((audioCacheService == null) ||
			            					(cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
			            					(!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
			            			{
				    					audioCacheService.setItemFlag(uri, false);

				    					changed = true;
			            			}
				    			}
				    			else
				    			{
				    				if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    				{
			    						if ((audioCacheService != null) &&
			    								(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
			    								(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
			    						{
			    							audioCacheService.setItemFlag(uri, true);
			    						}
			    						else
			    							audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

			    						changed = true;
				    				}
				    			}
			    			}
	    				}
	    			}
    			}
    		}
    		else if (playlist != null)
    		{
    			AudioCacheService service = audioCacheService;
    		}

    		return changed;
    	}

    	@Override
    	protected final void onPostExecute(Object result)
    	{
    		// Runs on the main thread. A cancelled task or an unchanged result leaves the list
    		// alone; otherwise every row is redrawn.
    		boolean changed = ((Boolean)result);
    		if (!isCancelled())
    		{
    			if (changed)
    			{
    				if (recyclerView != null)
    				{
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null)
    						adapter.notifyDataSetChanged();
    				}
    	       	}
    		}
    	}

    	@Override
    	protected final void onCancelled()
    	{
    	}
    }

	/**
	 * Blinks the current-time text. Each tick applies blinkVisible and then flips it, so starting
	 * from false the ticks give INVISIBLE, VISIBLE, INVISIBLE, and so on.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and the time text. It reposts itself every 1000
	 * ms only while the player reports playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
	    @Override
		public final void run()
	    {
	    	if (audioService != null)
	    	{
	    		if (seekBar != null)
		    	{
		    		int pos = audioService.getPosition();
		    		// A position of -1 is still passed to the seek bar, but the text falls back to
		    		// "0:00" instead of being formatted from -1.
		    		if (pos != -1)
		    		{
			   			seekBar.setProgress(pos);
			   			showCurrentTime(TimeFormatter.formatPosition(pos));
		    		}
		    		else
		    		{
		    			seekBar.setProgress(pos);
		    			showCurrentTime("0:00");
		    		}

		    		if (audioService.isPlaying())
	    			{
		    			seekBar.postDelayed(this, 1000);
	    			}
	    		}
		    }
	    }
	};

	@Override
	protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31660_activity_title);
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores saved state, then builds the playlist at once or asks the
	 * playlist manager to load it, depending on whether the manager is already busy and whether
	 * any track is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingDescription = false;

        setToolbarTitle(R.string.Podcast31660_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that list content changes do not change the RecyclerView's own size, so it can
        // skip relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 marks the screen id as not looked up yet.
		if (screenId == -1)
			screenId = ThemeHelper.getSourceId(this);

		// These keys mirror the ones written in onSaveInstanceState; a missing key reads as null,
		// false or the given default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem means the metadata spinner was open. showingDescription then
			// forces a maximum age of 0 for the playlist load below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingDescription = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A status message shown before recreation is put back into the track title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatus(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, the screen decides here how to get its playlist; when it is
		// busy loading or expanding, its broadcast will deliver the playlist later.
		if (!Podcast31660_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable tracks make the playlist come from the manager's JSON file, and the
			// refresh menu item is kept.
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast31660_track_types,
					R.array.Podcast31660_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// DEFAULT_MAX_AGE_MILLISECS is 86,400,000 ms, so a saved playlist up to one day old is
				// reused. A maximum age of 0 is passed while a dialog is being restored.
				long maxAgeMillis = (!showingDescription && !showingTrackInfo) ? Podcast31660_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0;
				loadPlaylistFile(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built on the spot from four parallel resource
				// arrays. Its id string is the same one startPlaylistExpansion uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast31660/podcast_playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast31660_track_files,
						R.array.Podcast31660_track_titles, R.array.Podcast31660_track_descriptions,
						R.array.Podcast31660_track_types);
				// Manual advance and repeat OFF are fixed here; the shuffle mode comes from
				// currentShuffleMode.
				tracksBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.episodeClassName = "com.dalvator.songs.Podcast31660_Episode";
				playlist = tracksBuilder.build();

				// Creates the adapter, or updates the existing one, with the freshly built
				// playlist.
				refreshEpisodeList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is worked out here. After
			// recreation the restored bundle values are kept instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast31660_track_types,
						R.array.Podcast31660_track_files);
				refreshNeeded = playlistExpandable;
			}

			// The spinner is deferred through progressPending if the options menu does not exist
			// yet.
			if (Podcast31660_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is read again on each start, so a change made in preferences takes
		// effect when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;

			// Player type 2 is the value this screen sets on the service everywhere.
			Intent audioServiceIntent = new Intent("com.dalvator.songs.audio.action.START",
					null, this, AudioService.class);
			audioServiceIntent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if ((!cacheBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;

			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds. BIND_ADJUST_WITH_ACTIVITY lets the service's priority follow this
			// activity's visibility.
			Intent cacheServiceIntent = new Intent("com.dalvator.songs.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);

			bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
		}
		else if ((cacheBound) && (audioCacheService != null))
		{
			audioCacheService.activateCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast31660_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// and clears them, so every start registers each receiver exactly once.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.LOADED");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvator.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvator.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvator.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvator.songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvator.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvator.songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Playlist manager actions carry this screen's prefix, so only this screen's manager
			// broadcasts match.
			IntentFilter filter = new IntentFilter("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Coming back from the stopped state, the playlist is synced with what the manager last did:
	 * expanded means expand again, saved means reload the saved file at the default maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Podcast31660_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(Podcast31660_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
  	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so restoreListPosition can scroll back after
		// any rebuild or return.
		saveListPosition();

	    // Cleared after the value set during a configuration change has had its effect.
	    configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist only when it came from the manager, the manager is not loading or
		// expanding, and a save is not already running, so an in-flight job is never raced.
		if ((playlistExpandable) && (!Podcast31660_PlaylistManager.isLoadingOrExpanding(this)) && (Podcast31660_PlaylistManager.readStatus(this) != PlaylistStatus.SAVING))
			savePlaylistFile();

		// Cancelling stops the reconciliation loop and keeps onPostExecute from redrawing.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds when a bind was either requested or completed. audioService itself is left set
		// until onDestroy.
		if ((serviceBound) || (serviceBindRequested))
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops the cache before the cache service is unbound and its field cleared.
		EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (episodeAdapter != null)
			episodeAdapter.setAudioCache(null);

		// The save is requested while audioCacheService still refers to the bound service; the
		// field is cleared only after unbinding below.
		AudioCacheService.requestSave(this, audioCacheService);

		if ((cacheBound) || (cacheBindRequested))
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so showStatus and playTrack look them up again later.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner because no manager broadcast can arrive while the receivers are
		// unregistered.
		hideRefreshAction();
	}

    @Override
    public void onDestroy()
    {
		// A metadata load still running is cancelled so its listener cannot touch a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

    	pendingItem = null;
    	audioService = null;

        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only written when a load is pending; onCreate reads its absence as null.
		if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll offset comes from the live dialog view, so it is saved only while the
			// track-info dialog is showing and its view exists.
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
	 * result to Podcast31660_playlist.json. The outcome returns as PLAYLIST_EXPANDED or as an
	 * ERROR broadcast.
	 */
	private void startPlaylistExpansion()
	{
		Intent playlistIntent = new Intent("com.dalvator.songs.Podcast31660.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast31660_PlaylistManager.class);

		// An empty playlist with this screen's id and modes is placed in the manager first, so the
		// expansion has a playlist to fill.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast31660/podcast_playlist_1";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.dalvator.songs.Podcast31660_Episode";
		Playlist partialPlaylist = builder.build();
		Podcast31660_PlaylistManager.setCurrentPlaylist(partialPlaylist);

		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast31660_track_files);
		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast31660_track_titles);
		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast31660_track_descriptions);
		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast31660_track_types);
		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast31660_playlist.json");
		playlistIntent.putExtra("com.dalvator.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner is shown right after the request; PLAYLIST_EXPANDED or ERROR_EXPANDING hides
		// it.
		startService(playlistIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, or hands the current playlist and cache to the existing
	 * one, then restores the scroll position and runs any pending auto-play.
	 */
	@SuppressWarnings("unchecked")
	private void refreshEpisodeList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast31660));
		}
		else
		{
			EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (episodeAdapter != null)
			{
				episodeAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
					episodeAdapter.setAudioCache(audioCacheService);
			}
		}

		restoreListPosition();

		// Auto-play waits for a bound player; without one, autoPlayTrack is kept for
		// onServiceConnected to use.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAudioList = playlist.isSame(audioService.getPlaylist());
				// Starts only when the player is stopped, or paused on a different playlist, so a
				// track that is playing is never interrupted. autoPlayTrack is cleared even when
				// nothing starts.
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!sameAudioList)))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean sameAudioList = playlist.isSame(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!sameAudioList)))
				{
					playTrack(0);
				}
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist goes to the episode screen through
	 * the manager's static current playlist, while the intent carries only the index.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast31660_Episode.class);
		// CLEAR_TOP reuses an existing episode screen in the task instead of stacking a second
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast31660_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch may first pass through an interstitial shown by AdManager.
		AdManager.launchAfterInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Starts the given track through the service. The index is set on the playlist, the item comes
	 * from the adapter, and the play intent carries the index and any saved listening progress.
	 * With no adapter or no player nothing is started.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem audioItem = null;

		EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (episodeAdapter != null)
			audioItem = (AudioItem)episodeAdapter.getItem(trackIndex);

		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);

		    if (audioCacheService != null)
		    {
			    // A negative progress means nothing is stored, so no seek extra is sent and
			    // playback begins at the start.
			    int seekTo = audioCacheService.getItemProgress(audioItem.uri);
			    if (seekTo >= 0)
			    	serviceIntent.putExtra("com.dalvator.songs.extra.SEEK_TO", seekTo);
		    }

			startService(serviceIntent);

			trackTitleView = null;

			// If the player connection dropped, it is bound again with the same play intent.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores it as REPEAT_MODE in the
	 * shared preferences file, and, when a label is given, shows it in a single reused toast so
	 * quick taps replace the text instead of stacking toasts.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeat, String label)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
			playlist.repeatMode = repeat;

		SharedPreferences prefs = getSharedPreferences("com.dalvator.songs.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so the stored mode is in place as soon as this
				// returns.
				editor.commit();
			}
		}

		if ((label != null) && (label.length() > 0))
		{
			if ((label != null) && (label.length() > 0))
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(label);
					toast.show();
				}
			}
		}
	}

	/**
	 * Starts from SEQUENTIAL; the lookup through the playlist and then the service runs only when
	 * that starting value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the first row when nothing has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 comes back when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playlist's playback state and current index are stored next to the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the toolbar with an icon;
		// otherwise it is removed from the menu.
		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only when the playlist can be refreshed. A spinner requested
		// before the menu existed is applied here, now that refreshItem is set.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu to the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// "Go to current track" is visible only when the player holds this playlist and it has
			// a current index; -1 means no current track.
			if ((playlist != null) && (audioService != null))
			{
				boolean sameAudioList = playlist.isSame(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if ((sameAudioList) && (trackIndex != -1))
					item.setVisible(true);
				else
					item.setVisible(false);
			}
			else
				item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items this screen does not handle fall through to the base class through the return
		// expression.
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null))
				{
					boolean sameAudioList = playlist.isSame(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					// Shows the playing episode with the same intent setup as a row tap, or a
					// toast when nothing from this playlist is playing.
					if ((sameAudioList) && (trackIndex != -1))
					{
						Intent intent = new Intent(this, Podcast31660_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast31660_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.refresh:
				// The position is saved first so the rebuilt list can scroll back to it.
				saveListPosition();
				startPlaylistExpansion();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat changes from the menu show no toast because the label is null.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.share:
			{
				// The share text is built in order: the player's now-playing text plus the current
				// uri, otherwise a description of the playlist's current item, otherwise a generic
				// "listening to" line with the source name.
				String message = "";
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The player's "no track" placeholder is not worth sharing, so it is skipped.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
							(!nowPlaying.equals(getString(R.string.no_track))))
						message = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				String text = (message.length() == 0)
						? getString(R.string.listening_to, ThemeHelper.getSourceName(this, screenId)) : message;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.stop:
				// Stop goes through a service intent rather than a direct call on the service.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when both the player and the playlist exist and the player holds this same
	 * playlist; receivers and the prev and next buttons use it as a gate.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playingCurrent = false;

		if ((audioService != null) && (playlist != null))
			playingCurrent = playlist.isSame(audioService.getPlaylist());

		return playingCurrent;
	}

	/**
	 * Builds an episode's context menu from its download and play state. Without a cache service
	 * only the share entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null)
		{
	       	// Local items, non-downloadable items and items already cached go to the simpler
	       	// play-control branch further down.
	       	boolean nothingToDownload = (audioItem == null) || (!audioItem.isRemote()) ||
	       			(audioItem.isNonDownloadable()) || (audioCacheService.isCached(audioItem.uri));
	       	if (!nothingToDownload)
	       	{
				// Download and play if possible
		        if (canDownload)
		        {
		    	    String uri = audioItem.uri;

	        		// Downloading is offered unless the item is queued, downloading, downloaded or
	        		// playing. "Download and play" is also left out while the item is streaming.
	        		boolean enabled = !((audioCacheService == null) ||
	        		       	 (audioCacheService.getItemState(uri) == CacheItem.CacheState.QUEUED) ||
	        			     (audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING) ||
	        				 (audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADED) ||
	        				 (audioCacheService.getItemState(uri) == CacheItem.CacheState.PLAYING));

	        	    if (enabled)
	        	    {
	        	    	if (audioCacheService.getItemState(audioItem.uri) != CacheItem.CacheState.STREAMING)
		    				menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0,
		    						R.string.audio_context_menu_download_and_play);
		    			menu.add(GROUP_ID_DOWNLOAD, position, 0,
		    					R.string.audio_context_menu_download);
	        	    }
		        }

	    		String downloadUri = audioItem.uri;

	        	// The double negative reduces to: the cache exists and the state is DOWNLOADING.
	        	// For DOWNLOADING the inner test is false, so its negation is true and cancel is
	        	// offered.
	        	if (!((audioCacheService == null) ||
	        			(audioCacheService.getItemState(downloadUri) != CacheItem.CacheState.DOWNLOADING)))
	        	{
					menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0,
							R.string.audio_context_menu_cancel_download);
	        	}

	    	    String uri = audioItem.uri;

	    		// Streaming is offered unless the item is already streaming, downloading,
	    		// downloaded or playing.
	    		boolean streamUnavailable = ((audioCacheService == null) ||
	        		       (audioCacheService.getItemState(uri) == CacheItem.CacheState.STREAMING) ||
	    			       (audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING) ||
	    				   (audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADED) ||
	    				   (audioCacheService.getItemState(uri) == CacheItem.CacheState.PLAYING));

	    	    if (!streamUnavailable)
	    			menu.add(GROUP_ID_STREAM, position, 0,
	    					R.string.audio_context_menu_stream);

				// Pause, stop and rewind for the current track follow the live player. For any
				// other track, rewind appears only when the cache holds a saved position above 0.
				boolean currentPlayList = (audioService != null) && (playlist.isSame(audioService.getPlaylist()));
				boolean currentTrack = (currentPlayList) && (playlist.isCurrentIndex(position));

				if ((currentTrack) && (audioService.isPlaying()))
				{
                    menu.add(GROUP_ID_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
				}

		        if ((currentTrack) && (audioService.isPlaying() || audioService.isPaused()))
		        {
	                menu.add(GROUP_ID_STOP, position, 0,
	                        R.string.audio_context_menu_stop);

        			if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(GROUP_ID_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                else
                {
        			if (audioCacheService.getItemProgress(audioItem.uri) > 0)
						menu.add(GROUP_ID_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                }
	       	}
	       	else
	       	{
	       		// For items that are local or already cached, the play state comes from the
	       		// playlist's own playbackState rather than from the player.
	       		boolean currentPlayList = audioService != null && (playlist.isSame(audioService.getPlaylist()));
				boolean currentTrack = currentPlayList && (playlist.isCurrentIndex(position));

				AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this is the current track and it is playing. Pause
                // follows Playing or Preparing, and stop follows any state other than Stopped.
                if (!(currentTrack && (state == AudioService.PlaybackState.Playing)))
					menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);

				if (currentTrack)
	            {
	            	if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
						menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);

					if (state != AudioService.PlaybackState.Stopped)
						menu.add(GROUP_ID_STOP, position, 0,
								R.string.audio_context_menu_stop);

                	if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(GROUP_ID_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
	            }
	            else
	            {
	            	if (audioCacheService.getItemProgress(audioItem.uri) > 0)
						menu.add(GROUP_ID_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
				}

				// Delete is offered only for items with a cached file.
				if ((audioItem != null) && (audioCacheService.isCached(audioItem.uri)))
	            {
					menu.add(GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
		    }
    	}

	    if (canShare)
	    	menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries that have no track id are left to the base class.
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info is handled before the switch: the item is stored and the spinner dialog
		// opened, and onPrepareDialog then starts the load.
		if (groupId == GROUP_ID_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(item.getItemId());
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		boolean currentTrack;
		switch (groupId)
		{
	 	    case GROUP_ID_RINGTONE:
	    		// The three ringtone kinds share one flow. Write-settings access comes first, then
	    		// setRingtoneWhenPermitted checks storage permission, and the codes 1, 2 and 3
	    		// travel through both steps.
	    		if (canSetRingtone)
	    		{
	    			if (canWriteSettings())
	    				setRingtoneWhenPermitted(1, item.getItemId());
	    			else
	    				requestWriteSettingsPermission(1, item.getItemId());
	    		}
	 	    	break;

	 	    case GROUP_ID_NOTIFY:
	    		if (canSetNotification)
	    		{
	    			if (canWriteSettings())
	    				setRingtoneWhenPermitted(2, item.getItemId());
	    			else
	    				requestWriteSettingsPermission(2, item.getItemId());
	    		}
	 	    	break;

	 	    case GROUP_ID_ALARM:
	    		if (canSetAlarm)
	    		{
	    			if (canWriteSettings())
	    				setRingtoneWhenPermitted(3, item.getItemId());
	    			else
	    				requestWriteSettingsPermission(3, item.getItemId());
	    		}
	 	    	break;

	 	    case GROUP_ID_SHARE:
	      		if (canShare)
	    		{
	    			Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null)
						{
			    			String message = describeTrack(audioItem);
			    			// An item with no title and no uri describes as empty, so the generic
			    			// "listening to" line with the source name is shared instead.
			    			if (message.length() == 0)
			        			message = getString(R.string.listening_to, ThemeHelper.getSourceName(this, screenId));

			    			intent = new Intent(Intent.ACTION_SEND);
			    			intent.setType("text/plain");
			    			intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
	    		}
	 	    	break;

			case GROUP_ID_DOWNLOAD:
		        if ((playlist != null))
		        {
		        	AudioItem audioItem = playlist.getItem(item.getItemId());
		    	    // Only remote items that are not live streams are downloaded.
		    	    if ((audioItem != null) && (audioItem.isRemote()) &&
		    	    		(!audioItem.trackType.isLiveStream()))
		        	{
		        		// A bound cache service is called directly; otherwise an intent starts the
		        		// service with the uri and AUTOPLAY set to false.
		        		if (audioCacheService != null)
		        		{
			    			audioCacheService.downloadIfNeeded(audioItem.uri, false);
		        		}
		        		else
		        		{
			    			Intent cacheIntent = new Intent(
			    					"com.dalvator.songs.AudioCache.action.DOWNLOAD",
			    		            null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
			    			cacheIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
			  				startService(cacheIntent);
		        		}
		    		}
		        }
				break;

			case GROUP_ID_CANCEL_DOWNLOAD:
		        // Cancelling needs the bound cache service; without it the choice does nothing.
		        if ((playlist != null) && (audioCacheService != null))
		        {
		        	AudioItem audioItem = playlist.getItem(item.getItemId());
		    	    if (audioItem != null)
		        	{
		        		audioCacheService.cancelDownload(audioItem.uri);
		    		}
		        }
				break;

			case GROUP_ID_DELETE:
		        if (playlist != null)
		        {
		        	AudioItem audioItem = playlist.getItem(item.getItemId());
		    	    if (audioItem != null)
		        	{
		        		// Deleting uses the bound service when there is one, otherwise a DELETE
		        		// intent carrying the uri.
		        		if (audioCacheService != null)
		        		{
			        		audioCacheService.deleteCachedFile(audioItem.uri);
		        		}
		        		else
		        		{
			    			Intent cacheIntent = new Intent(
			    					"com.dalvator.songs.AudioCache.action.DELETE",
			    		            null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
			  				startService(cacheIntent);
		        		}
		    		}
		        }
				break;

			case GROUP_ID_STREAM:
				// Streaming just plays the track; the player decides how to fetch it.
				playTrack(item.getItemId());

				eventName();
				getActivityTitleForAnalytics();
				break;

			case GROUP_ID_DOWNLOAD_AND_PLAY:
		        if ((playlist != null))
		        {
		        	AudioItem audioItem = playlist.getItem(item.getItemId());
		    	    if ((audioItem != null) && (audioItem.isRemote()) &&
		    	    		(!audioItem.trackType.isLiveStream()))
		        	{
		    	    	// Each download-and-play gets a fresh request code, so the play pending
		    	    	// intents of different tracks stay separate instead of replacing one
		    	    	// another.
		    	    	int requestCode = RequestCodes.next();
		        		PendingIntent pending = buildPlayPendingIntent(this,
		        				playlist, item.getItemId(), audioItem.title, requestCode);
			    		// When no pending intent can be built, neither the download nor the
			    		// automatic play is started and an error toast is shown.
			    		if (pending != null)
			    		{
		    	    		if (audioCacheService != null)
		    	    		{
		    					audioCacheService.startDownload(audioItem.uri, false, true, pending);
		    	    		}
		    	    		else
		    	    		{
		    	    			Intent cacheIntent = new Intent(
		    	    					"com.dalvator.songs.AudioCache.action.DOWNLOAD",
		    	    		            null, getApplicationContext(), AudioCacheService.class);
		    	    			cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI", audioItem.uri);
		    	    			cacheIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", true);
		    	    			cacheIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY_INTENT", pending);
		    	    			startService(cacheIntent);
		    	    		}

							eventName();
							getActivityTitleForAnalytics();
			    		}
				    	else
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
				    				Toast.LENGTH_LONG).show();
		    		}
		        }
				break;

			case GROUP_ID_PLAY:
				playTrack(item.getItemId());

				eventName();
				getActivityTitleForAnalytics();
				break;

			case GROUP_ID_PAUSE:
				// Pause and stop act only on the track the player is on; for any other row they do
				// nothing.
				currentTrack = (audioService != null) && (playlist != null) &&
								(playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(item.getItemId()));
                if (currentTrack)
                {
        			audioService.playerType = 2;
        			audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
				break;

			case GROUP_ID_STOP:
				currentTrack = (audioService != null) && (playlist != null) &&
						(playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(item.getItemId()));
                if (currentTrack)
                {
        			audioService.playerType = 2;
        			audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				break;

			case GROUP_ID_REWIND:
				if ((audioService != null) && (playlist != null))
				{
					boolean modified = false;

					// The current track is sought to 0 and its saved progress reset. Any other
					// track only has its saved progress set to 0, so it starts from the beginning
					// next time.
					if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(item.getItemId())))
					{
	        			audioService.playerType = 2;
	        			audioService.setActive(true);
	        			audioService.seekTo(0);
	    			    if (audioCacheService != null)
	        				audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
	        			modified = true;
					}
					else if (audioCacheService != null)
	    			{
		        		audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
	    				modified = true;
	    			}

					if (modified)
	                {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                    	adapter.notifyDataSetChanged();
	                }
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Wraps the play intent in a service PendingIntent with no flags; the requestCode keeps it
	 * apart from other tracks' intents.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
    	Intent playIntent = buildPlayIntent(context, playlist,
    				trackIndex, trackTitle);
    	return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent carrying the track index, player type 2, the playlist id when a
	 * playlist is given, the manager's action prefix and an optional title. It also attaches a
	 * PendingIntent that asks the manager to load Podcast31660_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent playIntent = new Intent("com.dalvator.songs.audio.action.PLAY",
				null, context, AudioService.class);
		playIntent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);
  	    playIntent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
  	    if (playlist != null)
  	    	playIntent.putExtra("com.dalvator.songs.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.dalvator.songs.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast31660_PlaylistManager.getActionPrefix());
		if ((trackTitle != null) && !(trackTitle.isEmpty()))
			playIntent.putExtra("com.dalvator.songs.extra.TITLE", trackTitle);

		Intent loadPlaylistIntent = Podcast31660_PlaylistManager.createLoadIntent(context, "Podcast31660_playlist.json");
		// Every call takes a new request code from RequestCodes for this inner load intent as
		// well.
		PendingIntent loadPlaylist = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);

		playIntent.putExtra("com.dalvator.songs.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

		return playIntent;
	}

	/**
	 * Sets the ringtone once storage permission is granted. Otherwise it asks for permission,
	 * after a rationale dialog when the platform wants one, and leaves the request in the pending
	 * fields for onRequestPermissionsResult to finish.
	 */
	private void setRingtoneWhenPermitted(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showRationaleDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingRequestCode rather than the parameter
										// because the dialog answer arrives later, through the
										// field.
										ActivityCompat.requestPermissions(Podcast31660.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Pressing back counts as a negative choice
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
	    			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
	    			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
	    			// Request code 3 (alarm) maps to TYPE_ALARM (4), matching ringtoneTypeLabel;
	    			// codes 1 and 2 map to TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2).
	    			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// A finished request clears the pending fields so a later permission result cannot
			// repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling with back goes to cancelAction.
	 */
	private void showRationaleDialog(String message,
			DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, action)
				.setNegativeButton(android.R.string.cancel, action)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	/**
	 * Request codes 1, 2 and 3 map back to ringtone, notification and alarm. The pending fields
	 * are cleared after every result, whether granted, denied or unknown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] grantPermissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
		        	// The track comes from pendingTrackIndex, which is not kept in the bundle.
		        	// After recreation it is -1, isValidIndex rejects it, and an error toast
		        	// appears.
		        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    	}
				break;

			case 2:
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
		        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	}
				break;

			case 3:
		        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
		        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    	}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
		        break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen that lets this app write settings. The
	 * answer comes back in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showRationaleDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.dalvator.songs");
								intent.setData(uri);
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Pressing back counts as a negative choice
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below Android M there is no per-app write-settings grant, so access counts as given.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * Fills the track-info fields from the item and the optional station data and opens the
	 * dialog. The UI part is posted to the handler because it can be called from a load listener.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo station)
	{
        // The pending load is cleared at once, before the posted work runs.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
				@Override
				public final void run()
				{
		        	removeDialog(GETTING_TRACK_INFO_DIALOG);

	        		// Without station data the dialog shows only the item title and no station
	        		// section.
	        		if ((station == null) || (station == StationInfo.none()))
	        		{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With a current song, the title becomes the item title, two line
						// separators and the song; with an empty song, only the item title.
						String br = System.getProperty("line.separator");
						if (station.getCurrentSong().length() > 0)
							trackInfoTitle = item.title + br + br + station.getCurrentSong();
						else
							trackInfoTitle = item.title;

						// Five station lines are joined by the line separator. A serverStatus of 0
						// means offline, and any other value means online.
						trackInfoShoutcast =
								getString((station.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
								getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, station.peakListeners) + br +
								getString(R.string.metadata_max_listeners, station.maxListeners) + br +
								getString(R.string.metadata_bitrate, station.bitrate);
		        	}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

	        		trackInfoDescription = item.description;

	        		// A newly opened dialog starts scrolled to the top; only a restored dialog
	        		// uses a saved offset.
	        		trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBadHtml(item.uri);
        		}
        	});
    	}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. A null uri gives false; a null
	 * lastBadHtml gives true for any non-null uri.
	 */
	private boolean differsFromLastBadHtml(String itemUri)
	{
		boolean showInfo = false;

		if ((itemUri != null) && (!(itemUri.equals(lastBadHtml))))
			showInfo = true;

        return showInfo;
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;

		switch (id)
		{
	        case TRACK_INFO_DIALOG:
	        	// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	        	// onSaveInstanceState can read its scroll offset.
	        	trackInfoView = LayoutInflater.from(this)
	        			.inflate(R.layout.audio_track_info, null);
        		dialog = new android.support.v7.app.AlertDialog.Builder(this)
        				.setCancelable(true)
    					.setView(trackInfoView)
    					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    					{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog by OK or by cancel clears the flag, so it is
								// not reopened after recreation.
								showingTrackInfo = false;
							}
    					})
    					.setOnCancelListener(new DialogInterface.OnCancelListener()
    					{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
    					})
    					.create();
		      	break;

	        case GETTING_TRACK_INFO_DIALOG:
	     	   dialog = new ProgressDialog(this);
		       ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
		       ((ProgressDialog)dialog).setIndeterminate(true);
		       ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
		       {
			       @Override
			       public void onCancel(DialogInterface dialog)
			       {
			       	   // Cancelling the spinner cancels the running load and forgets the item;
			       	   // with no task running, the dialog just closes.
			       	   if (pendingTask != null)
			       	   {
			               pendingTask.cancel(true);
			               pendingTask = null;
			        	   pendingItem = null;
			        	   removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * Runs each time a managed dialog is shown. For track info it copies the stored fields into
	 * the view; for the spinner it starts the metadata load that matches the pending item.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
	        case TRACK_INFO_DIALOG:
	        	if (showingTrackInfo)
	        	{
		        	if (trackInfoView != null)
		        	{
		        	    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        	    if (textView != null)
		        	    {
		        	    	// An empty or missing title shows the "no title" placeholder.
		        	    	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
		        	    		textView.setText(trackInfoTitle);
		        	    	else
		        	    	    textView.setText(getString(R.string.track_has_no_title));
		        	    }

		        	    View headerView = trackInfoView.findViewById(R.id.artist_heading);
		        	    View lineView = trackInfoView.findViewById(R.id.artist_line);
		        	    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        	    // Artist, album, year, station status and description each have a heading,
		        	    // a divider line and a text view; all three are shown for a non-empty
		        	    // value and hidden together otherwise.
		        	    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.VISIBLE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.VISIBLE);
		        	    	if (textView != null)
		        	    	{
		        	    		textView.setText(trackInfoArtist);
		        	    		textView.setVisibility(View.VISIBLE);
		        	    	}
		        	    }
		        	    else
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.GONE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.GONE);
		        	    	if (textView != null)
		        	    		textView.setVisibility(View.GONE);
		        	    }

		        	    headerView = trackInfoView.findViewById(R.id.album_heading);
		        	    lineView = trackInfoView.findViewById(R.id.album_line);
		        	    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        	    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.VISIBLE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.VISIBLE);
		        	    	if (textView != null)
		        	    	{
		        	    		textView.setText(trackInfoAlbum);
		        	    		textView.setVisibility(View.VISIBLE);
		        	    	}
		        	    }
		        	    else
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.GONE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.GONE);
		        	    	if (textView != null)
		        	    		textView.setVisibility(View.GONE);
		        	    }

		        	    headerView = trackInfoView.findViewById(R.id.year_heading);
		        	    lineView = trackInfoView.findViewById(R.id.year_line);
		        	    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        	    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.VISIBLE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.VISIBLE);
		        	    	if (textView != null)
		        	    	{
		        	    		textView.setText(trackInfoYear);
		        	    		textView.setVisibility(View.VISIBLE);
		        	    	}
		        	    }
		        	    else
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.GONE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.GONE);
		        	    	if (textView != null)
		        	    		textView.setVisibility(View.GONE);
		        	    }

		        	    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        	    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		        	    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        	    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.VISIBLE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.VISIBLE);
		        	    	if (textView != null)
		        	    	{
		        	    		textView.setText(trackInfoShoutcast);
		        	    		textView.setVisibility(View.VISIBLE);
		        	    	}
		        	    }
		        	    else
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.GONE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.GONE);
		        	    	if (textView != null)
		        	    		textView.setVisibility(View.GONE);
		        	    }

		        	    headerView = trackInfoView.findViewById(R.id.description_heading);
		        	    lineView = trackInfoView.findViewById(R.id.description_line);
		        	    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        	    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.VISIBLE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.VISIBLE);
		        	    	if (textView != null)
		        	    	{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the new text has been laid
								// out; before that the saved offset would be clamped to the old
								// content height.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
		        	    	}
		        	    }
		        	    else
		        	    {
		        	    	if (headerView != null)
		        	    		headerView.setVisibility(View.GONE);
		        	    	if (lineView != null)
		        	    		lineView.setVisibility(View.GONE);
		        	    	if (textView != null)
		        	    		textView.setVisibility(View.GONE);
		        	    }
		        	}
	        	}
	      		break;

	        case GETTING_TRACK_INFO_DIALOG:
	      		// The load depends on the item kind: live streams use MetadataLoadTask, assets use
	      		// AssetMetadataTask on an opened file descriptor, and everything else uses
	      		// RemoteMetadataTask.
	      		if (pendingItem != null)
	      		{
	      			final AudioItem item = pendingItem;

	      			if (item.trackType.isLiveStream())
	      			{
		            	// A live stream whose uri equals lastBadHtml is not fetched again; the
		            	// dialog shows its title only.
		            	if (differsFromLastBadHtml(item.uri))
		            	{
							pendingItem = item;

		            		LoadTaskListener listener = new LoadTaskListener(item)
		            		{
						        @Override
						        public final void loadSucceeded(AudioItem item, StationInfo station)
						        {
					            	showTrackInfo(item, station);
						        }

						        @Override
						        public final void loadFailed(final AudioItem item, StationInfo station)
						        {
			            			if (handler != null)
			            			{
			            				handler.post(new Runnable()
			                            {
			            					@Override
			            					public final void run()
			            					{
							        	    	removeDialog(GETTING_TRACK_INFO_DIALOG);
							        	    	showingTrackInfo = false;

							            		// The failure toast is skipped for a uri equal to
							            		// lastBadHtml.
							            		if ((lastBadHtml == null) ||
							            				(!(lastBadHtml.equals(item.uri))))
						            				Toast.makeText(Podcast31660.this, R.string.error_could_not_retrieve_track_info,
						            						Toast.LENGTH_LONG).show();
			            					}
			                            });
			            			}
			            		}
		            		};

		    				MetadataLoadTask shoutcast = new MetadataLoadTask(listener);
		    				pendingTask = shoutcast;

		    				shoutcast.execute(new String[]{item.uri});
		            	}
		            	else
		            	{
		        	    	showTrackInfo(item, StationInfo.none());
		            	}
	      			}
	      			else
		            {
				        pendingItem = item;

					    LoadTaskListener listener = new LoadTaskListener(item)
					    {
					        @Override
					        public final void loadSucceeded(AudioItem item, StationInfo station)
					        {
				            	// After a successful load the dialog shows the item alone, without
				            	// station data, so its description comes from the item.
				            	removeDialog(GETTING_TRACK_INFO_DIALOG);

			            		pendingTask = null;
			            		pendingItem = null;

				        	    showTrackInfo(item, StationInfo.none());
				            }

					        @Override
					        public final void loadFailed(final AudioItem item, StationInfo station)
					        {
					        	if (handler != null)
					        	{
					        	    handler.post(new Runnable()
					        	    {
								        @Override
								        public final void run()
								        {
									        removeDialog(GETTING_TRACK_INFO_DIALOG);

									        pendingTask = null;
									        pendingItem = null;
									        showingTrackInfo = false;

									        // Underscores become spaces in the shown name, so a
									        // file called a_b appears as "a b" in the error toast.
									        String name = PlayerApiHelper.getFileNameFromAsset(item.uri);
									        name = name.replaceAll("_", " ");

									        Toast.makeText(Podcast31660.this,
											        getString(R.string.error_could_not_get_track_description, name), Toast.LENGTH_LONG).show();
								        }
						            });
					        	}
					        }
					    };

					    if (item.isAsset())
					    {
						    AssetMetadataTask asset = new AssetMetadataTask(listener);
						    pendingTask = asset;

						    try
						    {
						    	String path = item.uri;
					    		// A non-empty playlist folder is prefixed to the asset path,
					    		// giving folder/uri.
					    		String folder = playlist.folder;
					    		if ((folder != null) && (!("".equals(folder))))
					    			path = folder + "/" + path;

					    		// openFd throws IOException for a missing asset or one stored
					    		// compressed, which leads to the catch below.
					    		AssetFileDescriptor afd = getAssets().openFd(path);
					    		asset.execute(new AssetFileDescriptor[]{afd});
						    }
						    catch (IOException e)
						    {
						    	e.printStackTrace();
						    	pendingTask = null;
						    	pendingItem = null;

						    	if (handler != null)
						    	{
								    handler.post(new Runnable()
								    {
									    @Override
									    public final void run()
									    {
						        	    	removeDialog(GETTING_TRACK_INFO_DIALOG);

						        	    	showingTrackInfo = false;

										    String name = PlayerApiHelper.getFileNameFromAsset(item.uri);
										    name = name.replaceAll("_", " ");

										    Toast.makeText(Podcast31660.this,
												    getString(R.string.error_could_not_get_track_description, name), Toast.LENGTH_LONG).show();
									    }
								    });
						    	}
						    }

						    // Returning here keeps the remote task below from starting for an
						    // asset.
						    return;
					    }

					    RemoteMetadataTask remote = new RemoteMetadataTask(listener);
					    pendingTask = remote;

					    remote.execute(new String[]{item.uri});
		            }
	      		}
	      		else
	      		{
		        	// With no pending item there is nothing to load, so a toast is shown and the
		        	// spinner closed.
		        	if (handler != null)
		        	{
		        	    handler.post(new Runnable()
		        	    {
						    @Override
						    public final void run()
						    {
			        			Toast.makeText(Podcast31660.this, R.string.error_no_playlist,
			        					Toast.LENGTH_LONG).show();

					        	removeDialog(GETTING_TRACK_INFO_DIALOG);
					        	showingTrackInfo = false;
		        			}
	        			});
	        		}
	            }
	      		break;
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	switch (requestCode)
    	{
    		case WRITE_SETTINGS_PERMISSION_REQUEST:
    			if (canWriteSettings())
    			{
        			// After the settings screen, the request continues only if access was given
        			// and both pending fields survived; setRingtoneWhenPermitted then goes on to
        			// the storage check.
        			if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
    				{
        				setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
    				}
    			}
    			else
    			{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
    			}
    			break;
    	}

    	super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Counts the device as having phone hardware unless the telephony manager reports
     * PHONE_TYPE_NONE; a missing manager also counts as having it.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
        	int type = telephonyManager.getPhoneType();
        	if (type == TelephonyManager.PHONE_TYPE_NONE)
        		hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Checks external storage, the index and the track kind, then sends the item, the playlist
     * folder and the ringtone type to SetRingtoneService. The outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
	{
    	if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					// Live streams have no fixed file to use, so they are refused with a toast
					// naming the sound type.
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// TYPE_RINGTONE is refused on devices without phone hardware.
					if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvator.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvator.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvator.songs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

    private String ringtoneTypeLabel(int ringtoneType)
    {
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			return getString(R.string.ringtone);

    		case RingtoneManager.TYPE_NOTIFICATION:
    			return getString(R.string.notification_sound);

    		case RingtoneManager.TYPE_ALARM:
    			return getString(R.string.alarm_sound);

			// Only these three types exist; any other value is a programming error.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    }

    private static boolean isExternalStorageMounted()
	{
		// Storage counts as usable only in the MEDIA_MOUNTED state; read-only and every other
		// state are refused.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else
			return false;
	}

	/**
	 * Builds share text "title (album, artist, date) uri", leaving out empty parts, and wraps it
	 * in the "listening to" string. A title with only an artist gives "title (artist) uri". No
	 * title gives the uri alone; no title and no uri gives an empty string, which callers replace.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String name = "";

		if (audioItem != null)
		{
			if ((audioItem.title != null) && (audioItem.title.length() > 0))
			{
				String bra = " (";
				String ket = ")";
				String sep = ", ";

				boolean hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
				boolean hasArtist= ((audioItem.artist != null) && (audioItem.artist.length() > 0));
				boolean hasReleaseDate = ((audioItem.date != null) && (audioItem.date.length() > 0));

				if ((hasAlbum) || (hasArtist) || (hasReleaseDate))
				{
					name = audioItem.title + bra;

					if (hasAlbum)
					{
						name += audioItem.album;
						if (hasArtist)
							name += sep + audioItem.artist;
						if (hasReleaseDate)
						{
							// The stored date string is parsed and then formatted as a short date
							// with an abbreviated month name.
							long ms = DateParser.parse(audioItem.date).getTime();
							String date = DateUtils.formatDateTime(this, ms,
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							name += sep + date;
						}
					}
					else
					{
						if (hasArtist)
						{
							name += audioItem.artist;
							if (hasReleaseDate)
							{
								long ms = DateParser.parse(audioItem.date).getTime();
								String date = DateUtils.formatDateTime(this, ms,
										DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
								name += sep + date;
							}
						}
						else if (hasReleaseDate)
						{
							long ms = DateParser.parse(audioItem.date).getTime();
							String date = DateUtils.formatDateTime(this, ms,
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
							name += date;
						}
					}

					name += ket;
				}
				else
					name = audioItem.title;

				// The name is never empty at this point because the title is not, so a space
				// always separates it from the uri.
				if (name.length() > 0)
					name += " ";

				name += audioItem.uri;
			}
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
			{
				name = audioItem.uri;
			}
		}

		// An empty name comes back unwrapped, so callers can detect it with length 0.
		return (name.length() > 0) ? getString(R.string.listening_to, name) : name;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

        if (id == R.id.play)
		{
            // Play hands the playlist to the service and starts the playlist's current index, or
            // index 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                serviceIntent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);

                serviceIntent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
		else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
        	if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
		{
			// Previous and next go through the service when it holds this playlist; otherwise only
			// the playlist's own index moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
        else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.TrackAdvance.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
        else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = currentShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;

				String label = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;

				String label = getString(R.string.audio_shuffle_is_off);
			}
		}
        else if (id == R.id.indicator_repeat)
		{
			// Each tap moves the playlist's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat)
			{
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeat, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeat, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeat, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * The time view is looked up on first use and kept for later calls.
	 */
	private void showCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track selected
	private void attachToService(Playlist newPlaylist)
	{
		// Without a player or a new playlist nothing happens. A service playlist that is equal to
		// the old one keeps its index as it is; a different one is handed over only if it is the
		// same playlist, with its current track carried across.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!(servicePlaylist.isEqualTo(playlist)))
				{
					if (!servicePlaylist.isSame(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index matches the
					// item the player reports; otherwise the player's item is looked up in the new
					// playlist by item, then by uri.
					if ((currentIndex == -1) || (!(AudioItem.areEqual(
							servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index that was not found, -1, is not applied, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new playlist takes the player's playback state so the rows show the right
				// play and pause markers.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reacts to player broadcasts only while the player holds this playlist; broadcasts about
	 * other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.dalvator.songs.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvator.songs.extra.STATE");
				int playerType = intent.getIntExtra("com.dalvator.songs.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvator.songs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates feed the seek bar and the time text, starting at 0 when the
					// extra is missing.
					int pos = intent.getIntExtra("com.dalvator.songs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatPosition(pos));
				}
			}
			else if ("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.dalvator.songs.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvator.songs.broadcast.ERROR".equals(action))
			{
				// Player errors are shown in the track title area and kept in statusText, so they
				// survive recreation.
				String errorMessage = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
				if (errorMessage != null)
			        	showStatus(errorMessage);
			}
		}
	}

	/**
	 * Keeps the list in step with cache events. Status changes redraw the rows, deletions of this
	 * playlist's items show a toast, and a load of either cache file starts a new reconciliation
	 * pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

	    	if ("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null)
	        		adapter.notifyDataSetChanged();
			}
			else if (("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
					("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
	    	{
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
	    	}
		   	else if ("com.dalvator.songs.AudioCache.broadcast.DELETED".equals(action))
		   	{
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// The toast appears only when the deleted uri belongs to this playlist.
					if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
						Toast.makeText(Podcast31660.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		   	else if ("com.dalvator.songs.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
				if (filename != null)
				{
					if ((filename.equals("audio_cache.dat")) ||
							(filename.equals("Podcast31660_cache.dat")))
					{
			    		// A cache file just loaded from disk may disagree with the files present,
			    		// so a fresh CacheRefreshTask reconciles them.
			    		cacheRefreshTask = new CacheRefreshTask();
			    		if (cacheRefreshTask != null)
			    			cacheRefreshTask.execute(new Void[0]);

				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null)
			        		adapter.notifyDataSetChanged();
					}
				}
			}
    		else if ("com.dalvator.songs.AudioCache.broadcast.CANCELLED".equals(action))
    		{
			}
			else if ("com.dalvator.songs.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					Toast.makeText(Podcast31660.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int pressedColor)
	{
		// A color of -1 means no color was found, and the previous toolbar color is kept.
		if (color != -1)
			toolbarColor = color;
	}

	/**
	 * Puts a progress view on the refresh item, or, if the menu is not built yet, sets
	 * progressPending so onCreateOptionsMenu applies it later.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
        }
        else
			progressPending = true;
    }

	/**
	 * Clears both the visible spinner and any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with repeat OFF and the current shuffle mode, reconcile it with the player and rebuild the
	 * rows; NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playingCurrent;

			if ("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				playingCurrent = false;
				// playingCurrent is worked out against the old playlist before it is replaced:
				// true when the player has no playlist or holds this one.
				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSame(playlist))))
					playingCurrent = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast31660_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachToService(playlist);

					refreshEpisodeList();

					// After loading, the adopted playlist is saved straight back to the JSON file.
					savePlaylistFile();

					if (playingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpansion();
			}
			else if ("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playingCurrent = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSame(playlist))))
					playingCurrent = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist expandedPlaylist = Podcast31660_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachToService(playlist);

					refreshEpisodeList();

					if (playingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner is hidden even when the manager has no playlist to hand over.
				hideRefreshAction();
			}
			else if ("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvator.songs.Podcast31660.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalvator.songs.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only a failed expansion needs the spinner removed; the other errors
							// leave the screen as it is.
							hideRefreshAction();
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load Podcast31660_playlist.json if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalvator.songs.Podcast31660.PlaylistManager.action.LOAD",
				null, this, Podcast31660_PlaylistManager.class);
		intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast31660_playlist.json");
		intent.putExtra("com.dalvator.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.dalvator.songs.Podcast31660.PlaylistManager.action.SAVE",
				null, this, Podcast31660_PlaylistManager.class);
		intent.putExtra("com.dalvator.songs.PlaylistManager.extra.FILENAME", "Podcast31660_playlist.json");

		// The playlist is placed in the manager before the SAVE intent is sent, since the intent
		// names only the file.
		Podcast31660_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showStatus(String message)
	{
		// The message is kept in statusText so onSaveInstanceState can carry it across recreation.
		statusText = message;

	   	if (trackTitleView == null)
		{
	   		trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(statusText);
   	}

	/**
	 * Registered in onStart for the two SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvator.songs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvator.songs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }
}
