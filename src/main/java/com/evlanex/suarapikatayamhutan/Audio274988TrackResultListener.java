package com.evlanex.suarapikatayamhutan;

/**
 * Defines a ResultListener to be notified of track info results.
 */
final class Audio274988TrackResultListener implements HtmlListener {
    /** The screen that shows the track info */
    final Audio274988 owner;
    
    /**
     * The item whose info was requested. It is handed back to the owner together with the result.
     */
    final AudioItem item;
    
    /**
     * Constructs a new instance.
     * @param owner the Activity
     * @param item the AudioItem
     */
    Audio274988TrackResultListener(final Audio274988 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see com.evlanex.suarapikatayamhutan.HtmlListener#onInfoFetched(com.evlanex.suarapikatayamhutan.ShoutcastInfo)
     */
    @Override
    public final void onInfoFetched(final ShoutcastInfo result) {
        
        this.owner.showTrackInfo(item, result);
    }
    
    /* (non-Javadoc)
     * @see com.evlanex.suarapikatayamhutan.HtmlListener#onError(java.lang.String, int)
     */
    @Override
    public final void onError(final String url, final int error) {
        // Only error codes -3 and -1 store the stream URL on the owner. Other codes leave any
        // earlier value in place.
        switch (error) {
            case HtmlFetchTask.ERROR_MALFORMED:
            case HtmlFetchTask.ERROR_STATUS:
                // keep the stream URL for these error codes
                this.owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
