/*
 * Runs the Audio274989 screen against a real AudioService that the test creates. bindService
 * returns that service's binder, and pump plays the system's part by handing each started
 * AudioService intent to onStartCommand. Rows of the RecyclerView are fetched after a forced
 * measure and layout. The tests check the screen's controls, menu, stored preferences and toasts
 * against the service state.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The plain audio screen (Audio274989: "Morning call", "Forest call") driving a real AudioService:
 * the screen binds it and its start intents are handed to it. Every track lasts 2:05.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private Application app;
    private AudioService service;
    private ActivityController<Audio274989> controller;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each asset descriptor gets a string key of fd and offset, so different assets are
        // distinct data sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
        // 125000 ms is 2:05, the total the screen must show; no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registered before the activity is built, so the screen's bindService connects to this
        // very service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio274989.class).setup();
        activity = controller.get();
        // Delivers the start intents from creation, after which the screen has handed its playlist
        // to the service.
        pump();
    }

    /** Hands the intents the screen started to the service and lets everything settle. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Handling one start may lead to another, so the loop runs until none remain; starts of
        // other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        // View holders exist only after a layout, so the recycler is measured exactly to 480×800
        // and laid out before a row is looked up; a row that is not laid out would give null here.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void playRow(int position) {
        row(position).performClick();
        pump();
    }

    @Test
    public void tappedRowPlaysAndSeekBarSeeks() {
        assertNotNull("the screen hands its playlist over once bound", service.getPlaylist());
        // Playing shows pause instead of play, the title, a total of "2:05" and a seek bar whose
        // max is the duration in ms; only the playing row shows a state label.
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Forest call", service.getTrackTitle());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Forest call", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(125000, seekBar.getMax());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.state)).getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.state).getVisibility());

        // Called as if the user moved the thumb (fromUser true) to 65000 ms, which the screen
        // shows as "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        pump();
        // The track plays on, so a few ms pass after the seek.
        assertTrue(service.getPosition() >= 65000 && service.getPosition() < 66000);
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndStopClears() {
        playRow(0);
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop clears the title, resets the time to "0:00", and ends the blinking, as the time is
        // still visible 1000 ms later.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void prevAndNextGoThroughTheServiceOrMoveTheSelection() {
        playRow(0);
        // While the service plays the screen's own list, next and prev move the service's track
        // and the title follows.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Forest call", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning call", service.getTrackTitle());
        assertEquals("Morning call", text(R.id.track_title));

        // While the service plays another list, only the screen's selection moves.
        Playlist screenList = service.getPlaylist();
        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").expand(
                new String[]{"x.wav"}, new String[]{"X"}, new String[]{""},
                new String[]{"asset"}).build();
        // With another list in the service, next only moves the screen's selection to row 1; the
        // other list keeps index -1.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, screenList.getCurrentIndex());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.state).getVisibility());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        // Mode 0 is MODE_PRIVATE; the file is named after the AudioActivity class.
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                "com.evlanex.suarapikatayamhutan.AudioActivity", 0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Each tap flips shuffle, stores the mode's name, shows a toast and sets the service; the
        // icon's colour filter differs between on and off.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        ColorFilter on = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(on, shuffle.getColorFilter());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing each name; the icon is
        // repeat-one only for ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        playRow(1);
        // Share starts an ACTION_SEND whose text is "Listening to " plus the current title.
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Forest call", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensTheContextMenu() {
        // A long press on a row opens an AlertDialog whose first item is "Track info".
        assertTrue(row(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals("Track info", items.getItem(0).toString());
    }

    @Test
    public void recreationKeepsTheTitle() {
        playRow(1);
        // The service lives outside the activity and keeps playing; the new activity rebinds, and
        // after pump it shows the title from the service and hides play.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals("Forest call", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertFalse(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }
}
