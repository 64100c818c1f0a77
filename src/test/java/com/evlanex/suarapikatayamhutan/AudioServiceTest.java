/*
 * Tests AudioService by calling onStartCommand with action intents and reading back its
 * broadcasts, the playlist's state and the service's getters. Robolectric's ShadowMediaPlayer
 * stands in for the player: the provider set in setUp fixes each source's duration and errors, and
 * idling the main looper advances its clock, so finishTrack ends a one-second track. Every test
 * starts from a three-track asset playlist.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService through its start intents, with Robolectric's MediaPlayer: every track lasts one
 * second and prepares at once, except the file "/broken.wav", whose playback fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix of the action and extra names.
     */
    private static final String P = "com.evlanex.suarapikatayamhutan";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Asset descriptors are told apart without reflection into java.io.FileDescriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
        // The broken source lasts 1000 ms and gets an error scheduled 100 ms into playback, so it
        // fails only after it has started playing.
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, 1, -1004);
        // Every other source gets fresh one-second info with no preparation delay, so preparation
        // completes within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("/broken.wav"))
                        ? broken : new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander("Audio274990/test", "Test").expand(
                new String[]{"intro.wav", "pagi.wav", "malam.wav"},
                new String[]{"Intro", "Pagi", "Malam"},
                new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * With a null index no TRACK_INDEX extra is sent, and the service falls back to startIndex, as
     * the first test shows.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) {
            intent.putExtra(P + ".extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs everything the action posted, preparation included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names of the broadcasts since the last call, states as "STATE:name". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Asserted inside the helper, so every test also checks that each broadcast carries
            // CATEGORY_DEFAULT.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // Keeps the action's last segment, so P + ".broadcast.ERROR" becomes "ERROR".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (name.equals("STATE_CHANGED")) {
                name = "STATE:" + intent.getStringExtra(P + ".extra.STATE");
            }
            names.add(name);
        }
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 1000 ms is exactly the track length the provider gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED", "STATE:Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "STATE:Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals("Pagi", service.getTrackTitle());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // A seek while paused moves the position and sends POSITION_CHANGED after the idle.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        assertEquals(List.of("STATE:Paused", "POSITION_CHANGED"), broadcasts());

        // PLAY on the paused track resumes it where it was, with no new preparation.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE:Playing"), broadcasts());
        assertEquals(400, service.getPosition());

        // Stop drops the track: position becomes -1 and hasTrack is false.
        send(service.getStopAction(), null);
        assertEquals(List.of("STATE:Stopped"), broadcasts());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());

        // Without TRACK_INDEX, PLAY starts startIndex.
        service.startIndex = 2;
        send(service.getPlayAction(), null);
        assertEquals("Malam", service.getCurrentItem().title);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // OFF: the list plays through and the player stops after the last track.
        send(service.getPlayAction(), 1);
        // With repeat OFF the end of track 1 starts track 2; the end of track 2 stops the player
        // and leaves the index at 2.
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, playlist.playerState);

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        broadcasts();
        // ONE_TRACK replays index 0 with the full sequence of a new start, including a fresh
        // Preparing.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("TRACK_CHANGED", "STATE:Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "STATE:Playing"), broadcasts());

        // ALL_TRACKS: the last track wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS wraps the end of the last track to index 0 and keeps playing.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        send(service.getPlayAction(), 2);
        broadcasts();
        // Repeat OFF: nothing past either end, and the track goes on playing.
        send(service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(List.of(), broadcasts());
        send(service.getPrevAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Pagi", service.getTrackTitle());
        send(service.getPrevAction(), null);
        // Discards the broadcasts of the move to track 0, so the next check sees only the no-op at
        // index 0.
        broadcasts();
        send(service.getPrevAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of(), broadcasts());

        // ALL_TRACKS wraps both ways.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPrevAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void sourceThatFailsIsReported() {
        Playlist bad = new Playlist.PlaylistExpander("Audio274990/bad", "Bad").expand(
                new String[]{"missing.wav", "/broken.wav"},
                new String[]{"Missing", "Broken"},
                new String[]{"", ""},
                new String[]{"asset", "file"}).build();
        service.setPlaylist(bad);

        // An asset that cannot be opened.
        send(service.getPlayAction(), 0);
        // The missing asset fails before preparation, so the sequence has no Preparing and goes
        // straight from TRACK_CHANGED to Stopped and ERROR.
        assertEquals(List.of("TRACK_CHANGED", "STATE:Stopped", "ERROR"), broadcasts());
        assertTrue(service.isStopped());

        // A source that opens but fails in the player.
        send(service.getPlayAction(), 1);
        // The error comes 100 ms in, well inside the 1000 ms idle; the last broadcast must be
        // ERROR, with a message naming the track title.
        finishTrack();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(P + ".broadcast.ERROR", error.getAction());
        assertNotNull(error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(P + ".extra.ERROR_MESSAGE").contains("Broken"));
        assertTrue(service.isStopped());
    }
}
