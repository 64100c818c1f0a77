package com.evlanex.suarapikatayamhutan;

// Shows the track info dialog without extended info
final class Audio274990ShowTrackInfoTask implements Runnable {
	// <outer> object
	final Audio274990 outer;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990ShowTrackInfoTask(Audio274990 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // Without extended info, every field apart from title and description is blanked, so
        // nothing from an earlier track remains.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoOnScreen();
        outer.showDialog(2);
    }
}
