package com.dalvator.songs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The tags of the file the retriever has open. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
