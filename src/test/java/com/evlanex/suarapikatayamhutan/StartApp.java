/*
 * Launches the app's screens the way the system would. launchController builds a running
 * AudioService, registers its binder for bindService, sets up the activity, and then drains the
 * services the screen started, running each IntentService's onHandleIntent by reflection.
 * ScreenTest and TrackInfoTest call launch or launchController. The start test queries the
 * manifest's launcher activities and prints each one's title and playlist rows. The static player
 * field is shared state and is replaced on every launch.
 */
package com.evlanex.suarapikatayamhutan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: every launcher entry of the manifest is started, the
 * playlist managers it asks for are run, and the screen's title and rows are printed.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's package keeps activities from other packages out of the
        // launcher list.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            // launch casts to AppCompatActivity, so a launcher entry that is not one fails here
            // with ClassCastException.
            AppCompatActivity activity = launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            System.out.println(entry.activityInfo.name + ": " + activity.getSupportActionBar().getTitle());
            AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The null check covers a recycler with no adapter; such a screen prints only its
            // title.
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                AudioItem item = (AudioItem) rows.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
            }
        }
    }

    /** Held here because ServiceBinder holds the service weakly. */
    private static AudioService player;

    /**
     * Starts the screen bound to a running AudioService, then runs the playlist managers it asks
     * for. The system would create AudioService for the screen's bindService; Robolectric hands on
     * its binder.
     */
    static AppCompatActivity launch(Class<? extends Activity> screen) {
        return (AppCompatActivity) launchController(screen).get();
    }

    static <T extends Activity> ActivityController<T> launchController(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // A new service is built on every launch. The static field keeps it reachable for the rest
        // of the test.
        player = Robolectric.buildService(AudioService.class).create().get();
        // From here on, any bindService for AudioService receives this service's binder, so the
        // screen connects to the instance just created.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        // setup runs create, start, postCreate, resume and visible, so the screen has bound and
        // asked for its playlist before the services run.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        try {
            runStartedServices(app);
        } catch (Exception ex) {
            // Checked exceptions from class lookup or reflection are rethrown unchecked, so
            // callers need no throws clause and the test still fails.
            throw new AssertionError(ex);
        }
        return controller;
    }

    /** Runs the IntentServices that the screens started (the playlist managers), as the system would. */
    static void runStartedServices(Application app) throws Exception {
        // Idling the main looper first runs posted work that may start services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each intent is taken off the queue as it is returned. The loop ends only once every
        // started service has been taken, including any started while an earlier one was handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // A service that is not an IntentService is skipped; only its intent is consumed.
            if (IntentService.class.isAssignableFrom(service)) {
                IntentService instance = (IntentService) Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is looked up on IntentService and made
                // accessible. Invoking it on the subclass instance dispatches to the override and
                // runs the work on this thread, not on a worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, intent);
            }
            // Idling again delivers results the handler posted to the main thread, which may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
