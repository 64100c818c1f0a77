/*
 * Launches each audio screen through StartApp.launch and checks what it shows: the action bar
 * title and up flag, the controls' colour and play button, the row titles the recycler lays out,
 * and which options menu items exist. The rows and menu helpers turn a screen into a string and a
 * filled menu that each test compares.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens start on their base, show title, controls, rows and options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The raw ints carry no mode bits, so measure treats them as UNSPECIFIED specs. Layout then
     * fixes the bounds to 1000×2000, and only the rows the layout manager places in that area
     * become children. Each child's title is joined with a trailing ';', so two rows give "Morning
     * call;Forest call;".
     */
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

    /**
     * Runs the screen's own create and prepare callbacks on a fresh MenuBuilder, in the order the
     * framework uses. Create must return true, which the framework needs before it shows the menu.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void plainScreenShowsTitleControlsRowsAndMenu() {
        // launch binds a running AudioService and runs the started playlist managers before it
        // returns, so the rows are already loaded when rows() reads them.
        AppCompatActivity activity = StartApp.launch(Audio274989.class);
        assertEquals("Suara Pikat", activity.getSupportActionBar().getTitle().toString());
        // The controls were inflated from the stub before the toolbar theme's swatch painted them.
        LinearLayout controls = (LinearLayout) activity.findViewById(R.id.music_controls);
        // getColor includes alpha, so the expected value carries the opaque FF byte.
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
        AppCompatActivity activity = StartApp.launch(Audio274988.class);
        assertEquals("Suara Ayam Hutan", activity.getSupportActionBar().getTitle().toString());
        // Masking with DISPLAY_HOME_AS_UP gives 0 when that flag is clear, whatever other display
        // options are set.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP); // it is the parent
        assertEquals("Morning call;Forest call;", rows(activity));
    }

    @Test
    public void expandableScreenShowsExpandedRowsAndRefresh() {
        AppCompatActivity activity = StartApp.launch(Audio274990.class);
        assertEquals("Suara Hutan", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertEquals("Intro;Pagi;Malam;", rows(activity));
        Menu menu = menu(activity);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
    }
}
