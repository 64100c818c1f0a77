/*
 * Contract between cache users and a store such as AudioCacheMap: getters answer with defaults
 * instead of null for unknown keys, and only the status setters notify the listener.
 */
package com.evlanex.suarapikatayamhutan;

/**
 * A store of cache entries keyed by the audio URL. Each entry records where its downloaded file
 * lives, whether the download finished, its status and its playback progress.
 */
public interface AudioCacheStore {

    /**
     * Called when an entry's status is set.
     */
    interface StatusListener {
        /**
         * Gets the entry's key and the status just set.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /** The entry for the key, or an empty entry when there is none. */
    CacheItem getItem(String key);

    /** The folder that downloaded files go to. */
    String getCacheDirectory();

    /** Sets the listener told of status changes; null removes it. */
    void setListener(StatusListener listener);

    /**
     * In AudioCacheMap, setProgress, setPath and setDownloaded create the entry if needed but do
     * not call the listener.
     */
    void setProgress(String key, int progress);

    /** Sets progress and status together, and tells the listener. */
    void setItem(String key, int progress, CacheItem.Status status);

    /** Sets the status, and tells the listener. */
    void setStatus(String key, CacheItem.Status status);

    void setPath(String key, String path);

    /**
     * Only a true value here makes isCached report the key as cached.
     */
    void setDownloaded(String key, boolean downloaded);

    /** True when the store holds an entry for the key. */
    boolean contains(String key);

    /** True when the key's file has been downloaded. */
    boolean isCached(String key);

    /** The key's status, NONE when there is no entry. */
    CacheItem.Status getStatus(String key);

    /** The key's file path, "" when there is none. */
    String getPath(String key);

    /** The last segment of the key's file path, "" when there is none. */
    String getFileName(String key);

    /** A file path in the cache directory for the URI, keeping its extension. */
    String generatePath(String uri);
}
