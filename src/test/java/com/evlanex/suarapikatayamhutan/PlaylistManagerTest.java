package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.evlanex.suarapikatayamhutan.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String KEY = "Audio274990/playlist_759098_633959_274990";

    /** One of the three managers, with its static playlist slot. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent) {
            this.type = type;
            this.screen = screen;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
        }
    }

    private static final Manager M88 = new Manager(Audio274988_PlaylistManager.class, "Audio274988",
            Audio274988_PlaylistManager::setCurrentPlaylist, Audio274988_PlaylistManager::getCurrentPlaylist);
    private static final Manager M89 = new Manager(Audio274989_PlaylistManager.class, "Audio274989",
            Audio274989_PlaylistManager::setCurrentPlaylist, Audio274989_PlaylistManager::getCurrentPlaylist);
    private static final Manager M90 = new Manager(Audio274990_PlaylistManager.class, "Audio274990",
            Audio274990_PlaylistManager::setCurrentPlaylist, Audio274990_PlaylistManager::getCurrentPlaylist);

    private Application app;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // as the expandable screen does before it asks for a load
        assertTrue(Playlist.fromResources(this.app, R.array.Audio274990_track_types, R.array.Audio274990_track_files));
        M88.setCurrent.accept(null);
        M89.setCurrent.accept(null);
        M90.setCurrent.accept(null);
    }

    private static Intent request(Manager m, String action, String fileName) {
        Intent intent = new Intent(P + m.screen + ".PlaylistManager.action." + action);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    private static Intent expandRequest(Manager m, String fileName) {
        return request(m, "EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio274990_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio274990_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio274990_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio274990_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent on the manager's worker method and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService service, Intent intent) throws Exception {
        int before = shadowOf(this.app).getBroadcastIntents().size();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        List<Intent> all = shadowOf(this.app).getBroadcastIntents();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private List<Intent> handle(Manager m, Intent intent) throws Exception {
        return handle(Robolectric.buildService(m.type).create().get(), intent);
    }

    private static void assertBroadcast(Manager m, String name, String status, Intent intent) {
        assertEquals(P + m.screen + ".PlaylistManager.broadcast." + name, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (Manager m : new Manager[]{M88, M89, M90}) {
            String file = m.screen + "_playlist.json";
            List<Intent> sent = handle(m, request(m, "LOAD", file));
            assertEquals(1, sent.size());
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND", sent.get(0));

            // the screen hands over an empty playlist named by its key, then asks for EXPAND
            Playlist.PlaylistExpander start = new Playlist.PlaylistExpander(this.app);
            start.key = KEY;
            m.setCurrent.accept(start.build());
            sent = handle(m, expandRequest(m, file));
            assertEquals(2, sent.size());
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, sent.get(0));
            assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertBroadcast(m, "PLAYLIST_SAVED", null, sent.get(1));
            assertTrue(this.app.getFileStreamPath(file).exists());

            Playlist expanded = m.getCurrent.get();
            assertEquals("Audio274990", expanded.folder);
            assertEquals(3, expanded.size());
            assertEquals("intro.wav", expanded.urlAt(0));
            assertEquals("pagi.wav", expanded.urlAt(1));
            assertEquals("Malam", expanded.get(2).title);
            assertEquals("Calls of the day", expanded.get(2).description);
            assertTrue(expanded.get(2).isAsset());

            expanded.setCurrent(2);
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            sent = handle(m, request(m, "SAVE", file));
            assertBroadcast(m, "PLAYLIST_SAVED", null, sent.get(0));

            m.setCurrent.accept(null);
            sent = handle(m, request(m, "LOAD", file));
            assertBroadcast(m, "PLAYLIST_LOADED", null, sent.get(0));
            Playlist loaded = m.getCurrent.get();
            assertTrue(loaded.matches(expanded));
            assertEquals(KEY, loaded.id);
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals("Malam", loaded.getCurrent().title);
        }
    }

    @Test
    public void refusedRequestsReportTheirStatus() throws Exception {
        try (OutputStream out = this.app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":0}".getBytes(StandardCharsets.UTF_8));
        }
        List<Intent> sent = handle(M90, request(M90, "LOAD", "old.json"));
        assertBroadcast(M90, "PLAYLIST_NOT_LOADED", "STALE", sent.get(0));
        assertEquals(PlaylistStatus.STALE, Audio274990_PlaylistManager.readStatus(this.app));

        // no age limit: the file is read, and it holds no playlist
        sent = handle(M90, request(M90, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcast(M90, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", sent.get(0));

        sent = handle(M90, request(M90, "LOAD", ""));
        assertBroadcast(M90, "ERROR", "ERROR_LOADING", sent.get(0));

        sent = handle(M90, expandRequest(M90, "x.json"));
        assertBroadcast(M90, "ERROR", "ERROR_EXPANDING", sent.get(0));

        sent = handle(M90, request(M90, "SAVE", "x.json"));
        assertBroadcast(M90, "ERROR", "ERROR_SAVING", sent.get(0));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander(this.app);
        start.key = KEY;
        M90.setCurrent.accept(start.build());
        handle(M90, request(M90, "SAVE", "c.json"));

        IntentService service = Robolectric.buildService(Audio274990_PlaylistManager.class,
                request(M90, "CANCEL", null)).create().startCommand(0, 1).get();
        List<Intent> sent = handle(service, request(M90, "LOAD", "c.json"));
        assertEquals(1, sent.size());
        assertBroadcast(M90, "ERROR", "CANCELLED_LOADING", sent.get(0));

        sent = handle(service, expandRequest(M90, "c.json"));
        assertBroadcast(M90, "ERROR", "CANCELLED_EXPANDING", sent.get(0));
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
