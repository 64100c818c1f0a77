/*
 * Background task that reads the tag metadata of an asset through MediaMetadataRetriever and
 * passes three strings to the listener on the UI thread, as album, artist and year from tags[0],
 * tags[1] and tags[2].
 */
package com.evlanex.suarapikatayamhutan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads album, artist and year of an asset, opened by the caller with AssetManager.openFd.
 * The descriptor is closed when done. execute(assetFd).
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read; its start offset and length select the asset's bytes
        // within the packed file it lives in.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // Not a media file the retriever can read.
            return new String[3];
        } finally {
            // The retriever is released and the descriptor closed on every path, failure included;
            // a failed read yields three nulls, which Audio274990TrackInfoListener shows as empty
            // fields.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ex) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        this.listener.onTrackInfoFetched(tags[0], tags[1], tags[2]);
    }
}
