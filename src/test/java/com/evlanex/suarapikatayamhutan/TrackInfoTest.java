/*
 * Tests the track info action. Each test starts a screen through StartApp, selects a row's context
 * item in the TRACK_INFO group, waits out the background task behind the wait dialog, and then
 * reads the info dialog's text views. Live streams are served by a local HttpServer whose status
 * page the task fetches. startWithStreams saves a playlist file that the screen's manager loads.
 * Per-test state (the started servers, a hit counter and a latch that holds slow responses) is
 * released in tearDown, which also resets the data source transform.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" from a row's context menu: asset tags, a live stream's SHOUTcast status page, and
 * the failure and cancel paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The screen reads this group id as the track info action. The item's own id carries the row
     * position.
     */
    private static final int TRACK_INFO = 6;
    /**
     * The wait dialog's id, used with showDialog and getDialogById.
     */
    private static final int WAIT_DIALOG = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts status page requests across every server this test started. The bad-page test uses it
     * to show that the result is remembered.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    /**
     * The gate that slow pages wait on. tearDown opens it so that no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Starts a SHOUTcast stand-in on 127.0.0.1 whose /7.html answers with the page given, after
     * the gate opens when one is given.
     *
     * @return the URL of its stream
     */
    private String streamServer(String page, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            this.pageHits.incrementAndGet();
            if (gate != null) {
                try {
                    // The wait is bounded, so the page is sent after 5 seconds even if the gate
                    // never opens.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count rather than the character count, so a
            // non-ASCII page is sent whole.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        this.servers.add(server);
        // Only /7.html has a handler. pageHits shows that the task reaches that page on the same
        // host and port, starting from this /stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        // Opening the gate before stopping the servers lets a waiting handler respond instead of
        // being cut off.
        this.release.countDown();
        for (HttpServer server : this.servers) {
            server.stop(0);
        }
        // Clears the file descriptor transform that the asset test set.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTagsOnEachScreen() {
        // Every asset descriptor counts as one data source, whose tags the retriever reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Burung");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hutan");

        // Runs the same check on the plain screen and the expandable one. Their row 0 differs, so
        // the title and description are picked per screen.
        for (Class<? extends Activity> screen : Arrays.asList(Audio274989.class, Audio274990.class)) {
            Activity activity = start(screen);
            select(activity, 0);
            Dialog info = awaitInfoDialog();

            String title = screen == Audio274989.class ? "Morning call" : "Intro";
            String description = screen == Audio274989.class ? "Call at dawn" : "Short introduction";
            assertEquals(title, text(info, R.id.title_text));
            assertEquals("Burung", text(info, R.id.artist_text));
            assertEquals("Hutan", text(info, R.id.album_text));
            assertEquals(description, text(info, R.id.description_text));
            // No year tag and no stream: their rows are hidden.
            assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
    }

    @Test
    public void secondTrackInfoShowsTheSecondRow() {
        Activity activity = start(Audio274990.class);
        select(activity, 0);
        // Dismissing the first dialog keeps awaitInfoDialog from returning it again, so the next
        // check sees the result for row 1.
        awaitInfoDialog().dismiss();
        select(activity, 1);
        assertEquals("Pagi", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void waitDialogRestoredBeforeThePlaylistLoadsFetchesItsRow() {
        // The controller is kept so that the activity can be recreated.
        ActivityController<Audio274990> screen = StartApp.launchController(Audio274990.class);
        select(screen.get(), 1);
        // Rotated while the row's tags are read: the new screen loads its playlist again. The
        // system shows the kept wait dialog again; Robolectric keeps none, so the test does.
        screen.recreate();
        // After the restored wait dialog, the new screen yields row 1's title "Pagi" once its
        // playlist has loaded, so the selected row outlives the restart.
        screen.get().showDialog(WAIT_DIALOG);
        assertEquals("Pagi", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void missingAssetClosesTheWaitDialogWithAToast() throws Exception {
        // No asset has this name, so reading the row fails.
        Activity activity = startWithStreams(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET));
        select(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(WAIT_DIALOG));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The body holds comma-separated fields. Here 12 is current listeners, 1 is status, 40 is
        // peak, 100 is max, 9 is the second listener figure, 128 is bitrate, and the rest is the
        // song title. The title may itself contain commas, as "Rimba, live" shows.
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Rimba, live</body></html>";
        Activity activity = startWithStreams(
                new AudioItem(streamServer(page, null), "Radio Rimba", "Forest radio", AudioItem.Source.LIVE));
        select(activity, 0);
        Dialog info = awaitInfoDialog();

        String nl = System.getProperty("line.separator");
        // The song title follows the item title after a blank line. The line separator is read at
        // run time so the check holds on any host.
        assertEquals("Radio Rimba" + nl + nl + "Rimba, live", text(info, R.id.title_text));
        // Each status line is built from the same string resources the screen uses. The numbers
        // traced from the page are 12 and 9, then 40, 100 and 128.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                        + activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
                        + activity.getString(R.string.metadata_peak_listeners, 40) + nl
                        + activity.getString(R.string.metadata_max_listeners, 100) + nl
                        + activity.getString(R.string.metadata_bitrate, 128),
                text(info, R.id.shoutcast_text));
        assertEquals("Forest radio", text(info, R.id.description_text));
        // A live item shows no artist row.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        // This body has no comma-separated fields, so it does not parse and the dialog shows only
        // the title.
        Activity activity = startWithStreams(new AudioItem(
                streamServer("<html><body>Server is down</body></html>", null), "Silent", "", AudioItem.Source.LIVE));
        for (int i = 0; i < 2; i++) {
            select(activity, 0);
            Dialog info = awaitInfoDialog();
            assertEquals("Silent", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
        // Two selections made only one request, so the failed result was kept for the item rather
        // than fetched again.
        assertEquals(1, this.pageHits.get());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        Audio274990 activity = (Audio274990) startWithStreams(new AudioItem(
                streamServer("<html><body>1,1,1,1,1,64,x</body></html>", this.release), "Slow", "", AudioItem.Source.LIVE));
        select(activity, 0);
        // The task is read before cancelling because cancelling clears the field, as the
        // assertNull below shows.
        TrackInfoTask task = activity.trackInfoTask;
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        // cancel, unlike dismiss, runs the dialog's cancel listener. The following checks show
        // that this listener cancels the task.
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);

        // Releasing the server lets the cancelled task finish. The checks that follow show its
        // result opens no new dialog and leaves showingTrackInfo false.
        this.release.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void malformedStatusPages() {
        // Status 0 parses as offline, and an empty last field gives an empty description.
        ShoutcastInfo info = ShoutcastInfo.parse("<body>3,0,7,50,2,96,</body>");
        assertEquals(0, info.online);
        assertEquals("", info.getDescription());
        // Five fields, a non-numeric field, or text with no body tags all give null.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,7,50,2</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,seven,50,2,96,x</body></html>"));
        assertNull(ShoutcastInfo.parse("3,1,7,50,2,96,x"));
    }

    /** Puts the items into Audio274990's saved playlist, which the screen's manager then loads. */
    static Activity startWithStreams(AudioItem... items) throws Exception {
        // The id, folder and file name must match what Audio274990's manager reads, because the
        // tests rely on it loading these items.
        Playlist playlist = new Playlist(Arrays.asList(items));
        playlist.id = "Audio274990/playlist_759098_633959_274990";
        playlist.folder = "Audio274990";
        // The playlist is saved before the launch because launch runs the manager that reads the
        // file.
        new Playlist.FileStore(playlist).save(RuntimeEnvironment.getApplication(), "Audio274990_playlist.json");
        return start(Audio274990.class);
    }

    static Activity start(Class<? extends Activity> screen) {
        return StartApp.launch(screen);
    }

    private static void select(Activity activity, int position) {
        // RoboMenuItem's id is the position; only the group id marks the track info action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(TRACK_INFO);
        activity.onContextItemSelected(item);
        // The wait dialog is up while the task runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits (bounded) for the background task and the posted calls that open the info dialog. */
    private static Dialog awaitInfoDialog() {
        // Waits until the latest dialog is a showing dialog other than the wait dialog.
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return (d != null) && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    static void await(BooleanSupplier condition) {
        // The limit is five seconds. Each pass sleeps 10 ms to give the background thread time,
        // then idles the main looper so that results the task posted run on this thread.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Once the deadline passes, the test fails with "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertNotNull(view);
        // The view must be visible, so a hidden row fails here instead of returning its leftover
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
