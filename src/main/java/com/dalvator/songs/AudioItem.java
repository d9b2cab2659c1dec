package com.dalvator.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode of a podcast feed, a single audio file (remote, local or an
 * asset of the playlist's folder) or a live stream. Parcelable, so screens and services can pass
 * it in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /** What a track of the resource arrays is; the names are the values of the _types arrays. */
    public enum TrackType {
        /** A single audio file. */
        FILE,
        /** A live stream: it has no end and cannot be downloaded. */
        STREAM,
        /** A podcast feed, expanded into one FILE item per episode. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown or missing names count as FILE. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    /** The release date as the feed gives it; DateParser reads it. Empty when unknown. */
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /** The item that stands for no track: it matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: the same uri. The empty item matches nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** Played over the network (http or https). */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A file on this device, given by path or file: uri. */
    public boolean isLocal() {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    /** A file bundled in the app's assets (in the playlist's folder): a uri without a scheme. */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A remote track that cannot be downloaded into the cache. */
    public boolean isNonDownloadable() {
        return trackType.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.fromName(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
