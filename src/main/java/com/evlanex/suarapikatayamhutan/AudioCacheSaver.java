/*
 * IntentService that turns an AudioCacheMap into JSON and writes it to a private internal file on
 * its worker thread. It replies by broadcast with the default category, so the sender learns the
 * outcome.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the internal storage file named by FILENAME, then
 * broadcasts SAVED, or ERROR with ERROR_MESSAGE, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.evlanex.suarapikatayamhutan.extra.AUDIO_CACHE");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
        try {
            // A missing name or map takes the ERROR path like a write failure.
            if (filename == null || filename.length() == 0 || cache == null) {
                throw new IllegalArgumentException("No cache or file name to save");
            }
            // The JSON is built before the file is opened; openFileOutput in MODE_PRIVATE
            // truncates the file, so a failure to build the JSON leaves the old contents in place.
            byte[] data = cache.toJson().getBytes("UTF-8");
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                // Closed in finally so a failed write does not leave the stream open; the
                // exception still reaches the ERROR branch.
                out.close();
            }
            broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCacheSaver.broadcast.ERROR");
            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(broadcast);
    }
}
