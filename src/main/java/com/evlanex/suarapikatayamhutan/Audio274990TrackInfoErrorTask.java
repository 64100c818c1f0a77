package com.evlanex.suarapikatayamhutan;

import android.widget.Toast;

// Reports that track information could not be retrieved
final class Audio274990TrackInfoErrorTask implements Runnable {
	// <outer> object
	final Audio274990 outer;
	
	// Constructor
	Audio274990TrackInfoErrorTask(Audio274990 _outer) {
		outer = _outer;
	}

    @Override
    public final void run() {
        // Removes the same dialog the success paths remove, so it does not stay open after a
        // failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
