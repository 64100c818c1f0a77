package com.evlanex.suarapikatayamhutan;

import android.widget.Toast;

/**
 * Defines a Runnable Task to show an error when unable to get track info.
 */
final class Audio274989TrackInfoErrorTask implements Runnable {
    /** The screen that shows the track info */
    final Audio274989 owner;
    
    /**
     * Constructs a new instance.
     * @param owner the Activity
     */
    Audio274989TrackInfoErrorTask(final Audio274989 owner) {
        super();
        this.owner = owner;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        
        // The dialog is removed first so it does not stay open behind the long toast.
        this.owner.removeDialog(Audio274989.DIALOG_GETTING_TRACK_INFO);
        
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
