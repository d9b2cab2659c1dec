package com.dalvator.songs;

/**
 * Helpers on the uris of playlist items.
 */
public final class PlayerApiHelper {
    private PlayerApiHelper() {
    }

    /**
     * The name of an item's file without folder and extension ("audio/my_song.mp3" gives
     * "my_song"); never null.
     */
    public static String getFileNameFromAsset(String uri) {
        if (uri == null) {
            return "";
        }
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }
}
