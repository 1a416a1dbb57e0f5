/*
 * Tests the editor for a stored central. It loads the stored data into its pages, asks about
 * unsaved changes on back, and keeps edits across page switches. On save it writes the central and
 * drops the push registration when notifications are turned off. The stored central is first
 * registered on the push server directly, so the final check can see that registration go away.
 * The lock test reuses ManagementTest's helper on this screen.
 */
package pl.bralelix.perfectacontrol.features.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;

public class ModifyCentralTest extends ManagementTest {

    /** A stored central with notifications on, registered on the push server by this phone. */
    private Central storeRegistered() throws Exception {
        // Uses the same name, IMEI, code and user as the wizard tests, with notifications on and
        // only the first of seven filter rows set.
        Central central = new Central(null, 1L, "Home", IMEI, CODE, "1234", 0);
        central.setNotificationServiceEnabled(true);
        central.setNotificationsOn(true);
        central.setNotificationsFilter("1000000");
        central.setSynchronizedWithNotificationsServer(true);
        db.getCentralsDao().create(central);
        // A one-element array lets the anonymous handler raise a flag that the waitFor lambda can
        // read. Only the success callback sets it, so the wait ends only on a successful
        // registration.
        boolean[] registered = new boolean[1];
        new PushServerRegistrationAT(app, central.getDeviceId(), CODE, new RegisterPushHandler() {
            public void PushRegisterSuccess(String deviceId) { registered[0] = true; }
            public void PushRegisterFail(String deviceId) { }
            public void PushRegisterUnexpectedFail(String cause) { }
            public void PushRegisterDisabled(String deviceId) { }
            public void PushRegisterWrongCentralType(String centralType) { }
        }, "1000000", PushConfig.CentralType.PERFECTA.toString());
        waitFor(() -> registered[0]);
        return central;
    }

    @Test
    public void editingShowsTheDataSavesChangesAndUnregistersWhenNotificationsGoOff() throws Exception {
        Central central = storeRegistered();
        // Stored with fewer characters than the page has filter rows.
        central.setNotificationsFilter("1000");
        db.getCentralsDao().update(central);
        ModifyCentralActivity_ activity = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app).centralId(central.getId()).get()).setup().get();
        // The editor shows a titled dialog while it loads; the test goes on once no titled dialog
        // shows.
        waitFor(() -> dialogTitle() == null);
        CentralDataFragment page = dataPage(activity);
        assertEquals("Home", page.nameET.getText().toString());
        assertEquals("35-209900-123456-7", page.imeiOrMacET.getText().toString());
        // The stored code is never shown in clear: its sixteen characters appear as eight masked
        // pairs.
        assertEquals("** ** ** ** ** ** ** **", page.codeET.getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.sw_alarms)).isChecked());
        ((ViewGroup) activity.findViewById(R.id.ll_filters)).getChildAt(6).performClick();
        // The short stored filter "1000" is taken as "1000000", padded with zeros up to the seven
        // rows, so toggling row 6 gives "1000001".
        assertEquals("1000001", activity.getCentral().getNotificationsFilter());

        type(page.nameET, "Summer house");
        // Pressing back after an edit asks whether to save. The prompt has a negative button, and
        // its neutral button closes the prompt while keeping the editor open.
        activity.onBackPressed();
        AlertDialog prompt = latestDialog();
        assertEquals(app.getString(R.string.prompt_save_changes), dialogTitle());
        assertNotNull(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(activity.isFinishing());

        // Once the pager settles on the cameras tab, the data page's view is gone; going back shows the edited name.
        ViewPager pager = activity.findViewById(R.id.pager);
        // Passing false moves the pager at once, without a scroll animation.
        pager.setCurrentItem(2, false);
        activity.goToPage(0);
        assertEquals("Summer house", page.nameET.getText().toString());

        ((Switch) activity.findViewById(R.id.sw_alarms)).setChecked(false);
        // The save is made while the cameras page is in front.
        pager.setCurrentItem(2, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(activity::isFinishing);

        // The saved central keeps the new name and the unchanged code, has notifications off, and
        // is marked in sync with the server. The server no longer holds a registration for this
        // install.
        Central saved = db.getCentralsDao().queryForId(central.getId());
        assertEquals("Summer house", saved.getName());
        assertEquals(CODE, saved.getCode());
        assertFalse(saved.areNotificationsOn());
        assertTrue(saved.isSynchronizedWithNotificationsServer());
        assertNull(push.registration(IMEI + "1", token()));
    }

    @Test
    public void aNotificationTappedWhileLockedGoesOnToTheMainScreenAfterUnlocking() throws Exception {
        // The central is stored without notification settings, since only the screen's handling of
        // the tap matters here.
        Central central = new Central(null, 1L, "Home", IMEI, CODE, "1234", 0);
        db.getCentralsDao().create(central);
        ActivityController<ModifyCentralActivity_> screen = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app).centralId(central.getId()).get()).setup();
        waitFor(() -> dialogTitle() == null);
        // The tapped id differs from the edited central's, and the started intent must carry the
        // tapped one.
        Intent toMain = tapNotificationWhileLocked(screen, "0A1B2C3D4E5F0000");
        assertEquals("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL", toMain.getAction());
        assertEquals("0A1B2C3D4E5F0000", toMain.getStringExtra("device_id"));
    }
}
