/*
 * A plain mutable holder whose fields are written and read directly, with no checks on status,
 * downloaded or path.
 */
package com.evlanex.suarapikatayamhutan;

/**
 * One entry of the audio cache: the state of an audio URL's download and playback.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    /** True once the file has been downloaded to path. */
    public boolean downloaded;
    /** The saved playback progress. */
    public int progress;
    /** The file the URL is downloaded to, "" when none. */
    public String path = "";

    /**
     * An entry with no status, no file and no progress, for keys the cache does not hold.
     */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it without touching other empty
        // entries.
        return new CacheItem();
    }
}
