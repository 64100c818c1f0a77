package com.evlanex.suarapikatayamhutan;

// Called when track info has been loaded
final class Audio274990$17 implements TrackInfoListener {
	// <outer> object
	final Audio274990 outer;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990$17(Audio274990 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
	    outer.removeDialog(3);
	    Audio274990.access$5100(outer);
	    outer.trackInfoTitle = item.title;
		// Without info, the fields are set to empty strings so that values from an earlier track
		// are not shown.
		if ( info != null ) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    // Every field is filled before showDialog so the dialog reads this track's values.
	    Audio274990.access$4900(outer);
	    outer.showingTrackInfo = true;
	    Audio274990.access$5300(outer);
	    outer.showDialog(2);
	}
}
