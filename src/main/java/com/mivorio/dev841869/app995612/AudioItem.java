/*
 * An immutable record of one track, built by the package-private constructor or from a parcel. The
 * many predicates reduce to three tests, asset, remote and downloadable, and the sameness methods
 * to isSameItem, which compares uri and type only, so title and tags never affect matching.
 */
package com.mivorio.dev841869.app995612;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream (or, before the
 * manager expands it, a feed). Parcelable so that screens can keep it in bundles and intents.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, parsed from the words of the screens' track-type arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        /** The type named by one of the words asset, file, stream or feed; FILE otherwise. */
        public static TrackType parse(String word) {
            // Case-insensitive match on the constant names, for example "Stream" gives STREAM; an
            // unknown word such as "podcast", or null, gives FILE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return FILE;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isLive() {
            return isLiveStream();
        }
    }

    /**
     * Its uri is null, so isSameItem and areSame never match the empty item, not even against
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE, null, null, null, null);

    /** Asset name (opened in the playlist's folder) or URL. */
    public final String uri;
    /**
     * url and path hold the same string as uri, and trackType, kind and stream the same value as
     * type; the constructor sets them all from its two arguments.
     */
    public final String url;
    public final String path;
    public final String title;
    public final String description;
    public final TrackType type;
    public final TrackType trackType;
    public final TrackType kind;
    public final TrackType stream;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * type must not be null, since writeToParcel calls type.name().
     */
    AudioItem(String uri, String title, String description, TrackType type,
              String artist, String album, String year, String genre) {
        this.uri = uri;
        this.url = uri;
        this.path = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.trackType = type;
        this.kind = type;
        this.stream = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /** An item with no uri, which matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for a track bundled in the app's assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is a link to a server, one that can be shared. */
    public boolean isRemote() {
        // STREAM and FEED items count as remote too; only an asset or an item without uri does
        // not.
        return type != TrackType.ASSET && uri != null;
    }

    public boolean isWebLink() {
        return isRemote();
    }

    public boolean isOnline() {
        return isRemote();
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** True for a remote file, which may be downloaded to the cache. */
    public boolean isDownloadable() {
        // Only FILE: live streams, feeds and assets are never downloaded.
        return type == TrackType.FILE && uri != null;
    }

    public boolean isCacheable() {
        return isDownloadable();
    }

    /** True when other is the same track: same uri and type. Nothing matches an item without uri. */
    public boolean isSameItem(AudioItem other) {
        // Two items with one uri and type match even when their titles or tags differ.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean matches(AudioItem other) {
        return isSameItem(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameItem(other);
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order that createFromParcel reads back in the same order; null
        // strings survive the round trip, and type goes as its name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order;
            // valueOf throws for a name that is no constant.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
