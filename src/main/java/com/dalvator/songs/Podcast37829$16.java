package com.dalvator.songs;

final class Podcast37829$16 implements TrackInfoListener {
    final Podcast37829 owner;
	final AudioItem item;

    Podcast37829$16(Podcast37829 podcast, AudioItem item) {
        owner = podcast;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the track info dialog, 2, is shown. A null trackInfo blanks
		// the artist, album and year instead of keeping old values.
		owner.removeDialog(3);
		Podcast37829.access$3800(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Podcast37829.access$3600(owner);
		owner.showingTrackInfo = true;
		Podcast37829.access$4000(owner);
		owner.showDialog(2);
	}

}
