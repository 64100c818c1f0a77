package com.evlanex.suarapikatayamhutan;

// Called when track info has been loaded
final class Audio274990TrackInfoListener implements TrackInfoListener {
	// <outer> object
	final Audio274990 outer;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990TrackInfoListener(Audio274990 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfoFetched(String album, String artist, String year)
	{
	    outer.removeDialog(3);
	    outer.hideRefreshAction();
	    outer.trackInfoTitle = item.title;
		// Without info, the fields are set to empty strings so that values from an earlier track
		// are not shown.
		if ( album != null || artist != null || year != null ) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    // Every field is filled before showDialog so the dialog reads this track's values.
	    outer.refreshTrackInfoLayout();
	    outer.showingTrackInfo = true;
	    outer.updateTrackInfoOnScreen();
	    outer.showDialog(2);
	}
}
