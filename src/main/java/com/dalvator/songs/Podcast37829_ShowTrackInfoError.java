package com.dalvator.songs;

import android.widget.Toast;

final class Podcast37829_ShowTrackInfoError implements Runnable {
    final Podcast37829 owner;

    Podcast37829_ShowTrackInfoError(Podcast37829 podcast) {
        owner = podcast;
    }

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of the track info dialog.
		owner.removeDialog(Podcast37829.DIALOG_TRACK_INFO_PROGRESS);
		// show error message
		Toast.makeText(
			owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}

}
