/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download,
 * cancel or delete its cached audio. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads in onStart, and unbinds and drops its broadcast receivers in
 * onStop, so any service reference can be null between those calls and most methods check for
 * that. The shown track is held as trackIndex into playlist; showTrack fills the views from that
 * item. Three local broadcast receivers, the seek bar listener and progressUpdater keep the status
 * text, seek bar, time labels, play/pause buttons and menu items in step with the services and the
 * file downloader. Playback positions are written back with setItemProgress so a later visit can
 * resume from them.
 */
package com.dalvator.songs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.songs.AudioService.PlaybackState;
import com.dalvator.songs.CacheItem.CacheState;

import java.util.Date;

public class Podcast31660_Episode extends AndromoActivity {

	/**
	 * Gates the download entries. While false, onPrepareOptionsMenu hides the download, cancel and
	 * delete options items, and the context menu leaves out ids 11 and 12.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * A value of -1 means the screen id has not been looked up yet; onCreate resolves it once
	 * through ThemeHelper.getSourceId, and showTrack passes it to ThemeHelper.getSourceName.
	 */
	int screenId = -1;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, with -1 for none. Only showTrack sets it, and
	 * only when the playlist has an item at that index. It is saved under the key "Track" and read
	 * back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every updater checks them for null before changing visibility.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Tint for the play/pause icons and the time, status, track and date labels, until applyColor
	 * replaces it with a theme contrast colour or a swatch accent.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Playback mode used by the play button and the context Play entry; onStart overwrites this
	 * default with the user's preference each time the screen starts.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * While false, onCreateOptionsMenu removes the share item, so the share case in
	 * onOptionsItemSelected cannot be chosen from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * The connected flag is set only in onServiceConnected once a service object is obtained. The
	 * requested flag is set just before bindService, so a second onStart during a pending bind
	 * does not bind again. onStop clears both flags.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;

	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Used only to post the delayed status restore after a DELETED broadcast for the shown file.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the visibility the next blink tick will apply; each tick flips it.
	 */
	private boolean blinkVisible;

	// Toggles the elapsed time on and off while blinking
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// currentTimeText is looked up lazily by setCurrentTime, so ticks before that lookup
			// change nothing.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after it is applied, so successive ticks alternate visible,
				// invisible, visible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31660_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Shared by all instances because it is static; isParentReachable asks it about this activity.
	 */
	private static ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers through this manager and
		// onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31660_activity_title);

		// Inflate the ViewStub with the audio control buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout replaces the stub in the view tree. If inflation yields nothing,
			// the stub is hidden so no empty gap is left.
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID tells the stub not to override the id the inflated root has in its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Setup a play image button and supply it with a click listener
		if (playButton == null) {
			// Looked up only while null; updatePlayPauseButtons performs the same lazy lookup in
			// case it runs first.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing any of the three control views opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		// Setup a pause image button and supply it with a click listener
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			// Its click listener is switched between play and pause by updatePlayPauseButtons to
			// match the playing state.
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up the screen id for this section
		if (screenId == -1) {
			// Done once per instance because screenId keeps its value after the first lookup.
			screenId = ThemeHelper.getSourceId(this,
					"com.dalvator.songs.Podcast31660");
		}

		// Handle previously stored state
		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState; onStart then shows that track
			// instead of the one in the launch intent.
			trackIndex = savedInstanceState.getInt("Track");

			// If there is a playlist loaded, show the track the user or service
			// selected
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// If we didn't get the track index from the restored instance state,
		// try the launch
		// intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Reload the playlist
				playlist = Podcast31660_PlaylistManager.getCurrentPlaylist();

				// Show the track the user or service selected
				showTrack(trackIndex);
			}
		}

		// Setup the content ad if it is available
		LinearLayout adMob = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Places a content ad in contentAdLayout; onDelayedAdLoad repeats this call when the ad
		// arrives later.
		AdManager.loadContentAd(this, adMob);

		// Set the hardware buttons to control the music
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The -1 argument makes applyColor derive the accent from the toolbar theme;
		// onToolbarSwatchReady may replace it later.
		applyColor(-1);
	}

	private void applyColor(int color) {
		// A value of -1 selects the theme path. If resolveAttribute returns 0 there, accentColor
		// keeps its previous value and the views are still repainted with it.
		if (color == -1) {
			// Derive the color from the toolbar theme
			color = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (color != 0) {
				color = ThemeUtils.getColor(this, color);
				accentColor = ThemeUtils.getContrastColor(color);
			}
		} else {
			// Use the accent color for text highlighting
			accentColor = color;
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces every visible pixel with
			// accentColor.
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbarColor of -1 means no swatch, so the backgrounds are left alone. The accent is
		// still applied, and an accent of -1 falls back to the theme colour in applyColor.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			// Change the color of the audio controls area
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColor(accentColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Taken from Podcast31660_PlaylistManager only when this instance does not already hold a
		// playlist, so a playlist adopted from the service or a new intent is kept.
		if (playlist == null) {
			playlist = Podcast31660_PlaylistManager.getCurrentPlaylist();
		}

		// If there is a playlist loaded, show the track the user or service
		// selected
		if (playlist != null) {
			// A track index restored from saved state wins over the TRACK_INDEX extra of the
			// launch intent; -1 in the extra leaves the screen empty.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Retrieve the default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Get ready to bind the AudioService
		if (!(audioServiceConnected || audioBindRequested)) {
			// The START intent carries PLAYER_TYPE 2, the same value startPlayback sends and the
			// receivers and onServiceConnected compare against.
			audioBindRequested = true;
			Intent startIntent = new Intent("com.dalvator.songs.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			// Tell the service which player is binding
			startIntent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
			// Only binds and never calls startService here; playback starts the service through
			// startAndBind.
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Get ready to bind the Audio Cache service to handle background
		// downloads and caching
		if (!(cacheServiceConnected || cacheBindRequested)) {
			// Marked as requested before binding so a repeated onStart does not bind twice.
			// startService keeps the cache service running after onStop unbinds it, so downloads
			// go on in the background.
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.dalvator.songs.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(
					cacheIntent,
					audioCacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {
			// Activate the cache that we are using for this screen
			audioCacheService.activateCache("audio_cache.dat");

			// Load cache state
			audioCacheService.loadAndMerge("Podcast31660_cache.dat");
		}

		// Listen for various audio service events
		if (audioServiceReceiver == null) {
			// Receivers are nulled in onStop, so they are created and registered again on each
			// start and are only live between onStart and onStop.
			IntentFilter iF = new IntentFilter("com.dalvator.songs.broadcast.STATE_CHANGED");
			iF.addAction("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.dalvator.songs.broadcast.POSITION_CHANGED");
			iF.addAction("com.dalvator.songs.broadcast.TRACK_CHANGED");
			iF.addAction("com.dalvator.songs.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iF);
			}
		}
		// Download progress, cancel and error events come from this separate source, and its
		// receiver handles each of them.
		if (fileDownloaderReceiver == null) {
			IntentFilter iF = new IntentFilter("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADED");
			iF.addAction("com.dalvator.songs.FileDownloader.broadcast.PROGRESS");
			iF.addAction("com.dalvator.songs.FileDownloader.broadcast.CANCELLED");
			iF.addAction("com.dalvator.songs.FileDownloader.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, iF);
			}
		}
		// Cache events are matched against the shown file by FROM_URI or FILE inside the receiver.
		if (audioCacheReceiver == null) {
			IntentFilter iF = new IntentFilter("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.DELETED");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.CANCELLED");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.LOADED");
			iF.addAction("com.dalvator.songs.AudioCache.broadcast.DOWNLOADING");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, iF);
			}
		}

		// Set up the seek bar and set the elapsed time to whatever we have
		// reached so far
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes a later onStart read TRACK_INDEX from this intent instead of the
		// original one.
		if (intent != null) {
			// Store the created intent as the intent for the activity
			setIntent(intent);

			// Get the current playlist from the playlist manager
			Playlist savedList = Podcast31660_PlaylistManager
					.getCurrentPlaylist();
			// A null result from the manager keeps the playlist already held.
			if (savedList != null) {
				playlist = savedList;
			}

			// Get the track index from the intent
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a track index the current track stays on screen.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// The cache state is saved first, while audioCacheService is still set, because the
		// unbinding below nulls that field.
		super.onStop();

		// Save any cache-state if needed
		AudioCacheService.requestSave(this, audioCacheService);

		// If we have an active link to the media service, disconnect it
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(audioCacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// If we listening to the audio service, stop listening
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// If we listening to the file downloader, stop listening
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// If we listening to the audio cache service, stop listening
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Forget the cached views
		statusText = null;
		// Clearing the field also stops progressUpdater, which checks seekBar for null and then
		// does not post itself again; getSeekBar or setupSeekBar find the view again later.
		seekBar = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish is called before super.onBackPressed, so the activity always closes rather than
		// leaving back handling to the parent class.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adMob = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adMob);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only trackIndex is stored; the playlist is taken again from Podcast31660_PlaylistManager
		// or the service.
		super.onSaveInstanceState(savedInstanceState);

		// Save the variable state.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Item references are kept so onPrepareOptionsMenu, updateGotoButton and
		// updateDownloadMenuItems can toggle their visibility later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Store reference to items for convenience
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Find the share item if it is enabled
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// With sharing off, the share item is dropped from the menu entirely instead of being
			// hidden.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			// Go-to is shown only when the service holds the same playlist, that playlist has a
			// current index, and the index differs from the shown track. Shown track 3 with
			// current index 5 shows it; current index 3 hides it.
			if (playlist != null && audioService != null) {
				// Only show this item if we are playing a different item in the
				// same playlist
				boolean playlistPlaying = playlist.isSame(audioService
						.getPlaylist());
				int curTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem
						.setVisible(playlistPlaying
								&& curTrackIndex != -1
								&& curTrackIndex != trackIndex);
			} else {
				// No playlist or AudioService available
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Update the enabled state of the downloads and delete menus items
		if (downloadsEnabled && audioCacheService != null
				&& playlist != null) {
			// An episode is downloadable when it is remote and not yet cached. Download then also
			// needs canDownload, and cancel needs a QUEUED or DOWNLOADING state.
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null
					&& currentItem.isRemote() && !audioCacheService.isCached(currentFile));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable
						&& canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable
						&& isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			// Downloads disabled, no cache service bound or no playlist: all three download items
			// are hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// The 'Go to current episode' command
		case R.id.goto_current_track:
			// The go-to command needs both a playlist and a current index; otherwise it explains
			// with a toast and changes nothing.
			if (playlist != null) {
				int curTrackIndex = playlist.getCurrentIndex();
				if (curTrackIndex != -1) {
					showTrack(curTrackIndex);
				} else {
					Toast msg = Toast
							.makeText(
									Podcast31660_Episode.this,
									R.string.no_current_track,
									Toast.LENGTH_LONG);
					msg.show();
				}
			} else {
				Toast msg = Toast.makeText(Podcast31660_Episode.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				msg.show();
			}
			return true;

		// When the cache service is not bound, the same request goes as a DOWNLOAD action intent
		// to AudioCacheService with the file URL and AUTOPLAY false, so the download is still
		// started.
		case R.id.download: {
			// Download the current track
			if (audioCacheService != null) {
				audioCacheService.downloadIfNeeded(getCurrentFile(), false);
			} else {
				// The Audio Cache Service is not available, but we can queue
				// the download via the intent
				Intent cacheIntent = new Intent(
						"com.dalvator.songs.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI",
						getCurrentFile());
				cacheIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
		}
			return true;

		// Without a bound cache service the cancel command does nothing; there is no intent
		// fallback as there is for download and delete.
		case R.id.cancel_download: {
			// Cancel downloading the current track
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
		}
			return true;

		// Unbound case: a DELETE action intent carries the file URL to AudioCacheService.
		case R.id.delete: {
			// Delete the current track
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent cacheIntent = new Intent(
						"com.dalvator.songs.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI",
						getCurrentFile());
				startService(cacheIntent);
			}
		}
			return true;

		// Builds text of the form title (artist, album, date) url, leaving out missing parts.
		// Title "Ep 1", artist "A", no album and a parseable date give "Ep 1 (A, <short date>)
		// <url>".
		case R.id.share: {
			// Open the share dialog to allow the user to share this episode
			String shareText = "";
			// Falls back to the activity title when there is no playlist. With a playlist it is
			// replaced by shareText, which stays empty if the shown index has no item.
			String playlistTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					shareText = currentItem.title;

					// Build friendlier information including author, date, and
					// series info
					String artistName = currentItem.artist;
					String albumTitle = currentItem.album;
					String posted = currentItem.date;
					boolean hasArtist = (artistName != null && artistName
							.length() > 0);
					boolean hasAlbum = (albumTitle != null && albumTitle
							.length() > 0);
					boolean hasPosted = (posted != null && posted.length() > 0);

					if (hasArtist || hasAlbum || hasPosted) {
						shareText += " (";
						if (hasArtist) {
							shareText += artistName;
							if (hasAlbum) {
								shareText += ", " + albumTitle;
							}
							if (hasPosted) {
								// A pubDate that DateParser cannot parse is skipped without
								// leaving a separator behind.
								Date date = DateParser.parse(posted);
								if (date != null) {
									shareText += ", "
											+ DateUtils.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							shareText += albumTitle;
							if (hasPosted) {
								Date date = DateParser.parse(posted);
								if (date != null) {
									shareText += ", "
											+ DateUtils.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPosted) {
							Date date = DateParser.parse(posted);
							if (date != null) {
								shareText += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						shareText += ")";
					}

					// The episode URL is always appended after a space, even when no details were
					// added.
					shareText += " " + currentItem.uri;
				}
				playlistTitle = shareText;
			}

			// Plain text ACTION_SEND, with the text wrapped by the listening_to string resource.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, playlistTitle));
			startActivity(intent);
		}
			return true;

		case R.id.rewind: {
			// Rewind works only while the service holds this playlist. It seeks the service to 0
			// and clears the saved progress of the playlist's current item, which can differ from
			// the shown track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				// Update the cache with this progress
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setItemProgress(currentItem.uri, 0);
					}
				}
				// The seek bar and time label are reset only when the shown track is the one
				// loaded in the service.
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
		}
			return true;

		case R.id.preferences: {
			// Open the podcast preferences screen
			startActivity(new Intent(this, PodcastPreferences.class));
		}
			return true;

		case R.id.stop: {
			// Stop the playback of the audio
			if (isPlaylistPlaying()) {
				// STOP goes to the service as an intent and is sent only when this playlist is the
				// service's playlist.
				Intent intent = new Intent("com.dalvator.songs.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds an entry only if its id is absent, so a later branch cannot list the same command
	 * twice; all entries use order 0 and so appear in insertion order.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId,
			int itemStringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, itemStringId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Guard before the header is set; nothing is added for a null menu.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist the menu shows only its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers remote episodes not yet cached and offers download, cancel,
			// stream, pause and stop. The else branch covers local or cached episodes and offers
			// play, pause and stop.
			if (item != null && item.isRemote()
					&& !audioCacheService.isCached(getCurrentFile())) {
				// Download and autoplay
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addContextMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
				}
				// Download
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addContextMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				// Cancel Download
				if (isQueuedOrDownloading(getCurrentFile())) {
					addContextMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered unless the episode is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				CacheState state = CacheState.NONE;
				String filename = getCurrentFile();
				if (audioCacheService != null) {
					state = audioCacheService.getItemState(filename);
					canStream = (state != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING && state != CacheState.PAUSED);
				}
				if (canStream) {
					addContextMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// PAUSE
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// isCurrentTrackPlaying is false when audioService is null, so the
					// short-circuit prevents audioService.isPlaying from being reached on a null
					// service.
					addContextMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				// STOP
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService != null) {
					// PLAY
					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
						// Play is offered unless the shown track is loaded in the service and is
						// playing right now.
						addContextMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
					// PAUSE
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
					// STOP
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					// Here audioService is null, so isCurrentTrackPlaying is false and Play is
					// always added.
					addContextMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}

			// REWIND
			if (seekBar != null) {
				// Rewind is offered only once the seek bar has moved past 0; the seekBar field may
				// be null after onStop, which omits the entry.
				if (seekBar.getProgress() > 0) {
					addContextMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}
			}

			// Delete
			if (audioCacheService.isCached(getCurrentFile())) {
				// Delete is offered whenever the file is in the cache, whichever branch ran above.
				addContextMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 match those added in onCreateContextMenu; any other id goes to the parent
		// class.
		switch (item.getItemId()) {
		// Download and Autoplay
		case 11: {
			// Download and autoplay: a pending intent is built that will play this playlist at the
			// shown track, and it is handed to the cache service or placed in the DOWNLOAD intent
			// as AUTOPLAY_INTENT.
			if (playlist != null) {
				// Download this item and start playing the playlist when the
				// download is complete
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// A fresh request code for each use keeps this PendingIntent from being
					// matched to an earlier one with the same intent, since Android matches
					// pending intents on their request code.
					int requestCode = RequestCodes.next();
					PendingIntent intent = Podcast31660
							.buildPlayPendingIntent(this, playlist,
									trackIndex, currentItem.title,
									requestCode);

					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(),
								false, true, intent);
					} else {
						// The Audio Cache Service is not available, but we can
						// queue the download via the intent
						Intent cacheIntent = new Intent(
								"com.dalvator.songs.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						// Fallback when the cache service is not bound: the download is queued by
						// intent with AUTOPLAY true and the pending intent attached.
						cacheIntent.putExtra(
								"com.dalvator.songs.extra.FROM_URI",
								getCurrentFile());
						cacheIntent.putExtra(
								"com.dalvator.songs.extra.AUTOPLAY", true);
						cacheIntent.putExtra(
								"com.dalvator.songs.extra.AUTOPLAY_INTENT",
								intent);
						startService(cacheIntent);
					}

					getActivityTitleForAnalytics();
				}
			}
		}
			return true;

		// Download
		case 12: {
			// Download the current track
			if (audioCacheService != null) {
				audioCacheService.downloadIfNeeded(getCurrentFile(), false);
			} else {
				// The Audio Cache Service is not available, but we can queue
				// the download via the intent
				Intent cacheIntent = new Intent(
						"com.dalvator.songs.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI",
						getCurrentFile());
				cacheIntent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
		}
			return true;

		// Cancel download
		case 13: {
			// Cancel the current download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
		}
			return true;

		// Stream
		case 14: {
			// Stream the file rather than caching it first
			startPlayback(PlaybackMode.STREAM);

			getActivityTitleForAnalytics();
		}
			return true;

		// Play
		case 15: {
			// Start playing the track using the default playback mode
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
			return true;

		// PAUSE
		case 16:
			// Pause the audio (if we are playing it)
			if (isCurrentTrackPlaying()) {
				// Pause is sent only when the service's current index is the shown track.
				pausePlayback();
			}
			return true;

		// STOP
		case 17:
			// Stop the playback of the audio
			if (isPlaylistPlaying()) {
				// Same stop as the options menu: a STOP intent, sent only when this playlist is
				// the service's playlist.
				Intent intent = new Intent("com.dalvator.songs.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// REWIND
		case 18: {
			// Same rewind as the options menu entry.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				// Update the cache with this progress
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setItemProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
		}
			return true;

		// Delete
		case 19: {
			// Delete the current track
			if (audioCacheService != null) {
				// Deleted directly when bound, otherwise by a DELETE intent.
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent cacheIntent = new Intent(
						"com.dalvator.songs.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dalvator.songs.extra.FROM_URI",
						getCurrentFile());
				startService(cacheIntent);
			}
		}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Lazy lookup, repeated after onStop clears the field. Callers read the field directly after a
	 * non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when both the service and playlist are present and the service holds the same playlist,
	 * whatever the playback state.
	 */
	private boolean isPlaylistPlaying() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			playingPlaylist = playlist.isSame(audioService
					.getPlaylist());
		}
		return playingPlaylist;
	}

	/**
	 * Compares with the playlist's own current index, not the service's currentIndex as
	 * isCurrentTrackPlaying does.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist and its currentIndex equals trackIndex. Playing or
	 * paused is not checked, so callers add isPlaying or isPaused where they need them.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			// Check that we are playing the current playlist
			if (playlist.isSame(audioService.getPlaylist())) {
				// Check that the playlist is playing the same index
				if (audioService.currentTrackIndex == trackIndex) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * False when the cache service is not bound. Otherwise true for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String filename) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemState(filename);
			result = (state != CacheState.QUEUED
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
		}

		return result;
	}

	/**
	 * Only DOWNLOADING counts here; updateDownloadMenuItems uses it for the cancel item, while
	 * onPrepareOptionsMenu also counts QUEUED.
	 */
	private boolean isDownloading(String filename) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemState(filename);
			result = (state == CacheState.DOWNLOADING);
		}

		return result;
	}

	private boolean isQueuedOrDownloading(String filename) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemState(filename);
			result = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}

		return result;
	}

	// PAUSE
	private void pausePlayback() {
		// Pause the playback of the audio
		if (audioService != null && playlist != null) {
			// The same playlist and index checks as isCurrentTrackPlaying, repeated inline.
			boolean playingPlaylist = playlist
					.isSame(audioService
							.getPlaylist());
			boolean playingCurrentTrack = (audioService.currentTrackIndex == trackIndex);
			if (playingPlaylist && playingCurrentTrack) {
				// The cache entry is marked PAUSED before the PAUSE intent is sent, so the status
				// the cache reports agrees with the pause.
				if (audioCacheService != null) {
					audioCacheService.setItemState(getCurrentFile(),
							CacheState.PAUSED);
				}

				Intent intent = new Intent("com.dalvator.songs.audio.action.PAUSE", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Seek bar progress in milliseconds, because its max is set from a duration in ms, or 0 when
	 * the bar is not found; startPlayback sends it as SEEK_TO.
	 */
	private int getSeekProgress() {
		int seekProgress = 0;

		if (getSeekBar() != null) {
			seekProgress = seekBar.getProgress();
		}

		return seekProgress;
	}

	/**
	 * Chooses how to start the shown episode. Local and asset files play directly; remote files
	 * play from the cache if present, otherwise stream in STREAM mode or start a download in any
	 * other mode. Live streams start nothing here.
	 */
	private void startPlayback(PlaybackMode mode) {


			// Does nothing without a playlist or for an index the playlist does not hold.
			if (playlist != null && playlist.isValidIndex(trackIndex)) {
				// The playlist is handed to the service and the service is activated before the
				// PLAY intent is sent, so the TRACK_INDEX in that intent refers to this playlist.
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 2;
					// Start the service with activate set
					audioService.setActive(true);
				}

				// Send message to service to start playing
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isLocal() || item.isAsset()) {
						// Start playing the file directly
						Intent intent = new Intent("com.dalvator.songs.audio.action.PLAY", null,
								this.getApplicationContext(), AudioService.class);
						intent.putExtra(
								"com.dalvator.songs.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra(
								"com.dalvator.songs.extra.PLAYER_TYPE",
								2);
						// Resumes from the seek bar position and stores that same position in the
						// cache entry, so the service and the cache start from one value.
						int seekPosition = getSeekProgress();
						intent.putExtra(
								"com.dalvator.songs.extra.SEEK_TO",
								seekPosition);
						if (audioCacheService != null) {
							audioCacheService
									.setItemProgress(item.uri,
											seekPosition);
						}

						// The status is shown before the intent is sent, so it appears at once
						// instead of waiting for a state broadcast.
						setStatusState(CacheState.PLAYING);
						startAndBind(intent);
					} else if (!item.trackType.isLiveStream()) {
						if (item.isRemote()) {
							if (audioCacheService != null) {
								// A cached remote file is played without a new download.
								if (audioCacheService
										.isCached(item.uri)) {
									// Start playing the downloaded file
									Intent intent = new Intent(
											"com.dalvator.songs.audio.action.PLAY", null,
											this.getApplicationContext(),
											AudioService.class);
									intent.putExtra(
											"com.dalvator.songs.extra.TRACK_INDEX",
											trackIndex);
									intent.putExtra(
											"com.dalvator.songs.extra.PLAYER_TYPE",
											2);
									int seekPosition = getSeekProgress();
									intent.putExtra(
											"com.dalvator.songs.extra.SEEK_TO",
											seekPosition);
									audioCacheService
											.setItemProgress(
													item.uri,
													seekPosition);
									// If the service is already streaming this same file, the
									// status says STREAMING even though a cached copy exists.
									if (audioService != null
											&& isCurrentFile(audioService
													.getCurrentItem().uri)
											&& audioService
													.isStreaming()) {
										setStatusState(CacheState.STREAMING);
									} else {
										setStatusState(CacheState.PLAYING);
									}
									startAndBind(intent);
								} else if (mode == PlaybackMode.STREAM) {
									// Start streaming the file
									Intent intent = new Intent(
											"com.dalvator.songs.audio.action.PLAY", null,
											this.getApplicationContext(),
											AudioService.class);
									intent.putExtra(
											"com.dalvator.songs.extra.TRACK_INDEX",
											trackIndex);
									intent.putExtra(
											"com.dalvator.songs.extra.PLAYER_TYPE",
											2);
									int seekPosition = getSeekProgress();
									intent.putExtra(
											"com.dalvator.songs.extra.SEEK_TO",
											seekPosition);
									audioCacheService
											.setItemProgress(
													item.uri,
													seekPosition);
									// The reverse case: a service already playing the cached copy
									// of this file shows PLAYING even in stream mode.
									if (audioService != null
											&& isCurrentFile(audioService
													.getCurrentItem().uri)
											&& audioService
													.isPlayingCachedFile()) {
										setStatusState(CacheState.PLAYING);
									} else {
										setStatusState(CacheState.STREAMING);
									}
									startAndBind(intent);
								} else {
									// Download the file from the server
									if (canDownload(item.uri)) {
										// Download mode stores the current seek position first so
										// playback can resume there, then asks for the download;
										// nothing is played at this point.
										String filename = item.uri;
										if (filename != null
												&& filename.length() > 0) {
											// Make sure external storage is
											// available
											if (ConnectivityCheck
													.isExternalStorageAvailable()) {
												// External storage must be available before a
												// download is requested; otherwise a toast explains
												// and no download starts.
												audioCacheService
														.setItemProgress(
																item.uri,
																getSeekProgress());
												boolean downloading = audioCacheService
														.downloadIfNeeded(
																filename,

																true);
												// A false return from downloadIfNeeded means no
												// download was started, and the user gets a toast.
												if (!downloading) {
													Toast msg = Toast
															.makeText(
																	this,
																	R.string.error_unable_to_start_download,
																	Toast.LENGTH_LONG);
													msg.show();
												}
											} else {
												Toast msg = Toast
														.makeText(
																this,
																R.string.error_external_storage_not_available,
																Toast.LENGTH_LONG);
												msg.show();
											}
										}
									}
								}
							} else {
								// A remote episode cannot be handled without the cache service, so
								// only a toast is shown.
								Toast msg = Toast
										.makeText(
												this,
												R.string.error_unable_to_access_cache,
												Toast.LENGTH_LONG);
								msg.show();
							}
						}
					}
				}

		}
	}

	/**
	 * Returns the shown item's URL, or the empty string when there is no playlist or item;
	 * isCurrentFile never matches that empty value.
	 */
	private String getCurrentFile() {
		String filename = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.uri;
			}
		}

		return filename;
	}

	/**
	 * Null or empty names never match, so with no shown item every file-specific broadcast is
	 * ignored.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename
				.equals(getCurrentFile()));
	}

	/**
	 * Converts a cache state to the status label; STOPPED and READY clear the label instead of
	 * naming a state.
	 */
	private void setStatusState(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * NONE stands for "unknown" when the cache service is not bound.
	 */
	private CacheState getCacheState(String filename) {
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getItemState(filename);
		}
		return cacheState;
	}

	/**
	 * Used for free text such as buffering, download sizes and error messages that have no
	 * CacheState label.
	 */
	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * The bar is looked up once and reused by the file downloader receiver.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes index the shown track and fills every view from that item: title, "x of y", relative
	 * date, description, artist section, cache status, download bar, saved progress and duration.
	 * It then refreshes the go-to and download items and syncs with the service.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			// An index the playlist has no item for leaves the screen and trackIndex unchanged.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String posted = "";

				if (item.date != null && item.date.length() > 0) {
					// Show the date relative to now
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					// A parseable date is shown relative to now at minute resolution with
					// abbreviated units; an unparseable one is shown as the raw pubDate text.
					if (date != null) {
						posted = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						posted = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				// Show the current track number of the playlist (if available)
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The 0-based index is shown 1-based: index 0 of a 12-item playlist gives the
					// arguments 1 and 12.
					String text = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show the created date of the item
				textView = (TextView) findViewById(R.id.date_text);
				if (posted != null && posted.length() > 0) {
					if (textView != null) {
						textView.setText(posted);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show the description
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string instead of an empty view.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Decide if we should show the artist
				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistHeadingDivider = findViewById(R.id.artist_line);
				TextView artistNameTextView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView
								.setVisibility(View.VISIBLE);
					}
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.VISIBLE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setText(artist);
						artistNameTextView
								.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.GONE);
					}
					if (artistNameTextView != null) {
						artistNameTextView.setVisibility(View.GONE);
					}
				}

				// Update the cache-state according to what was stored with the
				// cached file information
				updateStateFromCache(item.uri);

				// Hide the download progress indicator unless this track is
				// being downloaded
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set the total time (in case we skip ahead without ever
				// loading the playlist)
				updateProgressFromCache(item.uri);
				// Duration is in seconds and the seek bar works in ms: an item of 90 seconds gives
				// a seek bar max of 90000. A duration of 0 leaves the total time and max
				// unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter
							.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Update the state of the 'Go to Current Track' button
				updateGotoButton();

				// Update the download buttons
				updateDownloadMenuItems();

				// Sync up with the service
				syncWithService();

				getActivityTitleForAnalytics();

				StringBuilder screenNameBuilder = new StringBuilder();
				screenNameBuilder.append("Podcast");
				screenNameBuilder.append(" (");
				screenNameBuilder.append(ThemeHelper.getSourceName(this,
						screenId));
				screenNameBuilder.append(")");
			}
		}
	}

	/**
	 * Recomputes go-to visibility: bound service, a shown track, this playlist playing, and the
	 * playlist's current index not equal to the shown one.
	 */
	private void updateGotoButton() {
		if (gotoCurrentTrackItem != null) {
			boolean prevVisible = gotoCurrentTrackItem.isVisible();
			boolean curVisible = false;

			if (audioService != null) {
				if (trackIndex != -1) {
					if (isPlaylistPlaying()) {
						if (!isCurrentTrack()) {
							curVisible = true;
						}
					}
				}
			}
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every call.
			if (prevVisible != curVisible) {
				gotoCurrentTrackItem.setVisible(curVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same download rules as onPrepareOptionsMenu, applied to the stored items, with the menu
	 * invalidated only if some visibility changed.
	 */
	private void updateDownloadMenuItems() {

		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Remote and not cached counts as downloadable; an unbound cache service or a missing
			// playlist takes the else branch, which hides everything.
			boolean downloadable = (currentItem != null
					&& currentItem.isRemote() && !audioCacheService.isCached(currentFile));
			boolean changed = false;

			// Download
			if (downloadItem != null) {
				boolean prevVisible = downloadItem.isVisible();
				boolean curVisible = (downloadable && canDownload(currentFile));
				if (prevVisible != curVisible) {
					downloadItem.setVisible(curVisible);
					changed = true;
				}
			}
			// Cancel Download
			if (cancelDownloadItem != null) {
				boolean prevVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while DOWNLOADING here; a rebuild through
				// onPrepareOptionsMenu also shows it for QUEUED.
				boolean curVisible = (downloadable && isDownloading(currentFile));
				if (prevVisible != curVisible) {
					cancelDownloadItem.setVisible(curVisible);
					changed = true;
				}
			}
			// Delete
			if (deleteItem != null) {
				boolean prevVisible = deleteItem.isVisible();
				boolean curVisible = audioCacheService
						.isCached(getCurrentFile());
				if (prevVisible != curVisible) {
					deleteItem.setVisible(curVisible);
					changed = true;
				}
			}
			// A single invalidate covers all three changes.
			if (changed) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Only items currently visible are changed, so repeated calls do not invalidate the
			// menu.
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			if (changed) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Prefers what the cache service knows. A service state of NONE, or no service, returns
	 * fallback; a state of DOWNLOADED returns DOWNLOADED even when the fallback is PLAYING.
	 */
	private CacheState resolveCacheState(String filename, CacheState fallback) {
		CacheState cacheState = fallback;

		CacheState serviceState = CacheState.NONE;
		if (audioCacheService != null) {
			serviceState = audioCacheService.getItemState(filename);
		}

		if (serviceState != CacheState.NONE) {
			// If the audio cache service knows anything about this file, return
			// its last known status
			cacheState = serviceState;
		}

		return cacheState;
	}

	/**
	 * Brings buttons, seek bar, blinking and status into line with the service's current playback
	 * state; the STATE_CHANGED branch of AudioServiceReceiver follows the same steps.
	 */
	private void syncWithService() {
		// Sync up the visuals and fluid states with the service / cache state

		if (audioService != null) {
			// Update the state of the play / pause buttons according to whether
			// we are currently playing or not
			updatePlayPauseButtons(audioService.isPlaying());

			// Is this item playing or paused?
			PlaybackState playState = audioService.getPlaybackState();
			// Playing: the seek bar is refreshed, the elapsed time is steady, and the status shows
			// any cache state before falling back to PLAYING.
			if (playState == PlaybackState.Playing) {
				// Yes, make sure the seek bar is accurate
				setupSeekBar();

				// Show the elapsed time steadily and the current caching state
				stopBlink();
				setStatusState(resolveCacheState(getCurrentFile(),
						CacheState.PLAYING));
			} else {
				// Paused on this episode blinks the elapsed time; Stopped resets the seek bar to
				// 0:00 and the status prefers the cache state over STOPPED.
				if (playState == PlaybackState.Paused && isCurrentTrackPlaying()) {
					// Blink the elapsed time while paused
					startBlink();
					setStatusState(CacheState.PAUSED);
				} else {
					if (playState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFile(),
								CacheState.STOPPED));
					} else {
						// Preparing shows buffering only for a remote episode with no cached copy,
						// because a cached one does not need buffering.
						if (playState == PlaybackState.Preparing) {
							stopBlink();
							// Show buffering while a remote file that isn't
							// cached is being prepared
							if (playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null && item.isRemote()
										&& (audioCacheService == null || !audioCacheService
												.isCached(item.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the cache's state for the file as the status; with no bound cache service the status
	 * is left as is.
	 */
	private void updateStateFromCache(String filename) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService
					.getItemState(filename);
			setStatusState(cacheState);
		}
	}

	/**
	 * A stored progress of 0 or less leaves the seek bar and time label untouched.
	 */
	private void updateProgressFromCache(String filename) {
		if (audioCacheService != null) {
			// Check the cache in case we have played this before and want to
			// resume
			int cachedProgress = audioCacheService
					.getItemProgress(filename);
			if (cachedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cachedProgress);
					setCurrentTime(TimeFormatter
							.formatPosition(cachedProgress));
				}
			}
		}
	}

	/**
	 * Clears progress and resets the elapsed label to 0:00 even when the seek bar view is missing.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Sets the seek bar from the service when it has the shown track prepared, otherwise from the
	 * saved cache progress, then attaches the drag listener. Without a bound service nothing is
	 * set and no listener is attached.
	 */
	private void setupSeekBar() {
		// Always looks the view up again instead of using getSeekBar's cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Make sure we are interacting with the current playlist
			boolean correctPlaylist = playlist != null
					&& playlist.isSame(audioService
							.getPlaylist());
			boolean correctIndex = correctPlaylist
					&& audioService.currentTrackIndex == trackIndex;
			// Live values are used only when the service is prepared and holds this playlist at
			// the shown index.
			if (audioService.isPrepared()
					&& correctPlaylist && correctIndex) {
				// getDuration is in ms here, so max and progress share the unit that SEEK_TO and
				// TimeFormatter.formatPosition expect.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatPosition(duration));
				} else {
					setTotalTime("0:00");
				}

				// Start the progress updater
				if (audioService.isPlaying()) {
					// The first progress tick runs after 1 second; progressUpdater reposts itself
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The service is not on this track: the saved progress from the cache is shown so
				// a later play resumes there.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				// Not ready to play
				// Check the cache in case we have played this before and want
				// to resume
				if (audioCacheService != null && item != null) {
					int cachedProgress = audioCacheService
							.getItemProgress(item.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setCurrentTime(TimeFormatter
								.formatPosition(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or an item the bar is zeroed but the elapsed label
					// is kept.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only drags by the user count; setProgress calls from the code also reach
					// this listener and are ignored.
					if (fromUser && audioService != null) {
						boolean correctPlaylist = playlist != null
								&& playlist.isSame(audioService
										.getPlaylist());
						boolean correctIndex = correctPlaylist
								&& audioService.currentTrackIndex == trackIndex;
						// The service is moved only when it holds the shown track; otherwise the
						// drag just chooses the start point for a later play.
						if (correctPlaylist && correctIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter
								.formatPosition(progress));

						// Update the cache with this progress
						if (audioCacheService != null) {
							// The drag position is saved for the shown file, so startPlayback and
							// a later visit start from it.
							audioCacheService.setItemProgress(getCurrentFile(),
									progress);
						}
					}
				}
			});

			// Update the Pause button to match what we are currently doing
			updatePlayPauseButtons(audioService.isPlaying() && correctIndex);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons row does the action of
	 * the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Update the Pause button to match what we are currently doing
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The row's listener is swapped, so tapping it while playing pauses and tapping it
			// otherwise plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null)
		// Show or hide the Play button
		{
			playButton.setVisibility(playing ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton != null)
		// Show or hide the Pause button
		{
			pauseButton.setVisibility(playing ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Sends a playback intent and makes sure a binding exists. A first bind updates the seek bar
	 * from onServiceConnected; with a live binding the seek bar is updated at once.
	 */
	private void startAndBind(Intent intent) {
		// Started before binding so the service keeps running after onStop unbinds.
		startService(intent);
		// The PLAY intent itself is used to bind, this time with BIND_AUTO_CREATE, and the
		// requested flag stops onStart from binding again meanwhile.
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Re-sync the seek bar with the service
			setupSeekBar();
		}
	}

	/**
	 * Play tap: starts the shown track in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Start playing the track using the default playback mode
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Instance fields are set up when the object is built, before onCreate, so these listeners
	 * exist when onCreate and updatePlayPauseButtons attach them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pause the playback of the audio
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts the blink runnable that toggles the elapsed time while paused.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops blinking and forces the label back to visible, so a tick that hid it does not leave it
	 * hidden. With no label found, blinking is not stopped.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles the AudioService binding: stores the service, syncs the seek bar, then either gives
	 * the service this playlist or adopts the service's playlist when this screen has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// The binder holds a reference to the service; a null result returns before the
			// connected flag is set.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				// Failed to start or connect to the service, no need to proceed
				return;
			}
			// Set only after a non-null service was obtained, so the connected flag implies
			// audioService was set at that point.
			audioServiceConnected = true;

			// Update the Seek bar and set the elapsed time to whatever we have
			// reached so far
			setupSeekBar();

			if (playlist != null) {
				// Hand our playlist to the service unless it is busy with another one
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSame(serviceList)) {
						// For the same playlist the service's own object is used, so index changes
						// made by the service are seen here too.
						playlist = serviceList;
					} else {
						// A different playlist replaces the service's only when it is not
						// preparing, playing or paused, so active playback elsewhere is not
						// interrupted.
						if (serviceList.playbackState != PlaybackState.Preparing
								&& serviceList.playbackState != PlaybackState.Playing
								&& serviceList.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Update the button state, play time, and progress bars for the
				// current play state
				supportInvalidateOptionsMenu();

				// Uses the playlist's current index, which after adoption above is the service's
				// own object.
				boolean isCurrentTrack = (audioService != null && playlist
						.getCurrentIndex() == trackIndex);
				if (isCurrentTrack) {
					// Reopening the screen on a paused episode restarts the blinking elapsed time,
					// but only when the playlist's current item and the service's item are the
					// same.
					if (audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							AudioItem activeItem = audioService.getCurrentItem();
							boolean isCurrentFile = currentItem.isSameAs(activeItem);
							if (isCurrentFile) {
								startBlink();
							}
						}
					}
				}
			} else {
				// This screen had no playlist: it adopts the service's, but only for player type 2
				// and when the owner class name equals this class, or this class name contains the
				// owner id.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// Take over the playlist if it belongs to this screen
						String currentScreen = getClass().getName();
						if (currentScreen.equals(activePlaylist
								.ownerClassName)
								|| currentScreen
										.contains(activePlaylist.classNamePart)) {
							// Ensure the current playlist matches what is
							// currently playing
							playlist = activePlaylist;

							// Show the current track playing
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the service so every caller's null check takes effect; audioBindRequested is left
		// as it is.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles the AudioCacheService binding: activates the shared cache, merges this screen's
	 * saved cache file, then refreshes status, progress and download items for the shown episode.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// Marked connected even if get() returns null; the block below checks the service
			// before using it.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// The order matters: the cache must be active before loadAndMerge merges this screen's
			// file into it.
			cacheServiceConnected = true;

			// Load the download/cache data from the cache file and update the
			// visuals
			if (audioCacheService != null) {
				// Activate the cache that we are using for this screen
				audioCacheService.activateCache("audio_cache.dat");

				// Load cache state
				audioCacheService.loadAndMerge("Podcast31660_cache.dat");

				// Update our current track's visual state with whatever the
				// cache knows about it
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStateFromCache(item.uri);

						// Update the positions if we aren't currently
						// broadcasting progress for this file
						boolean gotProgressBroadcast = false;
						// When the service is on this same track its POSITION_CHANGED broadcasts
						// supply progress, so the saved cache progress is not applied over them.
						if (audioService != null) {
							boolean samePlaylist = playlist
									.isSame(audioService
											.getPlaylist());
							boolean sameFile = (audioService.currentTrackIndex == trackIndex);
							gotProgressBroadcast = (samePlaylist && sameFile);
						}
						if (!gotProgressBroadcast) {
							updateProgressFromCache(item.uri);
						}
					}

					// Update the download buttons
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	// Periodically updates the seek bar and elapsed time while playing
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the seek bar and elapsed time from the service position and reposts itself
		// every second while playing.
		@Override
		public void run() {
			// Stops as soon as the seek bar is cleared, the service is gone, or it is neither
			// playing nor paused.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean correctPlaylist = playlist != null
						&& playlist.isSame(audioService
								.getPlaylist());
				boolean correctIndex = correctPlaylist
						&& audioService.currentTrackIndex == trackIndex;
				if (correctPlaylist && correctIndex) {
					int position = audioService.getPosition();
					// Positions of 0 or less show as 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatPosition(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Set the timer to update again after 1 second if playing
				if (audioService.isPlaying()) {
					// Only playing reposts, so a paused service gets one last update and then the
					// chain ends until setupSeekBar starts it again.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Pay attention to broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Applies STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts from the
		 * audio service to this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Pay attention to playback started, ended, paused, etc.
			if ("com.dalvator.songs.broadcast.STATE_CHANGED".equals(action)) {
				// Get the player type
				String state = intent
						.getStringExtra("com.dalvator.songs.extra.STATE");
				// Events from other player types fail the check below, because only PLAYER_TYPE 2
				// is accepted.
				int playerType = intent.getIntExtra(
						"com.dalvator.songs.extra.PLAYER_TYPE",
						0);
				// A state change is applied only when the service item is the playlist's current
				// item and that index is the shown track; any other case resets the controls to
				// not playing.
				AudioItem serviceItem = (AudioItem) intent
						.getParcelableExtra("com.dalvator.songs.extra.CURRENT_ITEM");

				// Only pay attention to updates from the audio player about
				// the track shown on this screen
				if (playerType == 2 && playlist != null && serviceItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& serviceItem.isSameAs(playlist.getCurrentItem())) {
					// Update the Pause button to match what we are
					// currently doing
					PlaybackState playState = PlaybackState.valueOf(state);
					// The STATE extra must hold the name of a PlaybackState constant, because
					// valueOf maps it back to the enum.
					updatePlayPauseButtons(playState == PlaybackState.Playing);
					if (playState == PlaybackState.Playing) {
						// Show the current status of the file being
						// played
						setupSeekBar();

						// Show the elapsed time steadily and the current
						// caching state
						stopBlink();
						setStatusState(resolveCacheState(
								getCurrentFile(),
								CacheState.PLAYING));
					} else {
						if (playState == PlaybackState.Paused) {
							// Blink the elapsed time while paused
							startBlink();
							setStatusState(CacheState.PAUSED);
						} else {
							if (playState == PlaybackState.Stopped) {
								resetSeekBar();
								stopBlink();
								setStatusState(resolveCacheState(
										getCurrentFile(),
										CacheState.STOPPED));
							} else {
								if (playState == PlaybackState.Preparing) {
									stopBlink();

									// Show buffering while a remote file
									// that isn't cached is being prepared
									if (playlist != null) {
										AudioItem item = playlist
												.getItem(trackIndex);
										if (item != null
												&& item.isRemote()
												&& (audioCacheService == null || !audioCacheService
														.isCached(item.uri))) {
											setStatusText(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
					// Only the Playing state can change go-to visibility here.
					if (PlaybackState
							.valueOf(state) == PlaybackState.Playing) {
						// Enable the 'Go to Current Track' button if
						// applicable
						updateGotoButton();
					}
				} else {
					// Another track or player is active
					resetSeekBar();
					// Another track or player owns playback, so this screen shows Play and a
					// zeroed seek bar.
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else {
				// Progress is followed only for the shown file and is also saved to the cache, so
				// leaving and returning resumes at the last reported position.
				if ("com.dalvator.songs.broadcast.POSITION_CHANGED".equals(action)) {
					// Only follow the position of the file shown here
					String file = intent
							.getStringExtra("com.dalvator.songs.extra.FILE");
					if (isCurrentFile(file)) {
						int progress = intent.getIntExtra(
								"com.dalvator.songs.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter
									.formatPosition(progress));
						}

						// Update the cache with this progress
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(file, progress);
						}
					}
				} else {
					if ("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						// Nothing to update for the now playing text
					} else {
						// Follows the service to a new track when its index differs from the shown
						// one; showTrack ignores an index the playlist has no item for.
						if ("com.dalvator.songs.broadcast.TRACK_CHANGED"
								.equals(action)) {
							// Follow the service to the new track
							int trackIndex = intent.getIntExtra(
									"com.dalvator.songs.extra.TRACK_INDEX", -1);
							if (trackIndex != Podcast31660_Episode.this.trackIndex) {
								showTrack(trackIndex);
							}
						} else if ("com.dalvator.songs.broadcast.ERROR"
								.equals(action)) {
							// Errors are shown only while the audio service is bound.
							if (audioService != null) {
								setStatusState(CacheState.ERROR);
							}
						}
					}
				}
			}

		}
	}

	// Pay attention to broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Applies cache service events for the shown file, matched by FROM_URI or FILE against
		 * getCurrentFile, to the status text, download bar and download menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED is matched by cache file name rather than by episode, because a merged cache
			// can change any item's menu state.
			if ("com.dalvator.songs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dalvator.songs.extra.FILENAME");
				if (filename != null) {
					if (filename
							.equals("audio_cache.dat")
							|| filename
									.equals("Podcast31660_cache.dat")) {
						// Update the download menu items
						updateDownloadMenuItems();
					}
				}
			} else {
				if ("com.dalvator.songs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					String fromUri = intent
							.getStringExtra("com.dalvator.songs.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							// This event is relevant
							// Update the download menu items
							updateDownloadMenuItems();
						}
					}
				} else {
					if ("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED"
							.equals(action)
							|| "com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE"
									.equals(action)) {
						String fromUri = intent
								.getStringExtra("com.dalvator.songs.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0) {
							// Events for other episodes are ignored.
							if (fromUri.equals(getCurrentFile())) {
								// Hide the download progress indicator
								hideDownloadProgress();

								// This event is relevant
								// Update the download menu items
								updateDownloadMenuItems();
								// Status becomes DOWNLOADED right away, before the cache entry is
								// updated below.
								setStatusState(CacheState.DOWNLOADED);

								// Store the downloaded state, with the playback
								// position if the service has one
								if (audioCacheService != null && playlist != null) {
									// With a bound audio service its current position is saved
									// along with the state; -1 marks no service, and then only the
									// state is saved.
									int playbackPos = -1;
									if (audioService != null) {
										playbackPos = audioService
												.getPosition();
									}
									if (playbackPos != -1) {
										audioCacheService
												.setItemStateAt(fromUri,
														playbackPos,
														CacheState.DOWNLOADED);
									} else {
										audioCacheService.setItemState(
												fromUri,
												CacheState.DOWNLOADED);
									}
								}
							}
						}
					} else {
						if ("com.dalvator.songs.AudioCache.broadcast.DELETED"
								.equals(action)) {
							String fromUri = intent
									.getStringExtra("com.dalvator.songs.extra.FROM_URI");
							if (fromUri != null && fromUri.length() > 0) {
								// Deletion shows a temporary message, then after 4500 ms restores
								// a status from the service or cache.
								if (fromUri.equals(getCurrentFile())) {
									// This event is relevant
									// Show that the file was deleted
									setStatusText(context
											.getString(R.string.status_deleted));
									if (handler!=null) {
										// After a short delay, return the status
										// state to whatever is most appropriate
										// given the playback state
										handler.postDelayed(
												new Runnable() {
													@Override
													public void run() {
														// Playing or paused service state wins over the
														// cache state; otherwise the cache state for the
														// shown file is shown.
														if (audioService != null) {
															if (audioService
																	.isPlaying()) {
																setStatusState(CacheState.PLAYING);
															} else if (audioService
																	.isPaused()) {
																setStatusState(CacheState.PAUSED);
															} else if (audioCacheService != null) {
																setStatusState(audioCacheService
																		.getItemState(getCurrentFile()));
															}
														} else if (audioCacheService != null) {
															setStatusState(audioCacheService
																	.getItemState(getCurrentFile()));
														}

														// Update downloadable
														// buttons
														updateDownloadMenuItems();
													}
												}, 4500);
									}
									// The toast appears at once, while the status text is restored
									// only after the delay.
									Toast msg = Toast
											.makeText(
													Podcast31660_Episode.this,
													context.getString(R.string.downloaded_file_deleted),
													Toast.LENGTH_LONG);
									msg.show();
								}
							}
						} else {
							if ("com.dalvator.songs.AudioCache.broadcast.CANCELLED"
									.equals(action)) {
								String fromUri = intent
										.getStringExtra("com.dalvator.songs.extra.FROM_URI");
								if (fromUri != null && fromUri.length() > 0) {
									// A cancelled download shows CANCELLED and re-enables the
									// download entries.
									if (fromUri.equals(getCurrentFile())) {
										// This event is relevant
										// Update the download menu items
										setStatusState(CacheState.CANCELLED);
										updateDownloadMenuItems();
									}
								}
							} else {
								if ("com.dalvator.songs.AudioCache.broadcast.ERROR"
										.equals(action)) {
									String fromUri = intent
											.getStringExtra("com.dalvator.songs.extra.FILE");
									if (fromUri != null && fromUri.length() > 0) {
										if (fromUri.equals(getCurrentFile())) {
											// This event is relevant
											// Update the download menu items
											String message = intent
													.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
											// A non-empty error message is shown inside the
											// error_message format; otherwise the generic ERROR
											// label is used.
											if (message != null
													&& message.length() > 0) {
												setStatusText(context
														.getString(
																R.string.error_message,
																message));
											} else {
												setStatusState(CacheState.ERROR);
											}
											updateDownloadMenuItems();
										}
									}
								} else {
									if ("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE"
											.equals(action)) {
										String file = intent
												.getStringExtra("com.dalvator.songs.extra.FILE");
										if (file != null && file.length() > 0) {
											if (file.equals(getCurrentFile())) {
												// Update the status state
												String statusStateString = intent
														.getStringExtra("com.dalvator.songs.extra.STATUS");
												// The STATUS extra must be the name of a CacheState
												// constant for valueOf to map it; a missing extra is
												// ignored.
												if (statusStateString != null) {
													CacheState status = CacheState
															.valueOf(statusStateString);
													setStatusState(status);
													updateDownloadMenuItems();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}
	}

	// Pay attention to broadcasts from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Applies file downloader progress, cancel and error broadcasts for the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Pay attention to download progress, cancellation and errors
			if ("com.dalvator.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// This event is relevant
						// Show the download progress
						long progress = intent.getLongExtra(
								"com.dalvator.songs.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"com.dalvator.songs.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows bytes of total and the bar is driven;
						// with a total of 0 only the downloaded byte count is shown and the bar is
						// left as is.
						if (total > 0) {
							setStatusText(TimeFormatter.formatBytesOfTotal(context,
									progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							// Byte counts are longs and ProgressBar takes ints, so both are passed
							// through TimeFormatter.toProgressValue before use.
							int progressInt = TimeFormatter
									.toProgressValue(progress);
							int totalInt = TimeFormatter.toProgressValue(total);

							if (downloadProgressBar == null) {
								downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(totalInt);
								downloadProgressBar.setProgress(progressInt);
								// The bar stays visible while progress is below the total, for
								// example 40 of 100, and is hidden once they are equal.
								downloadProgressBar
										.setVisibility(progressInt < totalInt ? View.VISIBLE
												: View.GONE);
							}
						} else {
							setStatusText(TimeFormatter.formatBytesProgress(context,
									progress,
									context.getString(R.string.downloading_x_bytesize)));
						}

						// Update the download buttons
						updateDownloadMenuItems();
					}
				}
			} else if ("com.dalvator.songs.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvator.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A cancelled transfer shows CANCELLED, hides the bar and refreshes the
					// download items.
					if (fromUri.equals(getCurrentFile())) {
						// This event is relevant
						// Update the download menu items
						setStatusState(CacheState.CANCELLED);

						// Hide the download progress indicator
						hideDownloadProgress();

						// Update downloadable buttons
						updateDownloadMenuItems();
					}
				}
			} else {
				if ("com.dalvator.songs.FileDownloader.broadcast.ERROR".equals(action)) {
					String fromUri = intent
							.getStringExtra("com.dalvator.songs.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							// This event is relevant
							// Update the download menu items
							String message = intent
									.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
							// A non-empty message is shown through error_message, otherwise the
							// ERROR label; both cases hide the bar and refresh the items.
							if (message != null && message.length() > 0) {
								setStatusText(context.getString(R.string.error_message,
										message));
							} else {
								setStatusState(CacheState.ERROR);
							}

							// Hide the download progress indicator
							hideDownloadProgress();

							// Update downloadable buttons
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

}
