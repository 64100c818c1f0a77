package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uses an IntentService to load, expand and save playlists on a background thread.
 * 
 * Sends the following Broadcasts, with filename defined as the name of the file used to store the Playlist, and playlistId
 * defined as the ID of the Playlist concerned:
 * <ul>
 * <li>PLAYLIST_EXPANDED(playlistId)</li>
 * <li>ERROR(PlaylistStatus, filename or null, playlistId or null)</li>
 * <li>PLAYLIST_LOADED(filename)</li>
 * <li>PLAYLIST_NOT_LOADED(PlaylistStatus, filename)</li>
 * <li>PLAYLIST_SAVED(filename)</li>
 * </ul>
 */
public class Audio274988_PlaylistManager extends IntentService {
    
    /**
     * Defines actions that can be defined on an Intent used to start the Service.
     */
    public static final class Action {
        /** Action ID for action to cancel a load, expand or save */
        public static final String ACTION_CANCEL = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.action.CANCEL";
        /** Action ID for action to expand a Playlist */
        public static final String ACTION_EXPAND = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.action.EXPAND";
        /** Action ID for action to load a Playlist */
        public static final String ACTION_LOAD = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.action.LOAD";
        /** Action ID for action to save a Playlist */
        public static final String ACTION_SAVE = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.action.SAVE";
        
        /**
         * Private constructor prevents instantiation
         */
        private Action() {
            super();
        }
    }

    /**
     * Defines a set of Broadcast string IDs for the various broadcast types sent by this service.
     */
    public static final class Broadcast {
        /** Broadcast ID string for broadcast that the Playlist was expanded */
        public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        /** Broadcast ID string for broadcast that there was an error loading, saving or expanding a Playlist */
        public static final String BROADCAST_PLAYLIST_ERROR = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.broadcast.ERROR";
        /** Broadcast ID string for broadcast that the Playlist was loaded */
        public static final String BROADCAST_PLAYLIST_LOADED = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.broadcast.PLAYLIST_LOADED";
        /** Broadcast ID string for broadcast that the Playlist could not be loaded */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        /** Broadcast ID string for broadcast that the Playlist was saved */
        public static final String BROADCAST_PLAYLIST_SAVED = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager.broadcast.PLAYLIST_SAVED";
        
        /**
         * Private constructor prevents instantiation
         */
        private Broadcast() {
            super();
        }
    }

    /**
     * Defines IDs used for booleans, longs and strings that are included as extra data in the Intent used to start
     * the Service and/or in the Broadcast sent by the Service.
     */
    public static final class Extra {
        /** Intent extra boolean ID used to specify whether the Playlist should be saved after expanding it. */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        /** Intent extra string ID used to specify the name of a file to save or load. */
        public static final String EXTRA_FILENAME = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME";
        /** Intent extra string ID used to specify the ID of a Playlist. */
        public static final String EXTRA_PLAYLIST_ID = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.PLAYLIST_ID";
        /** Intent extra String ID used to specify the PlaylistStatus. */
        public static final String EXTRA_STATUS = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS";
        /** Intent extra integer ID used to specify the resource ID for the array of strings containing file names to expand */
        public static final String EXTRA_FILES_RES_ID = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILES_RES_ID";
        /** Intent extra integer ID used to specify the resource ID for the array of strings containing entry descriptions to expand */
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        /** Intent extra integer ID used to specify the resource ID for the array of strings containing entry titles to expand */
        public static final String EXTRA_TITLES_RES_ID = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TITLES_RES_ID";
        /** Intent extra integer ID used to specify the resource ID for the array of strings containing track types to expand */
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /** Intent extra data long ID used to specify the maximum age in milliseconds of the playlist that is loaded */
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.evlanex.suarapikatayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
        /**
         * Private constructor prevents instantiation
         */
        private Extra() {
            super();
        }
    }

    /**
     * Defines the name used to store the loading status in the SharedPreferences for this app/context.
     */
    private static final String PREFERENCES_NAME = "com.evlanex.suarapikatayamhutan.Audio274988.PlaylistManager";
    /**
     * Defines the key used to store the loading status in the SharedPreferences for this app/context.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /** The store used to load or save the playlist file. Volatile so that it can be cancelled from another thread. */
    private volatile Playlist.FileStore store;
    /** The expander of the playlist. Volatile so that it can be cancelled from another thread. */
    private volatile Playlist.PlaylistExpander expander;
    /** The current status of the manager; it is also persisted to the SharedPreferences. Volatile. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Used to hold the current playlist. */
    private static Playlist currentPlaylist;
    /** Set to true if the current load should be cancelled */
    private volatile boolean cancelled;
    
    /**
     * Public constructor sets a name for the Thread on which the Service runs.
     */
    public Audio274988_PlaylistManager() {
        // The name is given to the worker thread. Intents are handled one at a time, in order, on
        // that thread.
        super("Audio274988_PlaylistManager");
    }
    
    /**
     * Returns the current Playlist.
     * @return the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance. An IntentService stops itself
        // once its queue is empty.
        return currentPlaylist;
    }
    
    /**
     * Loads a playlist from internal storage.
     * @param filename the name of the file to load.
     * @param maxAgeMillis the maximum age of the playlist file to load in milliseconds or 0 for any age.
     * @return a Playlist object created using the file contents, or null if there was no such file, it was too old,
     * the load was cancelled or an error occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        // A new store is made for each load. Putting it in the volatile field lets a cancel from
        // onStartCommand reach the store in use.
        this.store = new Playlist.FileStore();
        if (this.store != null) {
            try {
                // The time is taken before loading, so time spent loading does not add to the age.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // If the store is cancelled or failed while loading, nothing is read and the
                // status is ERROR_LOADING; the caller replaces it with CANCELLED_LOADING for a
                // cancel.
                if (! (this.store.isCancelled() || this.store.isFailed())) {
                    final long age = now - this.store.timestamp;
                    // A max age of 0 or less accepts any age. A negative age means a timestamp in
                    // the future, which otherwise counts as too old. With one day (86400000) and
                    // an age of 90000000, the result is STALE and null is returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the current load status from the app/context SharedPreferences.
     * @param contextWrapper the ContextWrapper to use to obtain the status.
     * @return the current load status.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Reads the persisted status, so other components can check it with only a ContextWrapper.
        // Gives UNKNOWN if none was stored. A stored name that matches no PlaylistStatus constant
        // makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * Sets the current Playlist.
     * @param currentPlaylist the current Playlist.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Replaces the playlist that expand and save work on.
        Audio274988_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Saves a Playlist to internal storage.
     * @param playlist the Playlist to save.
     * @param filename the name of the file to save the playlist in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename counts as a save error. A null filename is
        // left out of the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing, so onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            
            this.store = new Playlist.FileStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // tell the world that the playlist was saved
                    final Intent intent = new Intent();
                    intent.setAction(Broadcast.BROADCAST_PLAYLIST_SAVED);
                    // Every broadcast here carries CATEGORY_DEFAULT, so a receiver's filter must
                    // list that category to match.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Extra.EXTRA_FILENAME, filename);
                    this.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and persists it to the SharedPreferences
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status) {
        // commit writes at once, so a reader calling getStatus right after sees the new value.
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that some kind of error has occurred.
     * @param filename the name of the file containing the playlist.
     * @param playlistId the ID of the playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(Broadcast.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before each broadcastError.
        intent.putExtra(Extra.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Extra.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Checks whether the stored status is expanding.
     * @param contextWrapper the ContextWrapper whose status to check.
     * @return <code>true</code> if the stored status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the stored status is loading or expanding.
     * @param contextWrapper the ContextWrapper whose status to check.
     * @return <code>true</code> if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper); 
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the stored status is saving or expanding.
     * @param contextWrapper the ContextWrapper whose status to check.
     * @return <code>true</code> if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper); 
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // a running save is not stopped so that no data is lost
        if (this.status != PlaylistStatus.SAVING) {
            // A store left in the field from a finished job is only cancelled if it is still
            // reading or writing.
            if (this.store != null && (this.store.isReading() || this.store.isWriting())) {
                this.store.state = Playlist.FileStore.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            Playlist playlist;
            Playlist loadedPlaylist;
            
            final String action = intent.getAction();
            if (Action.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
                // Without the extra, the default max age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(Extra.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    /* Load the playlist */
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A cancelled expander left from an
                    // earlier expand also counts.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        /* Broadcast a message saying we were not able to load the playlist */
                        final Intent thisIntent = new Intent();
                        // The status sent comes from loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        thisIntent.setAction(Broadcast.BROADCAST_PLAYLIST_NOT_LOADED);
                        thisIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        thisIntent.putExtra(Extra.EXTRA_STATUS, this.status.name());
                        thisIntent.putExtra(Extra.EXTRA_FILENAME, filename);
                        sendBroadcast(thisIntent);
                    } else {
                        /* Broadcast a message saying that the playlist was loaded */
                        final Intent thisIntent = new Intent();
                        thisIntent.setAction(Broadcast.BROADCAST_PLAYLIST_LOADED);
                        thisIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist = loadedPlaylist;
                        thisIntent.putExtra(Extra.EXTRA_FILENAME, filename);
                        sendBroadcast(thisIntent);
                    }
                }
            } else if (Action.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist set by an earlier load or by setCurrentPlaylist.
                playlist = currentPlaylist;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String entries[];
                    String entryDescriptions[];
                    String entryTitles[];
                    String trackTypes[];
                    
                    final String playlistId = playlist.id;
                    // All four resource ID extras must be given. 0 is not a valid resource ID, and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(Extra.EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.EXTRA_TITLES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename))
                        && intent.getBooleanExtra(Extra.EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        // Returning here keeps this cancellation from being reported again below.
                        return;
                    } else if (playlist != null) {
                        /* Expand the playlist to include the actual media URLs from the list of resources */
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                entries = resources.getStringArray(filesResId);
                                entryDescriptions = resources.getStringArray(descriptionsResId);
                                entryTitles = resources.getStringArray(titlesResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy selected formatting info from the old playlist; MUST use the same playlist ID
                                this.expander.ageMillis = playlist.ageMillis;
                                this.expander.maxRepeat = playlist.maxRepeat;
                                this.expander.groupDisplay = playlist.groupDisplay;
                                this.expander.shuffle = playlist.shuffle;
                                // Titles are passed before descriptions here, unlike the order in
                                // which they were read.
                                playlist = this.expander.expand(entries, entryTitles, entryDescriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before the null test, so a cancelled expand reports
                    // CANCELLED_EXPANDING. The ID taken before expanding is sent even when the
                    // result is null.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        /* Broadcast a message saying that the playlist was expanded */
                        if (playlist != null) {
                            final Intent thisIntent = new Intent();
                            thisIntent.setAction(Broadcast.BROADCAST_PLAYLIST_EXPANDED);
                            thisIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            currentPlaylist = playlist;
                            thisIntent.putExtra(Extra.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(thisIntent);
                        }
                        // The save runs after EXPANDED is broadcast. The status then moves to
                        // SAVING, and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (Action.ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as in savePlaylist, so it is already in place while
                // the filename is read.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Action.ACTION_CANCEL.equals(action)) {
                // Do nothing: this is actioned in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so a cancel acts at once
        // instead of waiting in the queue. The cancel intent is still queued by super and becomes
        // a no-op in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if (Action.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.FileStore.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service quits the worker's looper, so intents still queued are not
                // handled. The running job ends only when it checks the flags.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
