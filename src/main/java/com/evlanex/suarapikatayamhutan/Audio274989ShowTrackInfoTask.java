package com.evlanex.suarapikatayamhutan;

/**
 * Defines a Runnable Task to show the basic track info of an item.
 */
final class Audio274989ShowTrackInfoTask implements Runnable {
    /** The screen that shows the track info */
    final Audio274989 owner;
    
    final AudioItem item;
    
    /**
     * Constructs a new instance.
     * @param owner the Activity
     * @param item the AudioItem
     */
    Audio274989ShowTrackInfoTask(final Audio274989 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        
        // Unlike the info listener, this shows only the item's own title and description. The
        // other fields are cleared.
        this.owner.removeDialog(Audio274989.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // Emptied so no value from an earlier item remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoLayout();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoOnScreen();
        this.owner.showDialog(Audio274989.DIALOG_TRACK_INFO);
    }
}
