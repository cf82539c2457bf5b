package com.ixlerel.dev5820.app776016;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset path (relative to the playlist folder), the URL of
 * a downloadable file, or the URL of a live stream, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in lower case in a screen's track_types array: "asset",
     * "download" or "stream".
     */
    public enum TrackType {
        ASSET,
        DOWNLOAD,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Surrounding spaces are allowed, and Locale.US keeps the upper-casing independent of
            // the device's language. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** Matches no item, not even itself. */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.STREAM);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem none() {
        return NONE;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A reference equals itself, so areSame(none(), none()) is true even though
        // none().isSameAs(none()) is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: an item with the same uri. */
    public boolean isSameAs(AudioItem other) {
        // An item with a null uri matches nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file that can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.DOWNLOAD;
    }

    /** A web address that means something to whoever the text is shared with. */
    public boolean isShareableLink() {
        // An asset's uri is a path inside the app, so it is never shared, even if it starts with
        // http.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // The write order must match CREATOR's read order. The type must not be null.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so uri, description and type are read in
            // their written order.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
