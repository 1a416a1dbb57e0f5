/*
 * Checks the main flows of the central screen against a central reached on 127.0.0.1. These cover
 * opening a central and seeing the tabs the user's rights allow, a wrong user code, an unreachable
 * or silent central, aborting the connection, arming and disarming zones, locking inputs,
 * switching outputs, losing the connection, and opening a central from a notification behind the
 * app lock. Tests reach the screen through the base-class helpers, act through the action mode,
 * and wait for visible results or for the central's state to change. The two local helpers search
 * a view tree for an EditText and wait for the next fragment tagged dialog.
 */
package pl.bralelix.perfectacontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.List;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordHelper;
import stubs.central.CentralState;

/**
 * The central screen against the stand-in central (stubs/servers/stubs/central/central.json) on 127.0.0.1.
 */
public class CentralScreenTest extends CentralScreenTestBase {

    private static EditText editText(View view) {
        // A depth-first search that returns the first EditText in child order, or null when the
        // tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tappingACentralShowsTheTabsTheUserMayUseWithTheCentralsNames() {
        MainActivity_ main = tapCentral();
        // The main screen shows the waiting dialog while it connects, before it starts the central
        // screen.
        assertEquals(main.getString(R.string.waiting), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).getText().toString());
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        // Five tabs are the full set for this user's rights.
        await(() -> screen.tabs.getTabCount() == 5);

        assertEquals("Home", screen.centralNameTV.getText().toString());
        assertEquals("Anna", screen.usernameTV.getText().toString());
        RecyclerView zones = screen.findViewById(android.R.id.list);
        await(() -> rowNames(zones).equals(List.of("House", "Garage")));
        screen.pager.setCurrentItem(2);
        // The await makes sure four fragments exist, so the inputs and outputs pages at indices 1
        // and 2 have views to read.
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
        // This user code gets three tabs, and its zone list holds only Garage.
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
        await(() -> !dialogMessage().isEmpty());

        // An unknown user code ends in an error dialog, and closing it returns to the main screen.
        assertEquals(screen.getString(R.string.error_user_not_found), dialogMessage());
        closeErrorDialogAndExpectMainScreen(screen);
    }

    @Test
    public void anUnreachableCentralShowsAnErrorAndReturnsToTheMainScreen() throws Exception {
        int closedPort;
        // The socket is closed before the port is used, so the server address points at a port
        // with no listener and the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new Prefs_(app).edit().centralServerAddress().put("127.0.0.1:" + closedPort).apply();
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> !dialogMessage().isEmpty());

        assertEquals(screen.getString(R.string.connection_lost), dialogMessage());
        closeErrorDialogAndExpectMainScreen(screen);
    }

    @Test
    public void abortInTheWaitingDialogStopsConnecting() throws Exception {
        // The socket stays open for the whole block, so connections reach it but never get a
        // reply, and the screen stays in its downloading dialog until the test aborts it.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Prefs_(app).edit().centralServerAddress().put("127.0.0.1:" + silent.getLocalPort()).apply();
            MainActivity_ main = tapCentral();
            CentralActivity_ screen = open(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
            AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.downloading), ((TextView) waiting.findViewById(android.R.id.text1)).getText().toString());

            // Pressing abort must start the main screen and finish this screen.
            waiting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(MainActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            // No user came: the screen has no rights to build tabs from.
            assertFalse(screen.getPresenter().hasTroubleRights());
        }
        // A service that Android destroys before any screen got connected to it ends quietly.
        Robolectric.buildService(CentralCommunicationService.class).create().destroy();
    }

    private static DialogFragment nextDialog(CentralActivity screen, DialogFragment shown) {
        // Compares by identity, so a dialog only counts once it is a new fragment under the same
        // tag, not the one already shown.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && screen.getSupportFragmentManager().findFragmentByTag("dialog") != shown);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void zonesArmDisarmAndClearTheAlarm() throws Exception {
        CentralActivity_ screen = connect();
        RecyclerView zones = list(screen, 0);
        CentralState.Zone house = central.getState().zone(1);

        // Clicking a row starts the action mode. For a disarmed zone it offers day and night
        // arming but no disarm.
        zones.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(screen, R.id.action_arm_day) && visible(screen, R.id.action_arm_night));
        assertFalse(visible(screen, R.id.action_disarm));
        assertTrue(screen.getActionMode().getMenu().performIdentifierAction(R.id.action_arm_night_both_delay, 0));
        // Mode 2 is night; the next steps check 0 for disarmed, 1 for day and 3 for full.
        await(() -> house.mode == 2 && icon(zones, 0, android.R.id.icon1) == R.drawable.mode_night_blue_36dp);

        act(screen, zones, R.id.action_disarm, 0);
        await(() -> house.mode == 0 && icon(zones, 0, android.R.id.icon1) == android.R.color.transparent);
        act(screen, zones, R.id.action_arm_day_enter_delay, 0);
        await(() -> house.mode == 1 && icon(zones, 0, android.R.id.icon1) == R.drawable.mode_day_blue_36dp);
        act(screen, zones, R.id.action_disarm, 0);
        await(() -> house.mode == 0);

        // The kitchen window is violated: full arming is refused, naming the troubles too, until forced.
        await(() -> {
            // The refusal below names troubles, so the test waits until both have arrived with
            // their names.
            TroubleMessage troubles = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
            return troubles != null && troubles.getTroubles().size() == 2 && !troubles.getTroubles().get(0).getName().isEmpty();
        });
        act(screen, zones, R.id.action_arm_full_both_delay, 0);
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment refusal = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(List.of(screen.getString(R.string.navigation_troubles), "AC power loss", screen.getString(R.string.arm_violated_zones), "Kitchen window"),
                rowNames(refusal.getView().findViewById(android.R.id.list)));
        // The refusal dialog lists the troubles and then the violated zones, and the zone stays
        // disarmed.
        assertEquals(0, house.mode);
        // Forced after a new trouble came and the window began to bar arming: that refusal waits for the new trouble's name.
        synchronized (central.getState()) {
            // Both edits are made under the state's monitor rather than through change, so they
            // are applied together.
            central.getState().troubles.add(new Gson().fromJson("{index: 35, trouble: true, text: 'Fuse blown'}", CentralState.Trouble.class));
            central.getState().input(3).preventArmWhenViolated = true;
        }
        refusal.getView().findViewById(R.id.bt_positive).performClick();
        // The forced attempt now meets the blocking input and the new trouble, so a further dialog
        // lists Fuse blown as well.
        DialogFragment cannot = nextDialog(screen, refusal);
        assertEquals(List.of(screen.getString(R.string.navigation_troubles), "AC power loss", "Fuse blown", screen.getString(R.string.arm_violated_zones), "Kitchen window"),
                rowNames(cannot.getView().findViewById(android.R.id.list)));
        cannot.dismiss();
        central.change(state -> state.input(3).preventArmWhenViolated = false);
        // The zone row is enabled again only once the central reports that the input no longer
        // blocks arming.
        await(() -> zones.getChildAt(0).isEnabled());
        act(screen, zones, R.id.action_arm_full_both_delay, 0);
        nextDialog(screen, cannot).getView().findViewById(R.id.bt_positive).performClick();
        // With the block gone, confirming the dialog arms the zone fully.
        await(() -> house.mode == 3 && icon(zones, 0, android.R.id.icon1) == R.drawable.mode_full_blue_36dp);

        assertEquals(R.drawable.alarm_burglary_red_36dp, icon(zones, 1, android.R.id.icon2));
        act(screen, zones, R.id.action_disable_alarm, 1);
        // Clearing the alarm on the second zone removes its alarm icon and its burglary alarm
        // memory at the central.
        await(() -> icon(zones, 1, android.R.id.icon2) == 0);
        assertFalse(central.getState().zone(2).burglarAlarmMemory);
    }

    @Test
    public void inputsLockAndUnlock() throws Exception {
        CentralActivity_ screen = connect();
        RecyclerView inputs = list(screen, 1);
        await(() -> inputs.getChildCount() == 4);

        act(screen, inputs, R.id.action_lock_permanently, 0);
        await(() -> icon(inputs, 0, android.R.id.icon1) == R.drawable.locked_permanently_red_24dp);
        act(screen, inputs, R.id.action_lock_temporary, 1);
        await(() -> icon(inputs, 1, android.R.id.icon1) == R.drawable.locked_temporary_red_24dp);
        // Row 0 is input 1 and row 1 is input 2, so each lock lands on the matching input at the
        // central.
        assertTrue(central.getState().input(1).lockedPermanently && central.getState().input(2).lockedTemporary);

        // Several row positions act on all of them in one action, and both inputs return to the
        // armed icon.
        act(screen, inputs, R.id.action_unlock, 0, 1);
        await(() -> icon(inputs, 0, android.R.id.icon1) == R.drawable.armed_green_24dp
                && icon(inputs, 1, android.R.id.icon1) == R.drawable.armed_green_24dp);

        // Locked permanently at the central, without the temporary lock.
        central.change(state -> state.input(3).lockedPermanently = true);
        // A lock set at the central shows up on the screen without any action from the user.
        await(() -> icon(inputs, 2, android.R.id.icon1) == R.drawable.locked_permanently_red_24dp);
    }

    @Test
    public void outputsSwitchOnAndOff() {
        CentralActivity_ screen = connect();
        RecyclerView outputs = list(screen, 2);
        await(() -> outputs.getChildCount() == 3);

        act(screen, outputs, R.id.action_arm, 0);
        await(() -> ((SwitchButton) outputs.getChildAt(0).findViewById(R.id.switchWidget)).isChecked());
        act(screen, outputs, R.id.action_disarm, 1);
        await(() -> !((SwitchButton) outputs.getChildAt(1).findViewById(R.id.switchWidget)).isChecked());
        // Row 0 and row 1 map to outputs 1 and 2 at the central.
        assertTrue(central.getState().output(1).on && !central.getState().output(2).on);

        // The siren is not the user's to switch.
        outputs.getChildAt(2).performClick();
        // The siren row cannot be switched by this user, so clicking it starts no action mode.
        assertNull(screen.getActionMode());
    }

    @Test
    public void losingTheConnectionShowsItAndReturnsToTheMainScreen() throws Exception {
        CentralActivity_ screen = connect();
        RecyclerView zones = list(screen, 0);
        await(() -> zones.getChildCount() == 2);
        // After the central is closed, the next command fails and shows the connection-lost
        // dialog.
        central.close();

        act(screen, zones, R.id.action_disarm, 1);
        await(() -> !dialogMessage().isEmpty());
        assertEquals(screen.getString(R.string.connection_lost), dialogMessage());
        closeErrorDialogAndExpectMainScreen(screen);
    }

    public static class Errors {
        /**
         * Volatile because EventBus may call the subscriber on another thread while the test
         * thread reads the count.
         */
        volatile int count;

        @Subscribe
        public void on(ErrorMessage message) {
            count++;
        }
    }

    @Test
    public void aCentralFallenSilentIsReportedOnceAndTheScreenClosesOnReturn() throws Exception {
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<CentralActivity_> screen = start(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        await(() -> screen.get().tabs.getTabCount() == 5);
        // The screen is paused before the central goes silent, so the error comes in while the
        // screen is in the background.
        screen.pause();
        Thread.sleep(1000);
        Errors errors = new Errors();
        EventBus.getDefault().register(errors);
        central.silent = true;

        // 61 s without a frame end the session.
        Thread.sleep(61000);
        // After the 61 s, the test waits for the first error, then waits 500 ms more, so any
        // second report would be counted before the check.
        await(() -> errors.count > 0);
        Thread.sleep(500);
        EventBus.getDefault().unregister(errors);
        assertEquals(1, errors.count);
        screen.resume();
        // Resuming after the session has ended must close the screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aNotificationOpensItsCentralAfterUnlocking() {
        String salt = PasswordHelper.generateSalt();
        new Prefs_(app).edit().password().put(PasswordHelper.generateHash("secret", salt)).salt().put(salt).apply();
        ((Perfecta) app).setLocked(true);
        // With a password hash and salt stored and the app locked, starting the main screen shows
        // the lock dialog.
        ActivityController<MainActivity_> main = start(MainActivity_.class, null);
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();

        main.newIntent(new Intent("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL").putExtra("device_id", stored.getDeviceId()));
        ShadowLooper.idleMainLooper();
        // While the lock dialog is open, the connect intent starts nothing.
        assertNull(shadowOf(main.get()).peekNextStartedActivity());
        editText(lock.getWindow().getDecorView()).setText("secret");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // After unlocking, the main screen looks up the central by its device id and starts the
        // central screen with that central's id.
        assertEquals((long) stored.getId(), next.getLongExtra("centralId", 0));
        ActivityController<CentralActivity_> screen = start(CentralActivity_.class, next);
        await(() -> screen.get().tabs.getTabCount() == 5);

        // Another central's notification, tapped while locked with this screen in front, goes on to the main screen.
        screen.pause();
        ((Perfecta) app).setLocked(true);
        // The device id does not match the open central, so after unlocking the screen forwards
        // the same action and extra to the main screen.
        screen.newIntent(new Intent("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL").putExtra("device_id", "3520990012345671")).resume();
        lock = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(lock.getWindow().getDecorView()).setText("secret");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toMain = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL", toMain.getAction());
        assertEquals("3520990012345671", toMain.getStringExtra("device_id"));
    }
}
