/*
 * Runnable for Audio274990 that ends a failed track info lookup: it closes the wait dialog and
 * shows a long toast instead of the track info dialog.
 */
package com.evlanex.suarapikatayamhutan;

import android.widget.Toast;

// Reports that track information could not be retrieved
final class Audio274990TrackInfoErrorTask implements Runnable {
	// The screen that shows the track info
	final Audio274990 owner;
	
	// Constructor
	Audio274990TrackInfoErrorTask(Audio274990 owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
        // Removes the same dialog the success paths remove, so it does not stay open after a
        // failure.
        owner.removeDialog(Audio274990.DIALOG_WAIT_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
