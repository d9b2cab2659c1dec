package com.dalvator.songs;

final class Podcast37829_TrackInfoListener implements TrackInfoListener {
    final Podcast37829 owner;
	final AudioItem item;

    Podcast37829_TrackInfoListener(Podcast37829 podcast, AudioItem item) {
        owner = podcast;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is closed before the track info dialog is shown. A null trackInfo blanks
		// the artist, album and year instead of keeping old values.
		owner.removeDialog(Podcast37829.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast37829.DIALOG_TRACK_INFO);
	}

}
