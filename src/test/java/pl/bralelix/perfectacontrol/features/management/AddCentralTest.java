/*
 * Drives the central wizard end to end against the push server that ManagementTest sets up,
 * clicking its views as a user would. Each test fills the data page, presses next, and then waits
 * on the pager index or on a dialog, because the server check answers asynchronously. The outcome
 * is read from three places: the push server's registration for this install's token, the stored
 * central in the database, and the main screen's list.
 */
package pl.bralelix.perfectacontrol.features.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import stubs.push.PushServer;

public class AddCentralTest extends ManagementTest {

    /**
     * Both tour flags are set before each test so that no intro overlay covers the views the tests
     * click.
     */
    @Before
    public void toursShown() {
        new Prefs_(app).edit().centralDataIntroShown().put(true)
                .centralEnabledNotificationIntroShown().put(true).apply();
    }

    /**
     * Opens the wizard the way the app does. Clicking the main screen's new-central button records
     * the intent it would start, and the wizard is built from that same intent.
     */
    private CreateCentralActivity_ startFromMainScreen() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.new_central_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CreateCentralActivity_.class, started).setup().get();
    }

    @Test
    public void wizardChecksTheCentralRegistersItsNotificationsAndSavesIt() throws Exception {
        CreateCentralActivity_ activity = startFromMainScreen();
        CentralDataFragment page = dataPage(activity);

        // With every field empty, next must stop on the first field, show the empty-field error
        // there and move the focus to it.
        activity.findViewById(R.id.bt_step_next).performClick();
        assertEquals(app.getString(R.string.error_empty), page.nameTIL.getError().toString());
        assertTrue(page.nameET.hasFocus());

        type(page.nameET, "Home");
        type(page.imeiOrMacET, IMEI);
        type(page.codeET, "0011223344556677");
        type(page.userET, "1234");
        // The fifteen typed digits are shown grouped with dashes.
        assertEquals("35-209900-123456-7", page.imeiOrMacET.getText().toString());
        activity.findViewById(R.id.bt_step_next).performClick();
        // The waiting dialog has no message, so this waits past it until the server's answer shows
        // in a dialog.
        waitFor(() -> dialogMessage() != null);
        // A code the push server does not hold for this device gives the authentication error, and
        // the wizard stays on the data page.
        assertEquals(app.getString(R.string.error_auth_device), dialogMessage());
        latestDialog().dismiss();

        // The right code typed in lower case still passes, and the saved central later holds it in
        // upper case.
        type(page.codeET, CODE.toLowerCase());
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> activity.getPagerCurrentItem() == 1);

        Switch alarms = activity.findViewById(R.id.sw_alarms);
        alarms.setChecked(true);
        ViewGroup filters = activity.findViewById(R.id.ll_filters);
        // Rows 0 and 3 are chosen, so with seven filter rows the registered filter is "1001000":
        // one character per row, "1" where the row is on.
        filters.getChildAt(0).performClick();
        filters.getChildAt(3).performClick();
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> activity.getPagerCurrentItem() == 2);
        // The last page is passed as it is; next there saves the central and finishes the wizard.
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(activity::isFinishing);

        // The server holds the registration under the device id it knows for this central, IMEI
        // followed by "1", together with this install's token.
        PushServer.Registration registration = push.registration(IMEI + "1", token());
        assertEquals("1001000", registration.filter);
        Central saved = db.getCentralsDao().queryForAll().get(0);
        assertEquals("Home", saved.getName());
        assertEquals(IMEI, saved.getImeiOrMac());
        assertEquals(CODE, saved.getCode());
        assertEquals("1234", saved.getUser());
        assertTrue(saved.areNotificationsOn());

        // A fresh main screen lists the saved central as its first row.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void anotherCentralCheckedWithTheSwitchOnAndNoFilterChosenGoesOnToTheNotifications() throws Exception {
        // The server also knows a second central of this app's type with push enabled, so the
        // check of the other device typed below can pass.
        push.addDevice(new PushServer.Device("0A1B2C3D4E5F0000", CODE, "PERFECTA", true));
        CreateCentralActivity_ activity = startFromMainScreen();
        CentralDataFragment page = dataPage(activity);
        type(page.nameET, "Home");
        type(page.imeiOrMacET, IMEI);
        type(page.codeET, CODE);
        type(page.userET, "1234");
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> activity.getPagerCurrentItem() == 1);
        Switch alarms = activity.findViewById(R.id.sw_alarms);
        alarms.setChecked(true);

        // The test goes back to the data page with the switch on and moves to a different device.
        // After that device passes the check, the notifications page must show its switch off, so
        // a choice made for one central does not carry over to another.
        activity.findViewById(R.id.bt_step_back).performClick();
        type(page.imeiOrMacET, "0a1b2c3d4e5f");
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> activity.getPagerCurrentItem() == 1);
        assertFalse(alarms.isChecked());
    }

    @Test
    public void aNotificationTappedWhileLockedGoesOnToTheMainScreenAfterUnlocking() {
        // The wizard is opened directly. The helper locks the app, delivers a notification tap for
        // the given device id, and unlocks with the password.
        ActivityController<CreateCentralActivity_> wizard = Robolectric.buildActivity(CreateCentralActivity_.class).setup();
        Intent toMain = tapNotificationWhileLocked(wizard, IMEI + "1");
        // After unlocking, the wizard starts an activity carrying the tap's action and device id
        // unchanged.
        assertEquals("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL", toMain.getAction());
        assertEquals(IMEI + "1", toMain.getStringExtra("device_id"));
    }

    @Test
    public void centralOfAnotherTypeShowsTheWrongTypeDialog() throws Exception {
        // The same device id as in the other test, now reported with a central type other than
        // this app's.
        push.addDevice(new PushServer.Device("0A1B2C3D4E5F0000", CODE, "OTHER", true));
        CreateCentralActivity_ activity = startFromMainScreen();
        CentralDataFragment page = dataPage(activity);

        type(page.nameET, "Shop");
        type(page.imeiOrMacET, "0a1b2c3d4e5f");
        type(page.codeET, CODE);
        type(page.userET, "1234");
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> dialogMessage() != null);

        // The dialog names the type the server reported. The wizard stays on the data page and
        // nothing is registered for the device.
        assertEquals(app.getString(R.string.wrong_central_type, "OTHER"), dialogMessage());
        assertEquals(0, activity.getPagerCurrentItem());
        assertNull(push.registration("0A1B2C3D4E5F0000", token()));
    }
}
