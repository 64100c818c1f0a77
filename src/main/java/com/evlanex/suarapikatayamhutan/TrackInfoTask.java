/*
 * Abstract AsyncTask base with two helpers around MediaMetadataRetriever. readTags pulls album,
 * artist and year in a fixed order. release frees the retriever and swallows any exception, so a
 * failure while freeing does not replace the task's result.
 */
package com.evlanex.suarapikatayamhutan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the details shown in the track-info dialog. The
 * screens keep the running task in one field and cancel it with cancel(true) when the wait
 * dialog is cancelled; a cancelled task never calls its listener.
 *
 * @param <P> the parameter type handed to execute
 * @param <R> the result type handed to onPostExecute
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Reads album, artist and year from a retriever whose data source is set.
     *
     * @return {album, artist, year}; a tag the file lacks is null
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // The order album, artist, year matches the parameters of onTrackInfoFetched, so callers
        // can pass indexes 0, 1 and 2 straight through.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (Exception ex) {
            // Nothing more to free.
        }
    }
}
