/*
 * Listener for an HtmlFetchTask run for one AudioItem: a parsed ShoutcastInfo goes to
 * Audio274990.showTrackInfo for that item, while a malformed or bad-status error records the URL
 * on the owner.
 */
package com.evlanex.suarapikatayamhutan;

// Called by HtmlFetchTask when the page has been parsed
final class Audio274990TrackResultListener implements HtmlListener {
	final Audio274990 owner;
	
	// Member variables
	final AudioItem item;
	
	// Constructor
	Audio274990TrackResultListener(Audio274990 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onInfoFetched(ShoutcastInfo result) {
        // Hands the parsed result for this item back to the owner activity.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, int errCode) {
    	// Keep the stream URL only for these error codes
    	switch (errCode) {
	    	case HtmlFetchTask.ERROR_MALFORMED:
	    	case HtmlFetchTask.ERROR_STATUS:
	    		// Only the most recent such URL is kept. Other codes leave lastBadUrl unchanged.
	    		owner.lastBadUrl = url;
	    		break;
	    	// Other error codes need no action from this listener.
	    	default:
	    		break;
    	}
    }
}
