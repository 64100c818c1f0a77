/*
 * Receives album, artist and year for one AudioItem, fills the track info fields of Audio274990
 * and opens its track info dialog in place of the wait dialog.
 */
package com.evlanex.suarapikatayamhutan;

// Called when track info has been loaded
final class Audio274990TrackInfoListener implements TrackInfoListener {
	// The screen that shows the track info
	final Audio274990 owner;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990TrackInfoListener(Audio274990 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(String album, String artist, String year)
	{
	    owner.removeDialog(Audio274990.DIALOG_WAIT_TRACK_INFO);
	    owner.hideRefreshAction();
	    owner.trackInfoTitle = item.title;
		// Without info, the fields are set to empty strings so that values from an earlier track
		// are not shown.
		if ( album != null || artist != null || year != null ) {
			// If any of the three is non-null, all three are copied unchanged, nulls included;
			// they are replaced by empty strings only when all three are null.
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
	    // No Shoutcast info comes through this path, so that field is always cleared.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // Every field is filled before showDialog so the dialog reads this track's values.
	    owner.refreshTrackInfoLayout();
	    owner.showingTrackInfo = true;
	    owner.updateTrackInfoOnScreen();
	    owner.showDialog(Audio274990.DIALOG_TRACK_INFO);
	}
}
