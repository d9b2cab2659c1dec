package com.dalvator.songs;

final class Podcast37829_ShowBasicTrackInfo implements Runnable {
    final Podcast37829 owner;
	final AudioItem item;

    Podcast37829_ShowBasicTrackInfo(Podcast37829 podcast, AudioItem item) {
        owner = podcast;
		this.item = item;
    }

	@Override
	public final void run() {
		// Fallback when no track info is available: the same dialog is shown with only the title
		// and description.
		owner.removeDialog(Podcast37829.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast37829.DIALOG_TRACK_INFO);
	}

}
