package com.dalvator.songs;

/**
 * The status of a live stream's station, as a SHOUTcast server's 7.html page gives it.
 * none() is the one empty info, which the screens compare by reference.
 */
public class StationInfo {
    private static final StationInfo NONE = new StationInfo();

    /** Not 0 while the station is on the air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    private String currentSong = "";

    public static StationInfo none() {
        return NONE;
    }

    /** The title of the song on the air; empty when unknown. */
    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads the body of a 7.html page: "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" inside the page's markup. Null when it is not such a page.
     */
    static StationInfo parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StationInfo info = new StationInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = fields[6].trim();
        return info;
    }
}
