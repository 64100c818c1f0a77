/*
 * Thread-safe map of cache entries keyed by audio URL: every read and write of the HashMap happens
 * under the map's own lock, and setters create a missing entry on first use. Only setItem and
 * setStatus tell the listener, and they do so after leaving the lock. The same entries can be
 * written to JSON (toJson and fromJson) or to a Parcel (writeToParcel and CREATOR) as key, status,
 * downloaded, progress and path, and generatePath names the file a download should go to.
 */
package com.evlanex.suarapikatayamhutan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from audio URL to CacheItem. It travels in intents as a Parcelable and
 * is stored as JSON by AudioCacheSaver and AudioCacheLoader. The listener is not carried along.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** A shared empty map; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by audio URL; guarded by this object's monitor.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Read once into a local in notifyStatus, so a concurrent setListener(null) cannot cause a
     * call on null.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The entry for the key, created with status NONE when missing. */
    private CacheItem obtain(String key) {
        // Callers must hold the lock, or own a map no other thread sees yet, as fromJson and
        // CREATOR do.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener current = listener;
        if (current != null) {
            current.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An existing key returns the stored entry object, not a copy.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage. No Context is needed, so a map built anywhere names the
     * same folder.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evlanex.suarapikatayamhutan/cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        // Progress changes do not call the listener.
        obtain(key).progress = progress;
    }

    @Override
    public void setItem(String key, int progress, CacheItem.Status status) {
        // The lock is released before notifyStatus, so the listener runs without blocking other
        // threads that use the map.
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A key that has an entry but downloaded false, for example one still in progress, is not
        // cached.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Both a missing entry and a null path give "", so getFileName then returns "".
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The file name is the MD5 of the URI in hex, so each URI has its own file and downloading it
     * again overwrites that file. The extension of the URI's last path segment is kept, so players
     * can tell the format from the name.
     */
    @Override
    public String generatePath(String uri) {
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' counts only when it comes before any '?'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        StringBuilder hex = new StringBuilder();
        try {
            // The digest covers the whole URI, query included, so the same file with a different
            // query string gets another file name.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                // Each byte is masked to 0-255 and printed as two lowercase hex digits, giving 32
                // characters for the 16-byte digest.
                hex.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this path is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
        return new File(getCacheDirectory(), hex + extension).getPath();
    }

    /** The entries as JSON, for AudioCacheSaver. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("status", item.status.name());
            object.put("downloaded", item.downloaded);
            object.put("progress", item.progress);
            // org.json's put drops a key whose value is null, so a null path is left out here and
            // read back as "" by fromJson's optString.
            object.put("path", item.path);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /** A map read from the JSON that toJson writes, for AudioCacheLoader. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A key listed twice reuses one entry, and the later object's values win.
            CacheItem item = map.obtain(object.getString("key"));
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.path = object.optString("path", "");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads back in exactly this order: the count, then for each entry the key, status
        // name, downloaded as 0 or 1, progress and path.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            // writeString keeps a null path as null, unlike the JSON form, where it becomes "".
            dest.writeString(item.path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                CacheItem item = map.obtain(source.readString());
                // Status.valueOf throws for a name that is not in the enum.
                item.status = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
                item.path = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
