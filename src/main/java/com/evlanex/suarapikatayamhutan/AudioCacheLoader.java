/*
 * IntentService that loads the saved audio cache on its worker thread and reports back by
 * broadcast rather than a return value, so callers listen for LOADED or ERROR with the default
 * category. Both broadcasts echo FILENAME, so a receiver can match the reply to its request.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap from the internal storage file named by FILENAME and broadcasts LOADED
 * with FILENAME and the map in AUDIO_CACHE. A missing or empty file loads as an empty map, so a
 * first run starts with an empty cache. An unreadable file broadcasts ERROR with FILENAME and
 * ERROR_MESSAGE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.FILENAME", filename);
        try {
            // A missing file name is turned into an exception so it takes the same ERROR path as a
            // read failure.
            if (filename == null || filename.length() == 0) {
                throw new IllegalArgumentException("No cache file name to load");
            }
            String json = "";
            try {
                InputStream in = openFileInput(filename);
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Reads in 8 KB chunks until end of stream; the bytes are decoded only once
                    // complete, so a UTF-8 character split across two reads is not broken.
                    while ((count = in.read(buffer)) != -1) {
                        data.write(buffer, 0, count);
                    }
                    json = data.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // Nothing saved yet.
            }
            // Whitespace-only content counts as empty; anything else must be the JSON that toJson
            // writes, and a parse failure or an unknown status name falls to the ERROR branch.
            AudioCacheMap cache = json.trim().length() == 0 ? new AudioCacheMap() : AudioCacheMap.fromJson(json);
            broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            broadcast.setAction("com.evlanex.suarapikatayamhutan.AudioCacheLoader.broadcast.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // absent.
            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(broadcast);
    }
}
