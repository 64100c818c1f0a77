package com.evlanex.suarapikatayamhutan;

/**
 * Defines an InfoListener to show track info.
 */
final class Audio274988TrackInfoListener implements TrackInfoListener {
    /** The screen that shows the track info */
    final Audio274988 owner;
    
    final AudioItem item;
    
    /**
     * Constructs a new instance.
     * @param owner the Activity
     * @param item the AudioItem
     */
    Audio274988TrackInfoListener(final Audio274988 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see com.evlanex.suarapikatayamhutan.TrackInfoListener#onTrackInfoFetched(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public final void onTrackInfoFetched(final String album, final String artist, final String year) {
        
        // The wait dialog is removed and the animation stopped before the track info dialog is shown at the end.
        this.owner.removeDialog(Audio274989.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are emptied so none of them keeps a value
        // from an earlier item.
        if (album != null || artist != null || year != null) {
            this.owner.trackInfoArtist = artist;
            this.owner.trackInfoAlbum = album;
            this.owner.trackInfoYear = year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before the layout refresh, the screen update and the dialog, so those
        // see this item's values.
        this.owner.refreshTrackInfoLayout();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoOnScreen();
        this.owner.showDialog(Audio274989.DIALOG_TRACK_INFO);
    }
}
