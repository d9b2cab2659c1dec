/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Cancellation arrives through
 * onStartCommand on the main thread, which sets a flag and marks the active loader or builder as
 * cancelled; onHandleIntent checks those after its long steps. A static current playlist is shared
 * across requests and instances: a load sets it, an expand reads it and replaces it with the built
 * result, and a save writes whatever it holds. Each setStatus call also writes the status to
 * private shared preferences, so other components can query progress through the static helpers
 * without a running instance.
 */
package com.dalvator.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on a separate handler thread and broadcasts the results.
 */
public class Podcast31660_PlaylistManager extends IntentService {

    /**
     * Loader of the latest load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Builder of the latest expand; it can be cancelled from the main thread while build() runs on
     * the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a cancel action and never cleared for this instance, so load and expand requests
     * still queued in the same instance report cancellation instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance; load and expand replace it, and
     * save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in memory for error broadcasts; it starts as UNKNOWN for each instance even when the
     * persisted value holds an older status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Podcast31660_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast31660_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast helper relies on
        // it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// While saving, the loader is not marked cancelled, so a save in progress is left to run;
    	// only a pending or running load is stopped.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) { 
	    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
    	}
    	// The builder is cancelled whatever the status, including during the save that may follow
    	// an expand.
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();   	
    	}
		super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect while an earlier request is still being handled on the worker thread.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		this.cancelled = true;
	    		if (playlistLoader != null) {
	    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		// The cancel intent is still passed to super below and queued; onHandleIntent
	    		// ignores it.
	    		stopSelf();	
	    	}
    	}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
	                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
	                // The result is dropped if a cancel arrived during loading, whether seen
	                // through the flag, the loader or a builder left from an earlier expand.
	                if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) 
	                		&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
	                	if (playlist != null) {
	                		if (playlist != null) {
	                			// broadcast that the playlist has been loaded
	                			Intent broadcastIntent = new Intent();
	                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The current playlist is replaced before the broadcast, so a
	                			// receiver calling getCurrentPlaylist sees the new one.
	                			Podcast31660_PlaylistManager.setCurrentPlaylist(playlist);
	                			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                			broadcaster.sendBroadcast(broadcastIntent);                			
	                		}
	                	}
	                	else {
	                		// broadcast that the playlist has not been loaded
	                		Intent broadcastIntent = new Intent();
	                		// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	                		// ERROR_LOADING, or still LOADING when the loader failed without an
	                		// exception.
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		broadcastIntent.putExtra(
	                				EXTRA_STATUS, 
	                				status.name()
	                		);
	                		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	                		broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                } 
	                else {
		                // The error broadcast carries CANCELLED_LOADING and the filename but no
		                // playlist id.
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(playlistFilename, null);	                		
	                }
                } else {
                	// A null or empty filename is reported without touching storage; the broadcast
                	// adds the filename only when it is not null.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFilename, null);	    
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlistToExpand = Podcast31660_PlaylistManager.getCurrentPlaylist();
            	if (playlistToExpand != null) {
            		String playlistId = playlistToExpand.id;
	            	// All four extras must name string-array resources, since each is passed
	            	// straight to getStringArray; 0 is the value when an extra is missing.
	            	int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the extra set to true and a filename that is not empty; a null
	                // filename passes this test but savePlaylist then reports ERROR_SAVING.
	                boolean saveExpandedPlaylist = 
	                		!"".equals(playlistFilename) 
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist expandedPlaylist = null;
	                // Checked before any resources are read, so a cancel received after this
	                // request was queued skips the build.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistToExpand.id);
	                	return;
	                } else if (playlistToExpand != null) {
	                	Resources resources = getResources();
	                    if (resources != null) {
                        	// The builder gets the current playlist's id and title, and the next
                        	// lines copy its album name and affixes, so the expanded playlist
                        	// keeps the identity of the one it replaces.
                        	this.playlistExpander = new Playlist.PlaylistBuilder(
                        			playlistToExpand.id, playlistToExpand.title);        
                    		if (this.playlistExpander != null) {
	                    		String[] files = resources.getStringArray(playlistFilesResId);
	                            String[] titles = resources.getStringArray(playlistTitlesResId);
	                            String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
	                            String[] trackTypeStrings = resources.getStringArray(playlistTrackTypesResId);
	    	                	this.playlistExpander.albumName = playlistToExpand.albumName;
	    	                	this.playlistExpander.titlePrefix = playlistToExpand.titlePrefix;
	    	                	this.playlistExpander.titleSuffix = playlistToExpand.titleSuffix;
	    	                	this.playlistExpander.descriptionSuffix = playlistToExpand.descriptionSuffix;
	    	                	// The four arrays are passed together as parallel lists of track
	    	                	// data.
	    	                	expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypeStrings)
	    	                		.build();
                    		}
	                    }
	                }
					// Cancellation during the build is seen through the builder, which
					// onStartCommand and onDestroy cancel.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
					else {
						if (expandedPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		// AudioService is given the playlist as it was before expansion, not
		            		// the built one.
		            		AudioService.onPlaylistExpanded(playlistToExpand);
		            		if (expandedPlaylist != null) {
			        			// broadcast that the playlist has been expanded
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// the expanded playlist becomes the current one
			            		Podcast31660_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			            		// The id comes from the built playlist, which the builder took
			            		// from the original.
			            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);          			
			        			broadcaster.sendBroadcast(broadcastIntent);		            			
		            		}
		            		// The save runs after the expanded broadcast, so receivers learn of
		            		// the expansion first and then get a separate SAVED or error
		            		// broadcast.
		            		if (saveExpandedPlaylist) {
		            			// save the playlist
		            			savePlaylist(expandedPlaylist, playlistFilename);
		            		}
		            	}
		            	else {
		                	// Reached when resources are missing or build() returned null.
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
		               }
					}
            	} else {
                	// No current playlist, for example an expand before any load; the broadcast
                	// has neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
           } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, which may be null; savePlaylist reports that as
                // ERROR_SAVING.
                Playlist playlistToSave = Podcast31660_PlaylistManager.getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeds and its age is allowed; in every other case
     * it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();		
		Playlist playlist = null;
        if (playlistLoader != null) {
        	// Stored in the field before load starts, so a cancel from the main thread can reach
        	// this loader.
        	this.playlistLoader = playlistLoader;
        	try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// && binds tighter than ||: with the default limit of 86,400,000 ms, a
					// playlist saved two hours ago (age 7,200,000) is fresh, a timestamp in the
					// future gives a negative age and counts as stale, and any limit of 0 or less
					// accepts every age.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						// playlist is not stale
						playlist = playlistLoader.getPlaylist(this);
		            	setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
		        		// AudioService is told even when getPlaylist returned null.
		        		AudioService.onPlaylistLoaded(playlist);
					}
					else {
		            	setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
            	// A missing file is reported separately from other read errors, as NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}

	/**
	 * Reports each outcome through a broadcast: an error for bad input or a failed write,
	 * otherwise SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistFilename, null);
        	return;
        }
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces the field, so a later cancel action reaches it, while
		// onDestroy leaves it alone because status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, playlistFilename);
			// broadcast that the playlist has been saved
			setStatus(PlaylistStatus.SAVED);
			// Sent only after save returns without an IOException.
			broadcastSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistFilename, null);
		} 
	}

	/**
	 * Each change is written with commit, which blocks the worker thread until it is stored, so
	 * readStatus in another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, this.status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		// This file name must match the one in readStatus, or status written here is never read.
		SharedPreferences prefs = getSharedPreferences(
				"com.dalvator.songs.Podcast31660.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.dalvator.songs.Podcast31660.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()
			));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last status written, even one left by an
		// instance that has since stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// True during either of the two phases that run before a playlist is ready for use.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// True while a save, or an expand that may be followed by a save, is the latest recorded
		// step.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit load intent for this service; the filename is stored as given, and a null
	 * or empty one later yields ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null, 
				context, 
				Podcast31660_PlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 accepts a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String playlistFilename) {
		// broadcast that the playlist has been saved
		Intent broadcastIntent = new Intent();
		// Receivers tell saves apart only by the filename extra, since no playlist id is added.
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is read from the field at send time, so callers must call setStatus before
	 * this method.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
       	// broadcast that an error has occurred
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(
    			EXTRA_STATUS, 
    			status.name()
    	);
    	// The filename and id extras are added only when given, so receivers must allow either one
    	// to be missing.
    	if (playlistFilename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(broadcastIntent);		
	}

    /**
     * Prefix of the actions and broadcasts of this service
     */
    private static final String ACTION_PREFIX =
            "com.dalvator.songs.Podcast31660.PlaylistManager.";

	/**
     * Action to cancel this service
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Action to load a playlist.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand a playlist.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save a playlist.
     */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Preference key under which the current status is stored
     */
    public static final String KEY_STATUS =
            "STATUS";

    /**
     * Broadcast sent when error occurs in this task
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast sent when a playlist is loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist is expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist is not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist is saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Default max age of a saved playlist to load
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
    		1000 * 60 * 60 * 24;

    /**
     * Extra representing the name of the playlist file
     */
    public static final String EXTRA_FILENAME =
            "com.dalvator.songs.PlaylistManager.extra.FILENAME";

    /**
     * Extra representing the max age in milliseconds of a 
     * saved playlist; older playlists are treated as stale
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvator.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra representing the resource identifier of the 
     * playlist files in the application context
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvator.songs.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra representing the resource identifier of the 
     * playlist titles in the application context
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvator.songs.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra representing the resource identifier of the 
     * playlist descriptions in the application context
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvator.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra representing the resource identifier of the 
     * playlist track types in the application context
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvator.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra representing the status after an action
     */
    public static final String EXTRA_STATUS =
            "com.dalvator.songs.PlaylistManager.extra.STATUS";

    /**
     * Extra representing the id of the playlist for actions
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvator.songs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra representing whether the playlist should be
     * saved after being expanded
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvator.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        // Lets other classes build action and broadcast names with the same prefix as this
        // service.
        return ACTION_PREFIX;
    }

}
