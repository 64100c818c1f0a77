package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio274989_PlaylistManager extends IntentService {
	// Content of Intent comes in
	public static final String ACTION_LOAD                    = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND                  = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE                    = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL                  = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILES_RES_ID             = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME                 = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Content of Intent goes out
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR                = "com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS                   = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.PLAYLIST_ID";
	// Member vars
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread that runs onHandleIntent and read in onDestroy on the main
	 * thread, hence volatile. Other components read the copy kept in shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand and never cleared on this instance.
	 */
	private volatile boolean cancelled;
	
	// Methods
	public Audio274989_PlaylistManager() {
		super("Audio274989_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance. Load and expand replace it, and expand and
	 * save read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the load was
	 * cancelled or failed. Status records which of these happened. A cancelled or failed
	 * load raises no exception; it is recorded as ERROR_LOADING, which the caller replaces with
	 * CANCELLED_LOADING for a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		long now;
		
		store = new Playlist.FileStore();
		if ( store != null ) {
			try {
				// Read timestamp into store object
				now = System.currentTimeMillis();
				store.load(this, filename);
				// Read playlist only if not busy and if last save is not more than maxAgeMillis milliseconds ago
				if ( !(store.isCancelled() || store.isFailed()) ) {
					long age = now - store.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age,
					// meaning the stored timestamp is later than now, counts as stale. With a
					// one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
					if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) ) {
						// Read playlist
						pl = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is NOT_FOUND rather than an error. The caller reports it through
				// PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}

		return pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ( pl != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.FileStore(pl);
			if ( store == null ) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);				
				// Send broadcast message that filename has been saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant, so renaming a constant breaks values that were
	 * already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		// This preference file name and the "STATUS" key must match setStatus.
		prefs = context.getSharedPreferences("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		// Record status internally
		this.status = status;
		
		// Record status in shared preferences
		prefs = getSharedPreferences("com.evlanex.suarapikatayamhutan.Audio274989.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish. Only reading or writing is stopped, through the
	 * store state.
	 */
	@Override
	public void onDestroy() {
		// Stop loader or expander
		if ( status != PlaylistStatus.SAVING && store != null ) {
			// Saving is left to finish
			if ( store.isReading() || store.isWriting() ) {
				store.state = Playlist.FileStore.State.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isStarted() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			Playlist pl;
			Resources res;
			if ( ACTION_LOAD.equals(action) ) {
				// Update status
				setStatus(PlaylistStatus.LOADING);
				// Extract parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if ( filename != null && !"".equals(filename) ) {
					// Attempt to load contents of file
					pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read after a cancel
					// is discarded.
					if ( cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( pl != null ) {
						// Send broadcast message that playlist is read
						if ( pl != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers get the new playlist from
							// getCurrentPlaylist.
							currentPlaylist = pl;						
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Send broadcast message that playlist not read
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is NOT_FOUND, STALE or ERROR_LOADING. This tells receivers
						// why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				// Update status
				setStatus(PlaylistStatus.EXPANDING);
				// Extract parameters
				pl = null;
				// A local copy, so a setCurrentPlaylist call during expansion does not change the
				// source.
				final Playlist fromPl = currentPlaylist;
				if ( fromPl != null ) {
					String plId = fromPl.id;
					// All four ids must be supplied. With the default of 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so this can be true. savePlaylist then
					// ends in ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPl.id);
						// Returning here keeps this cancellation from being reported again below.
						return;
					} else if ( (res = getResources()) != null && (expander = new Playlist.PlaylistExpander(fromPl.id, fromPl.name)) != null ) {
						// Retrieve data from resources
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// Apply data to internal playlist
						expander.ageMillis = fromPl.ageMillis;
						expander.maxRepeat = fromPl.maxRepeat;
						expander.groupDisplay = fromPl.groupDisplay;
						expander.shuffle = fromPl.shuffle;
						// Generate playlist structure
						pl = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if ( pl != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// Send broadcast message that playlist is expanded
						if ( pl != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers read the expanded
							// playlist.
							currentPlaylist = pl;						
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(broadcast);
						}
						
						// Save playlist to cache if requested
						if ( saveAfterExpand ) {
							// The save runs after the EXPANDED broadcast. A failed save sends its
							// own error broadcast and leaves status at ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Update status
				setStatus(PlaylistStatus.SAVING);
				// Extract parameters
				final Playlist fromPl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(fromPl, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so the flags below reach a load or expand
			// already running on the worker thread. The cancel intent is still queued and does
			// nothing in onHandleIntent.
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( store != null ) {
					store.state = Playlist.FileStore.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf without a start id ends the service, so intents queued behind the
				// current one are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}	
}
