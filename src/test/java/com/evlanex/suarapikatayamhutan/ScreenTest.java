package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens start on their base, show title, controls, rows and options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Starts the screen; its AudioService binding gets the service's own binder, as on a device. */
    private static AppCompatActivity start(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return (AppCompatActivity) Robolectric.buildActivity(screen).setup().get();
    }

    /** Runs the playlist managers that the screen started, as the system would, until none is left. */
    private static void runPlaylistManagers() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio274990_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio274990_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(1000, 2000);
        recycler.layout(0, 0, 1000, 2000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            text.append(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
        }
        return text.toString();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void plainScreenShowsTitleControlsRowsAndMenu() {
        AppCompatActivity activity = start(Audio274989.class);
        assertEquals("Suara Pikat", activity.getSupportActionBar().getTitle().toString());
        // The controls were inflated from the stub before the toolbar theme's swatch painted them.
        LinearLayout controls = (LinearLayout) activity.findViewById(R.id.music_controls);
        assertEquals(0xFF33691E, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals("Play", activity.findViewById(R.id.play).getContentDescription());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0); // up to Audio274988
        assertEquals("Morning call;Forest call;", rows(activity));
        Menu menu = menu(activity);
        assertNotNull(menu.findItem(R.id.stop));
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
        assertNull(menu.findItem(R.id.refresh)); // a plain playlist has nothing to refresh
    }

    @Test
    public void secondNameOfAudioScreenStartsWithItsTitle() {
        AppCompatActivity activity = start(Audio274988.class);
        assertEquals("Suara Pikat", activity.getSupportActionBar().getTitle().toString());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP); // it is the parent
        assertEquals("Morning call;Forest call;", rows(activity));
    }

    @Test
    public void expandableScreenShowsExpandedRowsAndRefresh() {
        AppCompatActivity activity = start(Audio274990.class);
        assertEquals("Suara Hutan", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.music_controls));
        runPlaylistManagers();
        assertEquals("Intro;Pagi;Malam;", rows(activity));
        Menu menu = menu(activity);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
    }
}
