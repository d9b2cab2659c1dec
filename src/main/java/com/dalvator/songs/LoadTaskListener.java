package com.dalvator.songs;

/**
 * Receives the result of a track-info task for the item it was made for: the task's callback
 * (a station page or a file's tags) is handed on with that item. Failures carry StationInfo.none().
 */
public abstract class LoadTaskListener implements MetadataLoadTask.Callback, TrackInfoListener {
    private final AudioItem item;

    public LoadTaskListener(AudioItem item) {
        this.item = item;
    }

    public abstract void loadSucceeded(AudioItem item, StationInfo station);

    public abstract void loadFailed(AudioItem item, StationInfo station);

    @Override
    public void onInfoLoaded(StationInfo info) {
        loadSucceeded(item, info);
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        loadFailed(item, StationInfo.none());
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo != null) {
            loadSucceeded(item, StationInfo.none());
        } else {
            loadFailed(item, StationInfo.none());
        }
    }
}
