/*
 * doInBackground opens the path with a MediaMetadataRetriever on a worker thread and turns its
 * tags into a three-slot array. onPostExecute passes slots 0, 1 and 2, in that order, to the
 * listener on the main thread.
 */
package com.evlanex.suarapikatayamhutan;

import android.media.MediaMetadataRetriever;

/**
 * Reads album, artist and year of a file on the device. execute(path).
 */
public class LocalTrackInfoTask extends TrackInfoTask<String, String[]>
{
    private final TrackInfoListener listener;

    public LocalTrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; others are ignored.
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // Missing, unreadable or not a media file.
            return new String[3];
        } finally {
            // The retriever is handed to release in finally whether reading succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        this.listener.onTrackInfoFetched(tags[0], tags[1], tags[2]);
    }
}
