/*
 * Keeps a fixed list of AudioItems with a current index and moves through it by a play order:
 * index order when SEQUENTIAL, or a shuffled index array when SHUFFLE. advance and previous both
 * go through playOrder and positionOf, so the repeat and shuffle fields must be set before
 * navigating. PlaylistExpander builds a Playlist. It adds resource entries as they are, or reads
 * the .m3u files that "playlist" entries point to and puts their tracks in place of those entries.
 * FileStore stores a playlist as JSON in the app's private files: load must run before toPlaylist,
 * and save writes the playlist given to its constructor. The expander built from an id and a name
 * opens assets through the context that the static fromResources stored, so fromResources must run
 * first.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with a current track, the folder its assets live in, the player's state and
 * the repeat and shuffle modes that decide which track comes next.
 */
public class Playlist {

    /**
     * OFF stops at either end. ONE_TRACK replays the current track when it completes but wraps
     * like ALL_TRACKS on a manual move. ALL_TRACKS wraps from the last track to the first and from
     * the first to the last.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes navigation follow the shuffled order array, and SEQUENTIAL follows item
     * indices.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandType { AUTOMATIC }

    /** Track type of a resource entry that lists other tracks (an .m3u file). */
    static final String TYPE_PLAYLIST = "playlist";

    /** The application context that fromResources saw last; PlaylistExpander opens assets with it. */
    private static volatile Context appContext;

    /**
     * A single generator shared by every playlist; reset swaps it for a freshly seeded one.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    /**
     * The asset folder that relative track urls sit under; build sets it to folderOf(id), and ""
     * means the asset root.
     */
    public String folder = "";
    /**
     * ageMillis, maxRepeat, groupDisplay and shuffle are copied from the expander and saved and
     * loaded by FileStore; navigation here follows shuffleMode, not the shuffle flag.
     */
    public long ageMillis;
    public int maxRepeat;
    public boolean groupDisplay;
    public boolean shuffle;
    /**
     * FileStore.save does not write this, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * The constructor takes its own copy of the list, and nothing in this class adds or removes
     * items afterwards, so indices stay valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 (no current track) or a valid index, because setCurrent ignores out-of-range
     * values.
     */
    private int currentIndex = -1;
    /** Play order while shuffling (item indices); null until the first shuffle. */
    private int[] order;

    /**
     * Package-private, so playlists come from PlaylistExpander.build or FileStore.toPlaylist; the
     * caller's list is copied, and later changes to it do not show.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * Remembers the application context and tells whether the entries of the resource arrays
     * hold one that must be expanded (track type "playlist").
     */
    public static boolean fromResources(Context context, int typesResId, int filesResId) {
        // Storing the application context rather than the one passed in keeps the static field
        // from holding on to an Activity; the fallback covers a null getApplicationContext.
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Only positions present in both arrays count, so a "playlist" type beyond the end of
        // files is not reported.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reseeds the random generator used by {@link #shuffle()}.
     */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem get(int index) {
        // Returns null for -1 and every other out-of-range index, so getCurrent is null when there
        // is no current track.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrent() {
        return get(this.currentIndex);
    }

    /**
     * An out-of-range index is ignored silently and the previous current track stays.
     */
    public void setCurrent(int index) {
        if (isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    /**
     * Uses AudioItem.matches and returns the first hit, so with duplicates the lowest index wins;
     * -1 when none matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < this.items.size(); i++) {
            String itemUrl = this.items.get(i).url;
            // Items with a null url never match, and a null argument returns -1.
            if (itemUrl != null && itemUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same urls in the same order.
     */
    public boolean matches(Playlist other) {
        // Different sizes fail at once; otherwise the items are compared pairwise with
        // AudioItem.matches, position by position.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the very same item objects in the same order.
     */
    public boolean sameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Reference comparison: two playlists loaded separately from the same file hold
            // different objects and fail this test, even though matches would pass.
            if (this.items.get(i) != other.items.get(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean sameAs(Object other) {
        // Plain reference identity, the same as ==.
        return this == other;
    }

    /**
     * Makes a new random play order. The items keep their display order.
     */
    public void shuffle() {
        // Shuffles the indices 0..n-1 with the shared generator, so for 3 items the order may
        // become [2, 0, 1]. The order is replaced even in SEQUENTIAL mode, but it is used only
        // while shuffleMode is SHUFFLE.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list, random);
        int[] newOrder = new int[list.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = list.get(i);
        }
        this.order = newOrder;
    }

    /** The item indices in the order they play. */
    private int[] playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // A shuffle is made lazily the first time one is needed, and again if the stored
            // order's length no longer fits the item count.
            if (this.order == null || this.order.length != this.items.size()) {
                shuffle();
            }
            return this.order;
        }
        // The sequential order is rebuilt on every call and never stored.
        int[] sequential = new int[this.items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear search returning the position in play order, or -1 when the index is not in it
     * (always the case for currentIndex -1).
     */
    private int positionOf(int index, int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order. At the first track it wraps to the
     * last unless repeat is OFF; with no current track it goes to the first.
     */
    public void previous() {
        if (this.items.isEmpty()) {
            return;
        }
        // Example: with order [2, 0, 1] and current item 0, position is 1, so the current item
        // becomes 2.
        int[] playOrder = playOrder();
        int position = positionOf(this.currentIndex, playOrder);
        if (position > 0) {
            this.currentIndex = playOrder[position - 1];
        } else if (position == -1) {
            // No current track: start from the first track in play order.
            this.currentIndex = playOrder[0];
        } else if (this.repeatMode != RepeatMode.OFF) {
            // Reached only at position 0; with repeat OFF the current track stays where it is.
            this.currentIndex = playOrder[playOrder.length - 1];
        }
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the current track when it COMPLETED;
     * otherwise the last track wraps to the first unless repeat is OFF, which returns false and
     * leaves the current track as it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        // When ONE_TRACK repeats a completed track, the index is left unchanged and true is
        // returned, so the caller plays it again. A MANUAL advance, or one with no valid current
        // track, falls through to normal movement.
        if (this.repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // With no current track, position is -1, so position + 1 is 0 and playback starts at the
        // first track in play order.
        int position = positionOf(this.currentIndex, playOrder);
        // Example: 3 items in sequence with current item 1 moves to 2. With current item 2 the
        // test 3 < 3 fails, so OFF returns false and any other mode wraps to play order position
        // 0.
        if (position + 1 < playOrder.length) {
            this.currentIndex = playOrder[position + 1];
            return true;
        }
        if (this.repeatMode == RepeatMode.OFF) {
            return false;
        }
        this.currentIndex = playOrder[0];
        return true;
    }

    /**
     * Builds a Playlist from resource arrays or, from an id and a name, expands the entries that
     * list other tracks into those tracks.
     */
    public static class PlaylistExpander {

        /**
         * The playlist id; folderOf(key) gives the asset folder for both expand and build. It
         * stays null with the Context constructor unless it is set.
         */
        public String key;
        public ExpandType expandType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public long ageMillis;
        public int maxRepeat;
        public boolean groupDisplay;
        public boolean shuffle;

        /**
         * expand moves state from IDLE to STARTED to RUNNING to DONE; the field is volatile so
         * another thread can poll isStarted and isRunning.
         */
        private static final int IDLE = 0;
        private static final int STARTED = 1;
        private static final int RUNNING = 2;
        private static final int DONE = 3;

        private final Context context;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = IDLE;
        /**
         * Volatile so that cancel from another thread is seen by the expand loop and the m3u line
         * loop.
         */
        private volatile boolean cancelled;
        /**
         * Set by the first playlist entry that cannot be read; it stops the expand loop and makes
         * build return null.
         */
        private boolean failed;

        /**
         * Leaves name null, so playlists built this way have no name unless one is set elsewhere.
         */
        public PlaylistExpander(Context context) {
            this.context = context;
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            // Takes the context stored by Playlist.fromResources; it is null if that never ran,
            // and then every asset m3u read fails.
            this.context = appContext;
            this.key = id;
            this.name = name;
        }

        /**
         * Adds the entries of the resource arrays as they are, with no expansion.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            // The files array sets the entry count; shorter titles, descriptions or types arrays
            // give "" through at, and a "" type falls to the url-prefix test in sourceOf.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // "playlist" entries are added here as ordinary items, not expanded.
                this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        sourceOf(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the entries, putting the tracks that a "playlist" entry lists (an .m3u in the
         * assets under the folder, or on the web) in its place. A playlist that cannot be read
         * makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            this.state = STARTED;
            // The folder is worked out once, before the loop, and build derives the same value
            // again from key.
            String folder = folderOf(this.key);
            this.state = RUNNING;
            // The loop ends at the first cancel or failure, and the remaining entries are not
            // added.
            for (int i = 0; i < files.length && !this.cancelled && !this.failed; i++) {
                String type = at(types, i);
                if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        // The .m3u's tracks are appended in file order at this entry's place in
                        // the list.
                        readM3u(folder, files[i], at(titles, i), at(descriptions, i));
                    } catch (IOException e) {
                        // Items added before the failure stay in the list, but build ignores them
                        // because failed is now true.
                        e.printStackTrace();
                        this.failed = true;
                    }
                } else {
                    // Any other type is added as one item whose source comes from sourceOf.
                    this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            sourceOf(type, files[i])));
                }
            }
            // Set to DONE even after a cancel or failure, so callers check isCancelled or build's
            // null to tell the outcomes apart.
            this.state = DONE;
            return this;
        }

        /** Adds the tracks of one .m3u; relative entries are relative to the .m3u itself. */
        private void readM3u(String folder, String file, String title, String description)
                throws IOException {
            // http and https lists are read over the network with 15-second connect and read
            // timeouts; anything else is opened as an asset.
            boolean remote = isWebUrl(file);
            InputStream in;
            HttpURLConnection connection = null;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // The asset path is file alone when folder is empty, otherwise folder + "/" +
                // file; for example "birds" and "lists/a.m3u" give "birds/lists/a.m3u".
                if (this.context == null) {
                    throw new IOException("No context to open " + file);
                }
                in = this.context.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
            }
            // Everything up to and including the last '/': "lists/a.m3u" gives "lists/", and a
            // name with no slash gives "" because lastIndexOf returns -1. The folder is not in
            // base, so tracks stay relative to the playlist folder like other asset items.
            String base = file.substring(0, file.lastIndexOf('/') + 1);
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String extTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (this.cancelled) {
                        // A cancel stops reading without marking failure; try-with-resources still
                        // closes the stream, and build returns null because cancelled is set.
                        return;
                    }
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // An "#EXTINF:duration,title" line supplies the title of the next track;
                        // for example "#EXTINF:123,Song" gives "Song", and a line without a comma
                        // clears it.
                        int comma = line.indexOf(',');
                        extTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Blank lines and other lines starting with '#' never reach here and are
                        // skipped.
                        String url;
                        AudioItem.Source source;
                        if (isWebUrl(line)) {
                            // Absolute web urls are kept exactly as written.
                            url = line;
                            source = AudioItem.Source.URL;
                        } else if (remote) {
                            url = new URL(new URL(file), line).toString();
                            source = AudioItem.Source.URL;
                        } else {
                            // In an asset list a relative entry is taken relative to the .m3u's
                            // own directory inside the folder.
                            url = base + line;
                            source = AudioItem.Source.ASSET;
                        }
                        // Falls back to the playlist entry's title when there was no EXTINF title
                        // or it was empty.
                        String trackTitle = (extTitle != null && !extTitle.isEmpty()) ? extTitle : title;
                        this.items.add(new AudioItem(url, trackTitle, description, source));
                        // Cleared after each track, so an EXTINF line applies only to the track
                        // that directly follows it.
                        extTitle = null;
                    }
                }
            } finally {
                // The connection is released after the reader has closed the stream; asset reads
                // have no connection to release.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The playlist of the entries added; null when cancelled or an entry could not be
         * expanded.
         */
        public Playlist build() {
            // Returns null rather than a partial list, so a cancelled or failed expansion never
            // yields a playlist.
            if (this.cancelled || this.failed) {
                return null;
            }
            // The Playlist takes its own copy of items, so adding more entries to the expander
            // later does not change a playlist already built.
            Playlist playlist = new Playlist(this.items);
            playlist.id = this.key;
            playlist.folder = folderOf(this.key);
            playlist.name = this.name;
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.ageMillis = this.ageMillis;
            playlist.maxRepeat = this.maxRepeat;
            playlist.groupDisplay = this.groupDisplay;
            playlist.shuffle = this.shuffle;
            return playlist;
        }

        public boolean isStarted() {
            return this.state == STARTED;
        }

        public boolean isRunning() {
            return this.state == RUNNING;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        private static String at(String[] values, int index) {
            // Returns "" for a null array or an index past its end, which lets the optional arrays
            // be shorter than files.
            return (values != null && index < values.length) ? values[index] : "";
        }

        private static boolean isWebUrl(String url) {
            return url.startsWith("http://") || url.startsWith("https://");
        }

        private static AudioItem.Source sourceOf(String type, String file) {
            // The explicit types map straight to a source; every other type, "" and "playlist"
            // included, is decided by the url: http(s) means URL, anything else ASSET.
            switch (type) {
                case "file":
                    return AudioItem.Source.FILE;
                case "url":
                    return AudioItem.Source.URL;
                case "live":
                    return AudioItem.Source.LIVE;
                default:
                    return isWebUrl(file) ? AudioItem.Source.URL : AudioItem.Source.ASSET;
            }
        }
    }

    /** The part of a key or id before its last '/', "" when there is none. */
    static String folderOf(String key) {
        // Examples: "birds/dawn" gives "birds", "dawn" gives "", null gives "". "/dawn" also gives
        // "", because a slash at position 0 fails slash > 0.
        int slash = (key != null) ? key.lastIndexOf('/') : -1;
        return (slash > 0) ? key.substring(0, slash) : "";
    }

    /**
     * Reads and writes a playlist as a JSON file in internal storage. The state tells what it is
     * doing; setting it to CANCELLED from another thread stops a read or write.
     */
    public static class FileStore {

        /**
         * IDLE before use, READING or WRITING while busy, then DONE or FAILED. CANCELLED is set
         * from outside and never overwritten once the work ends.
         */
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the read loop and by the
         * checks after writing.
         */
        public volatile State state = State.IDLE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file from the last successful load; toPlaylist reads it, and it stays null
         * until a load finishes.
         */
        private JSONObject json;

        /**
         * Has no playlist, so it suits load and toPlaylist; save dereferences the playlist.
         */
        public FileStore() {
            this(null);
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; toPlaylist then makes the playlist. A missing file
         * throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Cancelled before starting: returns quietly, with state left CANCELLED and json left
            // unchanged.
            if (isCancelled()) {
                return;
            }
            this.state = State.READING;
            // openFileInput reads from the app's private files directory.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during the read stops before parsing, so json and timestamp keep
                    // their earlier values.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded as UTF-8 and then parsed; "timestamp" is required, and
                // a missing one turns into the "Bad playlist file" IOException.
                this.json = new JSONObject(bytes.toString("UTF-8"));
                this.timestamp = this.json.getLong("timestamp");
            } catch (IOException e) {
                // FAILED is set before rethrowing, so pollers see the failure even if the caller
                // swallows the exception.
                this.state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
            // A cancel that arrived after the last chunk keeps CANCELLED instead of being hidden
            // by DONE.
            if (!isCancelled()) {
                this.state = State.DONE;
            }
        }

        /**
         * The playlist in the file that load read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            // load must have succeeded first.
            if (this.json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                JSONArray array = this.json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // "url" and "source" are required, and source must be an AudioItem.Source
                    // constant name, or valueOf throws IllegalArgumentException and the whole load
                    // fails. The other text fields read as "" when absent.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title"),
                            o.optString("description"), AudioItem.Source.valueOf(o.getString("source")));
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist pl = new Playlist(items);
                // save leaves these keys out when they are null (org.json's put removes the key
                // for a null value), so a null id or name comes back null.
                pl.id = this.json.has("id") ? this.json.getString("id") : null;
                pl.name = this.json.has("name") ? this.json.getString("name") : null;
                pl.folder = this.json.optString("folder");
                pl.ageMillis = this.json.optLong("ageMillis");
                pl.maxRepeat = this.json.optInt("maxRepeat");
                pl.groupDisplay = this.json.optBoolean("groupDisplay");
                pl.shuffle = this.json.optBoolean("shuffle");
                // Both mode names are required and must match the enum constants exactly.
                pl.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                pl.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                // A missing or out-of-range index leaves no current track. The shuffled order is
                // not stored, so a SHUFFLE playlist gets a new order on its first move.
                pl.setCurrent(this.json.optInt("currentIndex", -1));
                return pl;
            } catch (JSONException | IllegalArgumentException e) {
                // A malformed file marks this store FAILED even though load succeeded.
                this.state = State.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, there is no cancel check before starting: WRITING replaces even a
            // CANCELLED state.
            this.state = State.WRITING;
            byte[] bytes;
            try {
                JSONObject o = new JSONObject();
                // The timestamp is set even if the write later fails or is cancelled.
                this.timestamp = System.currentTimeMillis();
                o.put("timestamp", this.timestamp);
                o.put("id", this.playlist.id);
                o.put("name", this.playlist.name);
                o.put("folder", this.playlist.folder);
                o.put("ageMillis", this.playlist.ageMillis);
                o.put("maxRepeat", this.playlist.maxRepeat);
                o.put("groupDisplay", this.playlist.groupDisplay);
                o.put("shuffle", this.playlist.shuffle);
                o.put("repeatMode", this.playlist.repeatMode.name());
                o.put("shuffleMode", this.playlist.shuffleMode.name());
                o.put("currentIndex", this.playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                o.put("items", array);
                // The JSON is built completely in memory before the file is opened, so a JSON
                // error leaves the existing file untouched.
                bytes = o.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Cannot write playlist", e);
            }
            if (isCancelled()) {
                // A cancel here happens before the file is opened, so the old file stays as it was
                // and state stays CANCELLED.
                throw new InterruptedIOException("Save cancelled");
            }
            // MODE_PRIVATE replaces any existing file of that name in the app's private files
            // directory.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                // If the write fails partway, the file may be left incomplete; FAILED tells
                // pollers so.
                this.state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                this.state = State.DONE;
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == State.FAILED;
        }

        public boolean isReading() {
            return this.state == State.READING;
        }

        public boolean isWriting() {
            return this.state == State.WRITING;
        }
    }
}
