/*
 * Base for Robolectric tests of the central screen. Before each test it starts a StandInCentral
 * server from a JSON state file, stores one matching Central row, points the app's preferences at
 * the server's port and hands a created CentralCommunicationService to any bind request. Tests
 * then drive the UI through open and start, which record every activity controller; connect, which
 * taps the main-screen row and waits for the central screen's tabs; and helpers that read lists,
 * dialogs, action modes and icons. Helpers use await wherever results arrive from other threads.
 * After each test the server is closed, recorded activities still alive are destroyed, and the
 * service is destroyed if it holds a central.
 */
package pl.bralelix.perfectacontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import stubs.central.CentralState;
import stubs.central.StandInCentral;

/**
 * Opens the central screen against the stand-in central (stubs/servers/stubs/central/central.json) on 127.0.0.1.
 */
public abstract class CentralScreenTestBase extends AppTest {

    /**
     * Server built from the JSON state before each test; its state code is copied into stored so
     * the app's credentials match it.
     */
    protected StandInCentral central;
    /**
     * The only Central row in the database, so it is row 0 of the main list that tapCentral
     * clicks.
     */
    protected Central stored;
    /**
     * Kept so stopAll can destroy it; setup registers its binder with the shadow application.
     */
    private ServiceController<CentralCommunicationService> service;
    /**
     * Every controller made by start, so stopAll can tear down activities that a test left
     * running.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startStandInCentral() throws Exception {
        // Sticky events from an earlier test would otherwise be delivered to new subscribers as
        // soon as they register.
        EventBus.getDefault().removeAllStickyEvents();
        central = new StandInCentral(CentralState.read(Paths.get("../stubs/servers/stubs/central/central.json")), 0);
        // The central's code comes from the server's state, so the credentials the app sends agree
        // with what the server holds.
        stored = new Central(null, 0L, "Home", "0123456789AB", central.getState().code, "1234", 1);
        db.getCentralsDao().create(stored);
        // The address is built from the port the server reports, and the connection intro is
        // marked as already shown.
        new Prefs_(app).edit().centralServerAddress().put("127.0.0.1:" + central.getPort())
                .centralConnectionIntroShown().put(true).apply();
        // Robolectric does not run a real service binding; mapping this intent to the onBind
        // binder makes bindService connect to this already-created instance.
        service = Robolectric.buildService(CentralCommunicationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CentralCommunicationService.class),
                new ComponentName(app, CentralCommunicationService.class), service.get().onBind(new Intent()));
    }

    @After
    public void stopAll() throws Exception {
        central.close();
        for (ActivityController<?> screen : screens) {
            // Activities a test already destroyed are skipped, so their lifecycle is not driven a
            // second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The service is destroyed only when it holds a central, that is, when a session was
        // opened during the test.
        if (service.get().getCentral() != null) {
            service.destroy();
        }
        // The session thread ends within a tick of the interrupt and clears the sticky events then.
        Thread.sleep(200);
    }

    protected <A extends Activity> A open(Class<A> type, Intent intent) {
        return start(type, intent).get();
    }

    protected <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    protected MainActivity_ tapCentral() {
        MainActivity_ main = open(MainActivity_.class, null);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        return main;
    }

    /** Opens the central screen from the main screen and waits for its tabs. */
    protected CentralActivity_ connect() {
        MainActivity_ main = tapCentral();
        // The central screen is started only after work off the main thread. Robolectric records
        // started intents without launching them, so the recorded intent is used to build the
        // activity.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> screen.tabs.getTabCount() > 0);
        return screen;
    }

    /**
     * Polls up to 500 times, idling the main looper before each check and sleeping 20 ms after a
     * miss. That is about 10 s of sleep before the test fails with "Timed out". Idling first runs
     * work that background threads posted to the main thread before the condition is read.
     */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because await declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        fail("Timed out");
    }

    /** The latest dialog's message, or "" (a progress dialog may have an empty one). */
    protected static String dialogMessage() {
        // Returns "" when there is no dialog at all or the dialog has no message view.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Closing the error dialog logs out: the main screen comes back. */
    protected static void closeErrorDialogAndExpectMainScreen(Activity screen) {
        // Assumes the latest dialog is an AlertDialog; any other dialog makes the cast fail.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the started intent and the finishing flag are in place
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Reads only attached child views, so rows outside the laid-out area are not included.
     */
    protected static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    protected static RecyclerView list(CentralActivity screen, int tab) {
        screen.pager.setCurrentItem(tab);
        // The page fragment is taken from the adapter at the same index and polled until its view
        // exists; its android.R.id.list RecyclerView is then returned.
        Fragment page = ((FragmentPagerAdapter) screen.pager.getAdapter()).getItem(tab);
        await(() -> page.getView() != null);
        return page.getView().findViewById(android.R.id.list);
    }

    /** Selects the rows and picks the action from the screen's action mode. */
    protected static void act(CentralActivity screen, RecyclerView list, int action, int... rows) {
        // Rows are indexes of attached child views, not adapter positions; clicking them selects
        // rows for the action mode.
        for (int row : rows) {
            list.getChildAt(row).performClick();
        }
        ShadowLooper.idleMainLooper();
        // performIdentifierAction returns true only when the item is handled, so an unhandled
        // action fails the test here.
        assertTrue(screen.getActionMode().getMenu().performIdentifierAction(action, 0));
    }

    protected static boolean visible(CentralActivity screen, int item) {
        // Needs an active action mode, as after act's row clicks.
        return screen.getActionMode().getMenu().findItem(item).isVisible();
    }

    protected static int icon(RecyclerView list, int row, int view) {
        ImageView image = list.getChildAt(row).findViewById(view);
        // Returns 0 when the image is not VISIBLE or has no drawable. Otherwise it returns the
        // resource id Robolectric recorded for the drawable, so tests compare it with R.drawable
        // values.
        return image.getVisibility() != View.VISIBLE || image.getDrawable() == null ? 0
                : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
