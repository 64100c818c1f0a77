/*
 * Runs an Android service that keeps an in-memory audio cache map keyed by URI and hands file work
 * to other services: downloads go to FileDownloader, and saving or loading the whole map goes to
 * AudioCacheSaver and AudioCacheLoader. Those services report back by broadcast to three inner
 * receivers, registered in onCreate, which turn the reports into map status changes and the
 * service's own AudioCache broadcasts. Each status change on the map goes to a listener installed
 * on that map, which rebroadcasts it and forwards it to the one external listener. Switching cache
 * files is ordered: requestCache saves the loaded file first and parks the new name as pending,
 * and the saver receiver loads it once the save ends. onDestroy unregisters the receivers,
 * requests a save and drops the map, after which the delegating methods return empty defaults.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to the cache field, so code that binds
 * through ServiceBinder can use the service as the store itself.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Replaced as a whole when a load completes and set to null in onDestroy, which is why every
     * delegating method checks it for null before use.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Only one external listener is kept; a second setListener call replaces the first, and null
     * stops forwarding.
     */
    private AudioCacheStore.StatusListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Set when a save or load job is started; cleared when the matching worker replies or when its
     * receiver is created or torn down.
     */
    private boolean saving = false;
    private boolean loading = false;

    /**
     * Guards against duplicate jobs: saveCache ignores a request whose name equals this, and the
     * saver receiver only acts on replies whose FILENAME matches it, so a reply for an older save
     * is ignored.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Empty until a load succeeds; requestCache reads empty as nothing loaded yet, and onDestroy
     * saves under this name.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the running save finishes; empty means no switch is waiting.
     */
    private String pendingFileName = "";

    /**
     * From Android 13 (TIRAMISU) the three-argument form takes an export flag, and
     * RECEIVER_NOT_EXPORTED keeps other apps from sending to these receivers; older versions only
     * have the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver as a Parcelable extra, so the cast needs cache to be
     * an AudioCacheMap, which every assignment here gives it. A null or empty name, a null cache,
     * or a second request for the file already being saved does nothing.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * When the map has been dropped, each getter returns an empty default: CacheItem.empty(), "",
     * false or Status.NONE.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Once cache is null the setters do nothing, so late calls after onDestroy cannot fail.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItem(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setItem(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the file is already on disk (and ALREADY_IN_CACHE is broadcast) or a
     * download job was started; false for a null or empty URI, a dropped cache, or no network.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // The map may call a URI cached while its file is gone from disk; in that case, or when
        // overwrite is true, control falls through to a fresh download.
        if (!(overwrite) && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            File testFile = new File(path);
            if (testFile.exists()) {
                // Passes the caller's autoPlay flag through on the broadcast, just as the download
                // path does, so listeners get the same extras either way.
                cache.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
                intent.putExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH", path);
                intent.putExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Without a network the item's status is left as it was and no job is queued.
        if (NetworkUtils.isAvailable()) {
            // QUEUED is set before the job starts; the item becomes DOWNLOADING only when
            // FileDownloader reports progress to FileDownloaderReceiver.
            cache.setStatus(uri, CacheItem.Status.QUEUED);
            File cacheDir = new File(cache.getCacheDirectory());
            // The mkdirs result is ignored, because false also comes back when the directory
            // already exists.
            cacheDir.mkdirs();
            // The target path is generated and stored in the map first, and the job's TO_PATH is
            // read back from the map, so both always agree.
            String path = cache.generatePath(uri);
            cache.setPath(uri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.evlanex.suarapikatayamhutan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a worker reply gives
     * no detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The status is sent as its enum name, for example "DOWNLOADED", so a receiver can turn it
     * back with Status.valueOf.
     */
    final void broadcastStatus(final String key, final CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.STATUS", status.name());
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILE", key);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean contains(String key) {
        if (cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getPath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(final String key) {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final String generatePath(String uri) {
        if (cache != null) {
            return cache.generatePath(uri);
        } else {
            return "";
        }
    }

    /**
     * Starts AudioCacheLoader with only a filename; AudioCacheLoaderReceiver swaps in the loaded
     * map when LOADED arrives. A second request for the file already loading is ignored.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // A pending switch to this same file is now being served, so it is cleared to stop the
            // saver receiver from loading it a second time.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Three cases: with nothing loaded it loads directly; with "a.dat" loaded and "b.dat"
     * requested it sets pending to "b.dat" and saves "a.dat", and the saver receiver then loads
     * "b.dat"; asking for "a.dat" again only clears any pending switch. A null filename is not
     * allowed, since length() is called on it.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                // Save the current cache first; the requested one is loaded once saving ends.
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader; a QUEUED item, or one
     * in any other status, is left alone. The item becomes CANCELLED only when FileDownloader
     * broadcasts CANCELLED back.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.Status status = cache.getStatus(uri);
        if (status != CacheItem.Status.QUEUED) {
            if (status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.evlanex.suarapikatayamhutan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is up and the URI is cached, even if the path is empty or
     * the file is already gone. Deletion runs in FileDeleteTask, and the map is updated from its
     * callback.
     */
    public final boolean deleteFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File testFile = new File(path);
                if (testFile.exists()) {
                    // On success the item is marked not downloaded and READY and DELETED is
                    // broadcast; on failure an ERROR broadcast carries a message built from the
                    // unable_to_delete_file string and the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The service may have been destroyed, and its cache nulled,
                                // while the file was being deleted.
                                if (cache != null) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                }
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
                                broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH", path);
                                sendBroadcast(broadcast);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE", message);
                                broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILE", uri);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                    ).execute(path);
                } else {
                    // The file is already missing, so the map is corrected at once, and no DELETED
                    // broadcast is sent in this case.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled save or load of the named
     * cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, through which clients reach the
     * AudioCacheStore methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * NetworkUtils is set up here, before download or deleteFile can check availability.
     */
    @Override
    public void onCreate() {
        NetworkUtils.init(this);
        // A missing map, or one that is the shared EMPTY instance, is replaced by a new map so
        // that writes go to an instance this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every map status change is rebroadcast as STATUS_CHANGE first and then passed to the
        // external listener, if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                broadcastStatus(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });
        // The null checks keep a second onCreate on the same instance from registering the same
        // kind of receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // No save can be in flight when the saver receiver is first registered, so the
                // save state starts cleared.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM take no action here, and unknown actions
     * are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME
                // is missing or empty.
                filename = "com.evlanex.suarapikatayamhutan_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.evlanex.suarapikatayamhutan_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evlanex.suarapikatayamhutan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.evlanex.suarapikatayamhutan.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
            deleteFile(uri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // these commands.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no worker reply can touch the map after it is dropped
     * below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here also keeps a save of the same file still in progress
            // from blocking the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is nulled, because saveCache needs a non-null map; with nothing
        // loaded, loadedFileName is empty and no save starts.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Turns FileDownloader reports into map updates and AudioCache broadcasts; reports for URIs
     * not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH");
                        // The status change also produces a STATUS_CHANGE broadcast through the
                        // map listener, and this separate DOWNLOADING broadcast adds the target
                        // path.
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
                        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH", path);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH");
                        // Records the file as present and moves the status to DOWNLOADED, then
                        // rebroadcasts with the autoPlay flag that the download job carried.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI", uri);
                        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.TO_PATH", path);
                        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // No extra broadcast is sent here; the change reaches listeners only as
                        // the STATUS_CHANGE sent by the map listener.
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI; without one,
                        // broadcastError sends a generic error with an empty FILE extra.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILE", uri);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes acts only when FILENAME matches savingFileName, clears the save
     * state, and then loads any pending file, so a cancelled or failed save still carries out the
     * requested switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // Second half of requestCache's switch: the requested file is loaded now that
                    // the old one is no longer being saved.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes loadedFileName and the map; on CANCELLED or ERROR the previously loaded
     * map and its name stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The map read from the reply replaces the current one as a whole, so all
                    // items in memory now come from the loaded file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.evlanex.suarapikatayamhutan.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The listener set in onCreate belongs to the old map, so the loaded map gets
                    // its own, or its status changes would not be broadcast or forwarded.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.Status status) {
                            broadcastStatus(key, status);
                            if (listener != null) {
                                listener.onStatusChanged(key, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
