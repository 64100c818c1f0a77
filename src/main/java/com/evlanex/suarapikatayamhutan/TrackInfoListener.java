package com.evlanex.suarapikatayamhutan;

/**
 * Receives the tags read by an {@link AssetTrackInfoTask} or a {@link LocalTrackInfoTask}.
 */
public interface TrackInfoListener
{
    /**
     * Called on the main thread when the task has finished. A value is null when the file could
     * not be read or has no such tag.
     */
    void onTrackInfoFetched(String album, String artist, String year);
}
