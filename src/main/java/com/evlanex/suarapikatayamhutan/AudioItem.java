/*
 * Value type for one playlist track: url identifies the track, title and description are shown,
 * album, artist and year start empty, and Source tells how the url is to be opened. Items are
 * compared by url only, and writeToParcel writes the seven fields in a fixed order that CREATOR
 * mirrors.
 */
package com.evlanex.suarapikatayamhutan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable, so it travels in intent extras and saved state.
 */
public class AudioItem implements Parcelable {

    /** Where the track's url points. */
    public enum Source {
        /** A file in the assets, relative to the playlist folder. */
        ASSET,
        /** A file by its path. */
        FILE,
        /** A file on the web. */
        URL,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String url;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * True for web files and live streams, whose url is worth showing.
     */
    public boolean isStreamable() {
        return this.source == Source.URL || this.source == Source.LIVE;
    }

    /**
     * Only web files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return this.source == Source.URL;
    }

    /**
     * Two items match when they have the same url.
     */
    public boolean matches(AudioItem other) {
        // Only url is compared, so the same url with a different title still matches; a null url
        // matches only another null url.
        return other != null && (this.url == null ? other.url == null : this.url.equals(other.url));
    }

    /**
     * Null-safe {@link #matches}: two nulls match, a null and an item do not.
     */
    public static boolean itemsMatch(AudioItem a, AudioItem b) {
        // Example: itemsMatch(null, null) is true by ==, itemsMatch(null, x) is false, and
        // itemsMatch(x, null) is false through matches.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // A null source is written as a null string, which CREATOR turns back into null instead of
        // calling valueOf.
        dest.writeString(this.source == null ? null : this.source.name());
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: url, title, description and source, then
            // album, artist and year, which are set after construction because the constructor
            // does not take them.
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(url, title, description,
                    source == null ? null : Source.valueOf(source));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
