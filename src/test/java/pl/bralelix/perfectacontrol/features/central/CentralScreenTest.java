package pl.bralelix.perfectacontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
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
 * The central screen against the stand-in central (stubs/servers/stubs/central/central.json) on 127.0.0.1.
 */
public class CentralScreenTest extends AppTest {

    protected StandInCentral central;
    protected Central stored;
    private ServiceController<CentralCommunicationService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startStandInCentral() throws Exception {
        central = new StandInCentral(CentralState.read(Paths.get("../stubs/servers/stubs/central/central.json")), 0);
        stored = new Central(null, 0L, "Home", "0123456789AB", central.getState().code, "1234", 1);
        db.getCentralsDao().create(stored);
        new Prefs_(app).edit().centralServerAddress().put("127.0.0.1:" + central.getPort())
                .centralConnectionIntroShown().put(true).apply();
        service = Robolectric.buildService(CentralCommunicationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CentralCommunicationService.class),
                new ComponentName(app, CentralCommunicationService.class), service.get().onBind(new Intent()));
    }

    @After
    public void stopAll() throws Exception {
        central.close();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (service.get().getCentral() != null) {
            service.destroy();
        }
        // The session thread ends within a tick of the interrupt and clears the sticky events then.
        Thread.sleep(200);
    }

    protected <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    protected MainActivity_ tapCentral() {
        MainActivity_ main = open(MainActivity_.class, null);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        return main;
    }

    /** Opens the central screen from the main screen and waits for its tabs. */
    protected CentralActivity_ connect() {
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> screen.tabs.getTabCount() > 0);
        return screen;
    }

    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out");
    }

    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Closing the error dialog logs out: the main screen comes back. */
    protected static void closeErrorDialogAndExpectMainScreen(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    protected static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void tappingACentralShowsTheTabsTheUserMayUseWithTheCentralsNames() {
        MainActivity_ main = tapCentral();
        assertEquals(main.getString(R.string.waiting), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).getText().toString());
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> screen.tabs.getTabCount() == 5);

        assertEquals("Home", screen.centralNameTV.getText().toString());
        assertEquals("Anna", screen.usernameTV.getText().toString());
        RecyclerView zones = screen.findViewById(android.R.id.list);
        await(() -> rowNames(zones).equals(List.of("House", "Garage")));
        screen.pager.setCurrentItem(2);
        await(() -> screen.getSupportFragmentManager().getFragments().size() == 4);
        List<String> inputs = rowNames(screen.getSupportFragmentManager().getFragments().get(1).getView().findViewById(android.R.id.list));
        assertEquals(List.of("Front door", "Hall motion", "Kitchen window", "Garage door"), inputs);
        RecyclerView outputs = screen.getSupportFragmentManager().getFragments().get(2).getView().findViewById(android.R.id.list);
        await(() -> rowNames(outputs).equals(List.of("Gate", "Garden lights", "Siren")));
    }

    @Test
    public void aGuestSeesOnlyTheTabsOfHisRights() throws Exception {
        stored.setUser("5555");
        db.getCentralsDao().update(stored);
        CentralActivity_ screen = connect();
        await(() -> screen.tabs.getTabCount() == 3);
        RecyclerView zones = screen.findViewById(android.R.id.list);
        await(() -> rowNames(zones).equals(List.of("Garage")));
    }

    @Test
    public void aWrongUserCodeShowsUserNotFound() throws Exception {
        stored.setUser("9999");
        db.getCentralsDao().update(stored);
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);

        assertEquals(screen.getString(R.string.error_user_not_found), dialogMessage());
        closeErrorDialogAndExpectMainScreen(screen);
    }

    @Test
    public void anUnreachableCentralShowsAnErrorAndReturnsToTheMainScreen() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new Prefs_(app).edit().centralServerAddress().put("127.0.0.1:" + closedPort).apply();
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);

        assertEquals(screen.getString(R.string.connection_lost), dialogMessage());
        closeErrorDialogAndExpectMainScreen(screen);
    }

    @Test
    public void abortInTheWaitingDialogStopsConnecting() throws Exception {
        MainActivity_ main = tapCentral();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
