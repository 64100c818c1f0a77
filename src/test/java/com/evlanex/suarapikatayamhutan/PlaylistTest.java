package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static AudioItem item(String url) {
        return new AudioItem(url, "t" + url, "d", AudioItem.Source.URL);
    }

    private static Playlist threeTracks() {
        return new Playlist(Arrays.asList(item("a"), item("b"), item("c")));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist pl = threeTracks();
        // OFF: stops at the ends
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, pl.getCurrentIndex());
        pl.previous();
        assertEquals(0, pl.getCurrentIndex());
        pl.setCurrent(2);
        assertFalse(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, pl.getCurrentIndex());
        pl.setCurrent(7);
        assertEquals(2, pl.getCurrentIndex());

        // ALL_TRACKS: wraps both ways
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, pl.getCurrentIndex());
        pl.previous();
        assertEquals(2, pl.getCurrentIndex());

        // ONE_TRACK: a finished track repeats, a manual move still moves
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, pl.getCurrentIndex());
        assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, pl.getCurrentIndex());

        assertFalse(new Playlist(Arrays.<AudioItem>asList()).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsDisplayOrder() {
        Playlist pl = new Playlist(Arrays.asList(item("a"), item("b"), item("c"), item("d"), item("e")));
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        pl.shuffle();
        Set<Integer> played = new HashSet<>();
        int last = -1;
        while (pl.advance(Playlist.AdvanceReason.COMPLETED)) {
            last = pl.getCurrentIndex();
            assertTrue(played.add(last));
        }
        assertEquals(5, played.size());
        // the last track played stays current when repeat is OFF
        assertEquals(last, pl.getCurrentIndex());
        assertEquals("c", pl.get(2).url);
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist pl = threeTracks();
        assertEquals(1, pl.indexOf(item("b")));
        assertEquals(-1, pl.indexOf(null));
        assertEquals(2, pl.indexOfUrl("c"));
        assertEquals(-1, pl.indexOfUrl("z"));
        assertTrue(pl.isValidIndex(2));
        assertFalse(pl.isValidIndex(3));
        assertFalse(pl.isValidIndex(-1));
        assertNull(pl.get(3));
        assertNull(pl.urlAt(-1));

        assertTrue(pl.matches(threeTracks()));
        assertFalse(pl.sameTracks(threeTracks()));
        assertFalse(pl.matches(new Playlist(Arrays.asList(item("a"), item("c"), item("b")))));
        assertFalse(pl.matches(null));

        assertTrue(AudioItem.itemsMatch(null, null));
        assertFalse(AudioItem.itemsMatch(item("a"), null));
        assertFalse(AudioItem.itemsMatch(null, item("a")));
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem live = new AudioItem("http://127.0.0.1:1/s", "Live", "desc", AudioItem.Source.LIVE);
        live.artist = "Hutan";
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(live, copy);
        assertTrue(copy.matches(live));
        assertEquals("Live", copy.title);
        assertEquals("desc", copy.description);
        assertEquals("Hutan", copy.artist);
        assertTrue(copy.source.isLive());
        assertTrue(copy.isStreamable());
        assertFalse(copy.isDownloadable());
    }

    @Test
    public void expanderFailsOnMissingPlaylistAndWhenCancelled() {
        assertTrue(Playlist.fromResources(RuntimeEnvironment.getApplication(),
                R.array.Audio274990_track_types, R.array.Audio274990_track_files));
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio274990/x", "x");
        assertNull(missing.expand(new String[]{"none.m3u"}, new String[]{"t"}, new String[]{"d"},
                new String[]{"playlist"}).build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio274990/x", "x");
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"hutan.m3u"}, new String[]{"t"}, new String[]{"d"},
                new String[]{"playlist"}).build());
    }
}
