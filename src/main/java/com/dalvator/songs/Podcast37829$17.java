package com.dalvator.songs;

final class Podcast37829$17 implements Runnable {
    final Podcast37829 owner;
	final AudioItem item;

    Podcast37829$17(Podcast37829 podcast, AudioItem item) {
        owner = podcast;
		this.item = item;
    }

	@Override
	public final void run() {
		// Fallback when no track info is available: the same dialog is shown with only the title
		// and url. Here access$4000 runs before the fields are set, not after.
		owner.removeDialog(3);
		Podcast37829.access$3800(owner);
		Podcast37829.access$4000(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Podcast37829.access$3600(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
