/*
 * Runnable that closes the wait dialog of Audio274990, fills its track info fields from the
 * AudioItem alone and then opens the track info dialog.
 */
package com.evlanex.suarapikatayamhutan;

// Shows the track info dialog without extended info
final class Audio274990ShowTrackInfoTask implements Runnable {
	// The screen that shows the track info
	final Audio274990 owner;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990ShowTrackInfoTask(Audio274990 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
        owner.removeDialog(Audio274990.DIALOG_WAIT_TRACK_INFO);
        owner.hideRefreshAction();
        // Without extended info, every field apart from title and description is blanked, so
        // nothing from an earlier track remains.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are all assigned before the layout refresh, the on-screen update and
        // showDialog, so each of them reads this item's values.
        owner.refreshTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoOnScreen();
        owner.showDialog(Audio274990.DIALOG_TRACK_INFO);
    }
}
