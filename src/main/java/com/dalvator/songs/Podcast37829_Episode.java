/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause,
 * stream, download, rewind, share or delete it. Between onStart and onStop the activity binds to
 * AudioService and AudioCacheService and registers three local broadcast receivers. Commands go to
 * the services as direct calls or as intents, and the services' broadcasts come back to update the
 * seek bar, status text, play/pause buttons and download menu items. The shown track is held in
 * trackIndex and changes only through showTrack, which getCurrentUri, the menus and the receivers
 * all read. Most helpers allow either service to be unbound: they check for null and fall back to
 * starting the service with an intent.
 */
package com.dalvator.songs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import java.util.Date;

public class Podcast37829_Episode extends AndromoActivity {
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37829_activity_title);
    }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Replaced only when the toolbar swatch is not plain white, and then used as the background of
	 * both the controls bar and the episode header.
	 */
	private int accentColor;
    /**
     * -1 means not yet looked up; onCreate fills it from ThemeHelper once, and showTrack passes it
     * to ThemeHelper.getSourceName.
     */
    int podcastId = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        // A white accent is treated as "no colour", so the backgrounds keep their layout defaults;
        // the text colour is still applied below.
        if(accentColor != Color.WHITE) {
            this.accentColor = accentColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.accentColor);
            }
            LinearLayout header = findViewById(R.id.episode_header);
            if(header != null) {
                header.setBackgroundColor(this.accentColor);
            }
        }
        applyTextColor(textColor);
    }

    /**
     * Color.WHITE is 0xFFFFFFFF, so the AND gives 0xDFFFFFFF: white with alpha lowered from 0xFF
     * to 0xDF (223 of 255). It stays the colour if no toolbar theme attribute resolves and no
     * swatch colour arrives.
     */
    private int textColor = Color.WHITE & 0xDFFFFFFF;

    private void applyTextColor(int textColor) {
        // White passed in means "use the toolbar theme's text colour". If the attribute resolves
        // to 0 the previous this.textColor is kept. onCreate calls this with white, so the theme
        // colour applies until onToolbarSwatchReady supplies a real one.
        if(textColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getContrastColor(ThemeUtils.getColor(this, toolbarThemeResId));
            }
        } else {
            this.textColor = textColor;
        }

        ImageView image;
        image = findViewById(R.id.play);
        if(image != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the text colour, so
            // the play and pause glyphs match the labels.
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * -1 means nothing shown. It is set only inside showTrack, after playlist.getItem returns an
     * item, and is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Gates the download entries of both menus. Being static, its value is shared by every
     * instance of this activity.
     */
    private static boolean downloadEnabled = true;

    /**
     * STREAM until onStart reads the preference. The play button and MENU_ITEM_PLAY use it, while
     * the stream-only context entry always passes STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * Created on the main thread, so the delayed status restore after a deletion runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it, and before onStop,
        // which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37829_activity_title);

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			// The stub is inflated with the episode_controls layout. With View.NO_ID the
			// inflated root keeps the id from its own layout instead of taking a new one.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
		}

        // The buttons are registered for context menus, so a long press on either opens
        // onCreateContextMenu with this episode's actions.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		if(podcastId == -1) {
            // Looked up only while still -1, so a value set earlier is never overwritten.
            podcastId = ThemeHelper.getSourceId(this, "com.dalvator.songs.Podcast37829");
		}

        if(savedInstanceState != null) {
            // getInt returns 0 when the key is missing. The track is shown here only when a
            // playlist is already set and the index is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null) {
                if(trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Check if values are missing (assumed setup not called yet)
        if(playlist != null && trackIndex == -1) {
            // Call setup with data from the intent
            final Intent intent = getIntent();
            if(intent != null) {
                // This local shadows the field; showTrack stores it in the field only if the
                // playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37829_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Lets the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing white makes applyTextColor fall back to the toolbar theme's text colour.
        applyTextColor(Color.WHITE);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched once from Podcast37829_PlaylistManager. An index restored
		// earlier wins over the TRACK_INDEX extra, so returning to the activity keeps the track
		// the user moved to.
		if(playlist == null) {
		    playlist = Podcast37829_PlaylistManager.getCurrentPlaylist();
        }
		if(playlist != null) {
            if(trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService
		if(!audioServiceBound && !audioBindRequested) {
            // The request flag is set before bindService, so a second onStart before
            // onServiceConnected does not bind again. onStop clears both flags.
            audioBindRequested = true;
			Intent intent = new Intent("com.dalvator.songs.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 marks requests from this podcast player. play() sends the same value,
            // and AudioServiceReceiver only treats state broadcasts of type 2 as its own.
            intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to AudioCacheService
        if(!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.dalvator.songs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running as a started service after
            // onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            if (cacheServiceBound && cacheService != null) {
                // Already bound: the cache files are activated again in the same order
                // cacheConnection uses on first connection.
                cacheService.activateCache(AUDIO_CACHE_FILENAME);
                cacheService.loadAndMerge(CACHE_MANAGER_FILENAME);
            }
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers each receiver exactly once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvator.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.ERROR");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvator.songs.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Re-finds the seek bar that onStop cleared. Until audioService is connected it does
        // nothing else; onServiceConnected calls it again.
        updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);

            Playlist playlist = Podcast37829_PlaylistManager.getCurrentPlaylist();
            // The activity keeps its old playlist when the manager has none.
            if(playlist != null) {
                this.playlist = playlist;
            }

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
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
		super.onStop();

        // Called while cacheService is still set, before the unbinding below clears it; the value
        // may already be null if the service never connected.
        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceBound || audioBindRequested) {
            // Each flag pair is reset together, so the next onStart binds again and no code uses a
            // service reference after unbinding.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cleared so that getSeekBar, setStatus and updateSeekBar look the views up again after a
        // restart.
        statusText = null;
        seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        // Handle ending the activity
        finish();
        // Then handle the key stroke
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate, which reads the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Menu items are kept in fields so updateGotoItem and updateDownloadMenu can change their
		// visibility later without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		result = super.onCreateOptionsMenu(menuInflater, menu, true);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Shown only when the service holds this playlist, the playlist has a current index
            // and that index differs from the shown track. For example, playing index 3 while
            // showing 5 shows the item; showing 3 hides it.
            if(playlist != null && audioService != null) {
                boolean isCurrentPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylistPlaying && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // hasDownloadUrl means the item is downloadable and not yet cached. Download is offered
        // unless the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and Cancel while the
        // state is QUEUED or DOWNLOADING.
        if(downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean hasDownloadUrl = audioItem != null && audioItem.isRemote() && !cacheService.isCached(uri);
            if(downloadItem != null) {
                downloadItem.setVisible(hasDownloadUrl && canDownload(uri));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasDownloadUrl && isDownloadPending(uri));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.cancel_download:
            if(cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
			return true;

		case R.id.delete:
            if(cacheService != null) {
                // When the cache service is not bound, the request is sent as a DELETE intent
                // carrying the URI, and the service handles it when it starts.
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                intent = new Intent("com.dalvator.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvator.songs.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
			return true;

		case R.id.download:
            if(cacheService != null) {
                // The false argument matches AUTOPLAY=false in the intent fallback, so this
                // download does not start playback when it finishes.
                cacheService.downloadIfNeeded(getCurrentUri(), false);
            } else {
                intent = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvator.songs.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
                startService(intent);
            }

			return true;

		case R.id.goto_current_track: {
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                // The playlist's current index is -1 when nothing is current, so the user gets a
                // toast instead of a jump.
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
			return true;
		}

		case R.id.preferences:
			// Show the preferences activity
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.rewind:
			// Acts only when the service holds this playlist. The stored progress is reset for the
			// playlist's current item, which may not be the shown track. The seek bar is reset
			// only when the shown track is the one playing.
			if (isPlaylistPlaying()) {
				// Seek back to the start
				audioService.seekTo(0);
                if(cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if(audioItem != null) {
                        cacheService.setItemProgress(audioItem.uri, 0);
                    }
                }
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		case R.id.share:
		    // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
		    // title "Ep 1" with artist "A", album "B" and a date that parses gives "Ep 1 (A, B,
		    // <formatted date>) <uri>". A date that fails to parse is left out.
		    String shareText = "";
            String title = getTitle().toString();
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    title = audioItem.title;

                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String date = audioItem.date;

                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if(hasArtist) {
                            title += artist;
                            if(hasAlbum) {
                                title += ", " + album;
                            }
                            if(hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if(parsedDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if(hasAlbum) {
                            title += album;
                            if(hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if(parsedDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if(hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null) {
                                title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    shareText = title + " " + audioItem.uri;
                }
                // With a playlist, title is replaced by the built text. It keeps the activity
                // title only when there is no playlist.
                title = shareText;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The built text is inserted into the listening_to format string and sent to any app
            // that handles a plain-text ACTION_SEND.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(share);

		    return true;

		case R.id.stop:
            // Stop goes to AudioService as an intent, and the activity updates when the
            // STATE_CHANGED broadcast comes back.
            if (isPlaylistPlaying()) {
                intent = new Intent("com.dalvator.songs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Skips ids already in the menu, so the same entry is not added twice when two conditions both
     * ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add dynamic menu items
		if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
		    // Downloadable and not cached yet
			if(audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }

				if (isDownloadPending(getCurrentUri())) {
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

				String uri = getCurrentUri();
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheState state = cacheService.getItemState(uri);
					// Streaming is offered only when the cache has no active or finished use of
					// this URI: not streaming, downloading, downloaded, playing or paused.
					canStream = !(state == CacheItem.CacheState.STREAMING
							|| state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED
							|| state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED);
				}
				if (canStream) {
                    addMenuItem(menu, MENU_ITEM_STREAM_ONLY, R.string.audio_context_menu_stream);
                }

				// isCurrentTrackPlaying() is true only with a bound audioService, so these
				// isPlaying and isPaused calls run only when it is set.
				if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
				if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
			} else if (audioService != null) {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
				if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
			} else if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }
			// Rewind is offered once the seek bar has moved past 0.
			if (seekBar != null && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
			// This branch is entered only when cacheService is non-null, so isCached can be called
			// here without a check.
			if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, MENU_ITEM_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Pending intent that plays this track once the download finishes
                    int requestCode = RequestCodes.next();
                    PendingIntent intentOnDownloaded = Podcast37829.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentUri(), false, true, intentOnDownloaded);
                    } else {
                        // Fallback when unbound: AUTOPLAY true plus the PendingIntent in
                        // AUTOPLAY_INTENT makes the service play the track after downloading it.
                        intent = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvator.songs.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.dalvator.songs.extra.AUTOPLAY", true);
                        intent.putExtra("com.dalvator.songs.extra.AUTOPLAY_INTENT", intentOnDownloaded);
                        startService(intent);
                    }

                    getActivityTitleForAnalytics();
                }
            }
		    break;
        }

		case MENU_ITEM_DOWNLOAD_ONLY:
            if(cacheService != null) {
                cacheService.downloadIfNeeded(getCurrentUri(), false);
            } else {
                intent = new Intent("com.dalvator.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvator.songs.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.dalvator.songs.extra.AUTOPLAY", false);
                startService(intent);
            }
			break;

		case MENU_ITEM_CANCEL_DOWNLOAD:
            if(cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
			break;

		case MENU_ITEM_STREAM_ONLY:
			// Forces STREAM, so play() streams even if the preferred mode is to download first.
			play(PlaybackMode.STREAM);
            getActivityTitleForAnalytics();
			break;

		case MENU_ITEM_PLAY:
			play(playMode);
            getActivityTitleForAnalytics();
			break;

		case MENU_ITEM_REWIND:
			if (isPlaylistPlaying()) {
				// Seek back to the start
				audioService.seekTo(0);
                if(cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if(audioItem != null) {
                        cacheService.setItemProgress(audioItem.uri, 0);
                    }
                }
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;

		case MENU_ITEM_PAUSE:
			if (isCurrentTrackPlaying()) {
				// Pausing only applies when the shown track is the one the service is on;
				// otherwise the entry does nothing.
				pausePlayback();
			}
			break;

		case MENU_ITEM_STOP:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.dalvator.songs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case MENU_ITEM_DELETE_DOWNLOAD:
            if(cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                intent = new Intent("com.dalvator.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvator.songs.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles AudioService broadcasts for the shown track. A STATE_CHANGED is "current" only when
	 * it comes from player type 2, the playlist's current index equals trackIndex and the
	 * broadcast item matches the playlist's current item. Any other state change resets the
	 * controls to not-playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvator.songs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvator.songs.extra.STATE");

				boolean isCurrent = false;

                int playerType = intent.getIntExtra("com.dalvator.songs.extra.PLAYER_TYPE", 0);
				AudioItem broadcastItem = intent.getParcelableExtra("com.dalvator.songs.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null
                        && broadcastItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        isCurrent = broadcastItem.isSameAs(audioItem);
                    }
                }
				if(isCurrent) {
					// The STATE extra must name an AudioService.PlaybackState constant, because
					// Enum.valueOf throws on null or unknown names.
					updateButtons(AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state)) {
						updateSeekBar();
						startBlink();
						// The cache's state wins over PLAYING unless it is NONE, so a track played
						// from the network shows the cache's label.
						setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (AudioService.PlaybackState.Paused == AudioService.PlaybackState.valueOf(state)) {
						stopBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (AudioService.PlaybackState.Stopped == AudioService.PlaybackState.valueOf(state)) {
						resetProgress();
						startBlink();
						setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (AudioService.PlaybackState.Preparing == AudioService.PlaybackState.valueOf(state)) {
						startBlink();

						if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            // "Buffering" is shown only when the audio must come from the network:
                            // the item is downloadable and not cached, or the cache service is
                            // unbound.
                            if (audioItem != null && audioItem.isRemote()
                                    && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
						}
					}
					if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state)) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updateButtons(false);
					startBlink();
				}

			} else if ("com.dalvator.songs.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvator.songs.extra.FILE");
            	// Only positions for the shown URI move the seek bar. They are also written to the
            	// cache, which restoreSeekPosition and updateSeekBar read back later.
            	if(isCurrentUri(filename)) {
                    int seekPosition = intent.getIntExtra("com.dalvator.songs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
                    }

                    if(cacheService != null) {
                        cacheService.setItemProgress(filename, seekPosition);
                    }
                }

			} else if ("com.dalvator.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if("com.dalvator.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track. showTrack changes nothing unless the
				// playlist has an item at that index.
				int trackIndex = intent.getIntExtra("com.dalvator.songs.extra.TRACK_INDEX", -1);
                if(trackIndex != Podcast37829_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.dalvator.songs.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if(audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
			}
		}
	}

	/**
	 * Reflects FileDownloader progress, cancellation and errors for the shown URI only. Broadcasts
	 * for other episodes are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvator.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.dalvator.songs.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dalvator.songs.extra.TOTAL_BYTES", 0);
						// With a known total the status reads "x of y" and the bar is updated;
						// with total 0 only the byte count is shown and the bar is left as it is.
						if (total > 0) {
							String message = context.getString(R.string.downloading_x_of_y_bytesize);
							message = TimeFormatter.formatBytesOfTotal(context, progress, total, message);
							setStatusText(message);

							// Both values pass through the same toProgressValue so the bar's max and
							// position use the same scale. The bar hides itself once the position
							// reaches the max.
							int pos = TimeFormatter.toProgressValue(progress);
							int max = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(pos);
								downloadProgress.setVisibility(pos < max ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = context.getString(R.string.downloading_x_bytesize);
							message = TimeFormatter.formatBytesProgress(context, progress, message);
							setStatusText(message);
						}
						updateDownloadMenu();
					}
				}

			} else if ("com.dalvator.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Cancelled Status
                        setStatus(CacheItem.CacheState.CANCELLED);
						hideProgress();
						updateDownloadMenu();
					}
				}

			} else if ("com.dalvator.songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
						// An empty or missing message falls back to the generic ERROR label;
						// otherwise the message is inserted into the error_message format.
						if(errorMessage == null || errorMessage.length() == 0) {
							// Generic Error Status
							setStatus(CacheItem.CacheState.ERROR);
						} else {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						hideProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Reflects AudioCacheService events for the shown URI. Each event refreshes the download menu,
	 * and most also set the status line.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvator.songs.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
				if (fileName != null
						&& (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(CACHE_MANAGER_FILENAME))) {
					updateDownloadMenu();
				}

            } else if ("com.dalvator.songs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateDownloadMenu();
                    }
				}

			} else if ("com.dalvator.songs.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dalvator.songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Both DOWNLOADED and ALREADY_IN_CACHE mean the file is local: the
						// progress bar is hidden, the menu refreshed, and the current playback
						// position stored with the DOWNLOADED state.
						hideProgress();
						updateDownloadMenu();
						setStatus(CacheItem.CacheState.DOWNLOADED);
						cacheSetProgressIfNeeded(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}

			} else if ("com.dalvator.songs.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Deleted Status
						setStatusText(context.getString(R.string.status_deleted));
						// "Deleted" stays for 4500 ms, then the real state is shown again. The
						// runnable reads the service fields when it runs, so it handles services
						// that were unbound in the meantime.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										// Live playback state from the audio service takes
										// priority over the cache's stored state.
										if (audioService.isPlaying()) {
											setStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											setStatus(cacheService.getItemState(getCurrentUri()));
										}
									} else {
										if (cacheService != null) {
											setStatus(cacheService.getItemState(getCurrentUri()));
										}
									}
									updateDownloadMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast37829_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.dalvator.songs.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Cancelled Status
                        setStatus(CacheItem.CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}

            } else if ("com.dalvator.songs.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvator.songs.extra.FILE");

                if(fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.dalvator.songs.extra.ERROR_MESSAGE");
                        if(errorMessage == null || errorMessage.length() == 0) {
                            // Generic Error Status
                            setStatus(CacheItem.CacheState.ERROR);
                        } else {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        updateDownloadMenu();
                    }
                }

            } else if ("com.dalvator.songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.dalvator.songs.extra.FILE");
                if(filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.dalvator.songs.extra.STATUS");
                        if (status != null) {
							// The STATUS extra must name a CacheItem.CacheState constant, because
							// valueOf throws otherwise.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatus(state);
                            updateDownloadMenu();
						}
                    }
                }
            }
		}
	}

	/**
	 * Shared by the play button and, while not playing, by the whole buttons area. It plays in the
	 * preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			play(playMode);
            getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop. Every use
	 * checks for null.
	 */
	private AudioService audioService;
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

    private Playlist playlist;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ProgressBar downloadProgress;

	/**
	 * Moves the seek bar once a second while the service plays the shown track from this playlist.
	 * It reschedules itself only while playing, so it stops after a pause or stop, and when onStop
	 * nulls seekBar. A position of 0 or below shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameTrack = (playlist != null && playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
				if (sameTrack) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    // Options menu items
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	// Context Menu items
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;	// Download Only
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13; // Cancel Download
	private static final int MENU_ITEM_STREAM_ONLY = 14; // Stream (don't download)
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17; // Stop
	private static final int MENU_ITEM_REWIND = 18; // Rewind
	private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Both files are loaded into the cache service on connection and on each later start. A LOADED
     * broadcast naming either file refreshes the menu.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MANAGER_FILENAME = "Podcast37829_cache.dat";

	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;

	/**
	 * Looked up lazily because onStop clears the field; after a restart the view is found again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns false when unbound or when the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * any other state, NONE included, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemState(uri);

		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

    private CacheItem.CacheState getCacheStatus(String uri) {
        // NONE when unbound, so callers treat an unbound cache like an unknown item.
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            result = cacheService.getItemState(uri);
        }

        return result;
    }

    private boolean isPlaylistPlaying() {
        // True whenever the bound service holds this playlist, whatever its playback state; it
        // does not check that audio is sounding.
        return audioService != null &&
                (playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index, not the service's currentTrackIndex.
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

	private boolean isCurrentTrackPlaying() {
		// Adds the service's current track index to isPlaylistPlaying, so it stays true while
		// paused on this track.
		return isPlaylistPlaying() && audioService.currentTrackIndex == trackIndex;
    }

	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
        // Only DOWNLOADING counts here, while isDownloadPending below also counts QUEUED.
        return cacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isDownloadPending(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getItemState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	private void pausePlayback() {
		// If the playing track is this activity's track, pause it
        if(audioService != null) {
            // The cache is marked PAUSED before the PAUSE intent is sent, so the status is already
            // right if a STATUS_CHANGE arrives first.
            if (playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setItemState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.dalvator.songs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
	}

	private int getSeekPosition() {
		// 0 when no seek bar exists, so playback then starts from the beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Does nothing unless trackIndex is valid for the playlist. Local or downloaded items play at
	 * once; cached remote items play from the cache. Uncached remote items stream in STREAM mode
	 * and otherwise start a download that autoplays. Items that are neither ready locally nor
	 * downloadable are ignored.
	 */
	private void play(PlaybackMode playbackMode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist goes to the service before the intent, marked with player type 2
                // and autostart, so the PLAY intent's index refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal()
                        || audioItem.isAsset()) {
                    // Local file, just start playback
                    Intent intent = new Intent("com.dalvator.songs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
                    // Playback resumes where the seek bar stands, and the same position is stored
                    // in the cache for this item.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.dalvator.songs.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setItemProgress(audioItem.uri, seekTo);
                    }

                    setStatus(CacheItem.CacheState.PLAYING);

                    startPlayback(intent);
                } else if (!audioItem.isLocal() && audioItem.isRemote()) {

                    // Download or stream
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) {
                            // It's cached, play it
                            Intent intent = new Intent("com.dalvator.songs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.dalvator.songs.extra.SEEK_TO", seekTo);
                            cacheService.setItemProgress(audioItem.uri, seekTo);

                            // Shows STREAMING instead of PLAYING when the service is already
                            // streaming this same URI.
                            if(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startPlayback(intent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            Intent intent = new Intent("com.dalvator.songs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dalvator.songs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalvator.songs.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.dalvator.songs.extra.SEEK_TO", seekTo);
                            cacheService.setItemProgress(audioItem.uri, seekTo);

                            // The reverse case: shows PLAYING when the service is already playing
                            // this URI from the cache.
                            if(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                setStatus(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheState.STREAMING);
                            }
                            startPlayback(intent);
                        } else {
                            // Start download
                            if (canDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri == null || uri.length() == 0) {
                                    return;
                                }

                                // Without connectivity no download is attempted and a toast is
                                // shown. The seek position is stored first so playback can resume
                                // there after the download.
                                if (ConnectivityCheck.isExternalStorageAvailable()) {
                                    cacheService.setItemProgress(audioItem.uri, getSeekPosition());
                                    // true asks for autoplay after download; a false return means
                                    // the download could not be started.
                                    if (!cacheService.downloadIfNeeded(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
	}
	
	private String getCurrentUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex. Callers pass
        // it on to the cache service, and isCurrentUri rejects it, so broadcasts never match it.
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
	}
	
    private boolean isCurrentUri(String uri) {
		// Null and empty URIs never match, so a broadcast without a file name cannot update this
		// screen.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

    private void setStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other state shows its own label.
			if (status == CacheItem.CacheState.STOPPED
					|| status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void hideProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the index has no item, so trackIndex always points at a real item. It
	 * fills the episode views, then updates status, progress bar, seek position, duration, menus
	 * and playback controls for that item.
	 */
	private void showTrack(int trackIndex) {
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        // A parsed date is shown relative to now, at minute resolution,
                        // with abbreviated units and month. A date that does not parse is shown as
                        // the raw string.
                        date = "" + DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a playlist of 10 gives the arguments 1 and 10 for
                    // the x_of_y string.
                    String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(track);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }
                String artist = "";

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache state. The download progress bar stays visible only
                // when this item is still downloading.
                updateStatusForUri(audioItem.uri);

                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideProgress();
                }

                restoreSeekPosition(audioItem.uri);

                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        // The duration is multiplied by 1000 to give the seek bar's scale; a
                        // duration of 1800 gives a max of 1,800,000.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoItem();
                updateDownloadMenu();
                // Aligns the play/pause buttons, blink and status with the service's current state
                // for the newly shown track.
                syncPlaybackState();

                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(ThemeHelper.getSourceName(this, podcastId)).append(")");
            }
        }
	}

	private void updateGotoItem() {
		if(gotoTrackItem != null) {
			boolean isShowing = gotoTrackItem.isVisible();
			// Uses isCurrentTrack, which compares with the playlist's current index. Only a change
			// in visibility rebuilds the menu, so repeated calls cost little.
			boolean shouldShow = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if(isShowing != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenu() {
		// Applies the same visibility rules as onPrepareOptionsMenu, except that Cancel here needs
		// DOWNLOADING only. It invalidates the menu once, and only if something changed.
		boolean needsInvalidate = false;
		if(cacheService != null && playlist != null) {
            String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean hasDownloadUrl = audioItem != null && audioItem.isRemote() && !cacheService.isCached(uri);
			if (downloadItem != null) {
				boolean isShowing = downloadItem.isVisible();
				boolean shouldShow = hasDownloadUrl && canDownload(uri);
				if (isShowing != shouldShow) {
					downloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isShowing = cancelDownloadItem.isVisible();
				boolean shouldShow = hasDownloadUrl && isDownloading(uri);
				if (isShowing != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isShowing = deleteItem.isVisible();
				boolean shouldShow = cacheService.isCached(getCurrentUri());
				if (isShowing != shouldShow) {
					deleteItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
				needsInvalidate = true;
            }
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
            }
			if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
				needsInvalidate = true;
            }
		}
		if(needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState current) {
        // The cache state wins unless it is NONE. For example, a PLAYING request for a URI the
        // cache reports as STREAMING resolves to STREAMING; with the cache unbound it stays
        // PLAYING.
        CacheItem.CacheState result = current;

        CacheItem.CacheState cacheItemState = CacheItem.CacheState.NONE;
        if(cacheService != null) {
            cacheItemState = cacheService.getItemState(uri);
        }
        if(cacheItemState != CacheItem.CacheState.NONE) {
            result = cacheItemState;
        }

        return result;
    }

	private void syncPlaybackState() {
		// Set the button states
		if(audioService != null) {
			updateButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if(state == AudioService.PlaybackState.Paused && isCurrentTrackPlaying()) {
				stopBlink();
                setStatus(CacheItem.CacheState.PAUSED);
			} else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if(state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    boolean isReady = true;
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            // Not ready means the audio must come from the network, so "Buffering"
                            // is shown instead of leaving the previous text.
                            if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                                isReady = false;
                            }
                        }
                    }
                    if(!isReady) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
		}
	}

	private void updateStatusForUri(String uri) {
		if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getItemState(uri);
			setStatus(state);
		}
    }

	private void restoreSeekPosition(String uri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getItemProgress(uri);
			// Only a stored position above 0 moves the bar; otherwise the bar keeps its current
			// value.
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
				}
			}
		}
	}

    private void resetProgress() {
    	// The field may have been cleared by onStop, so the seek bar is looked up again before it
    	// is reset.
    	if(seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Always looked up again, since onStop clears the field. Live values are used only when
        // the service is ready and on the shown track; otherwise the position stored in the cache
        // is shown.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean sameTrack = (playlist != null && playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTimeText(TimeFormatter.formatPosition(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int seekPosition = cacheService.getItemProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                	// Only user drags act. The service seeks only if it is on the shown track, but
                	// the label and stored progress always change, so the next play() passes this
                	// position as SEEK_TO.
                	if (fromUser && (audioService != null)) {
                        boolean sameTrack = (playlist != null && playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatPosition(progress));
                        if(cacheService != null) {
                            cacheService.setItemProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service plays this exact track; otherwise Play is
            // shown.
            updateButtons(audioService.isPlaying() && sameTrack);
        }
    }

    private void updateButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // A tap anywhere on the buttons area does what the visible button does: pause while
            // playing, play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void startPlayback(Intent intent) {
        startService(intent);
        // When binding, onServiceConnected refreshes the seek bar once connected. When already
        // bound it is refreshed here instead.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // Stores the current playback position (when known) together with the new state
    private void cacheSetProgressIfNeeded(String uri, CacheItem.CacheState state) {
        if (uri != null && cacheService != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                cacheService.setItemStateAt(uri, position, state);
                return;
            }
            cacheService.setItemState(uri, state);
        }
    }

    /**
     * Each tick sets the current-time label from timeVisible and then flips the flag, so the label
     * alternates between visible and invisible and the time blinks.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (timeVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private boolean timeVisible;

    private void startBlink() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                // Blinking starts only once the time label has been found, and the label is shown
                // at once so the first tick does not start from a hidden state.
                blinkTimer.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if it comes back null the connection is
			// ignored and the bound flag stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if(audioService == null) {
				return;
			}

			audioServiceBound = true;

			updateSeekBar();

			// Handle the player type
            if(playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by this one. A different playlist is
                // replaced only when it is not preparing, playing or paused, so audio already
                // playing is not cut off. A matching playlist is adopted so both sides share one
                // instance and its current index.
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The configured playlist is empty, set the playlist and player type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if(!playlist.isSame(currentPlaylist)) {
                        // This is a different playlist
                        if ((currentPlaylist.playbackState == AudioService.PlaybackState.Preparing)
                                || (currentPlaylist.playbackState == AudioService.PlaybackState.Playing)
                                || (currentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                            // There is already a playing podcast playlist, do not over-ride it
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = currentPlaylist;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu recomputes the Go to track
                // item with the service now known.
                supportInvalidateOptionsMenu();
                if ((audioService != null)
                        && ((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if(audioItem != null) {
                        if (audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // Update from the service
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null) {
                    if(currentPlaylist.size() > 0) {
                        // See if the player is the same type
                        if(audioService.getPlayerType() == 2) {
                            String thisClassName = Podcast37829_Episode.this.getClass().getName();
                            if(thisClassName.equals(currentPlaylist.ownerClassName) || thisClassName.contains(currentPlaylist.classNamePart)) {
                                // This is the podcast player, and the tag matches this activity, use this playlist
                                playlist = currentPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes every later use take its unbound path until the next
			// bind.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Marked bound even if the reference is null; every user still checks cacheService for
			// null.
			cacheServiceBound = true;

			if (cacheService != null) {
                // The cache files are loaded before any state is read, so the status and menu
                // below reflect stored data.
                cacheService.activateCache(AUDIO_CACHE_FILENAME);
                cacheService.loadAndMerge(CACHE_MANAGER_FILENAME);

				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						updateStatusForUri(audioItem.uri);

						boolean sameTrack = false;
						if (audioService != null) {
							// Verify the playlist, and index
                            if(playlist.isSame(audioService.getPlaylist())) {
								if(audioService.currentTrackIndex == trackIndex) {
									sameTrack = true;
								}
							}
						}
						// Stored progress is restored only when the service is not on this track;
						// otherwise updateSeekBar shows the live position.
						if (!sameTrack) {
							restoreSeekPosition(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
}
