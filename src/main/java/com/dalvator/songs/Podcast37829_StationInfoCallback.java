package com.dalvator.songs;

/**
 * Callback receiving the loaded metadata of an audio item, or the
 * error message if loading failed
 */
final class Podcast37829_StationInfoCallback implements MetadataLoadTask.Callback {
    final Podcast37829 owner;
	final AudioItem item;

    Podcast37829_StationInfoCallback(Podcast37829 podcast, AudioItem item) {
        owner = podcast;
		this.item = item;
    }

	@Override
	public final void onInfoLoaded(StationInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// ERROR_NO_PAGE and ERROR_NOT_A_STATION mean the stream has no station page: its uri is
		// recorded so that it is not looked up again. All other codes are dropped without a trace.
		if (errorCode == MetadataLoadTask.ERROR_NO_PAGE || errorCode == MetadataLoadTask.ERROR_NOT_A_STATION) {
			owner.lastBadHtml = item.uri;
		} 
	}
}
