/*
 * Exercises the settings screens under Robolectric: it clicks preference rows, answers the dialogs
 * and file pickers they open, and checks the preference store, the central and camera tables and
 * the activities started. The helpers act as a user would. exportBackup enters a password and then
 * answers the document picker with an in-memory output stream. importBackup registers the backup
 * bytes under a URI, picks it, and only then enters the password. Each import starts a push
 * synchronization held in a fragment, so every importing activity is recorded and the @After hook
 * waits for that fragment to go before the database closes.
 */
package pl.bralelix.perfectacontrol.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.settings.mainSettings.SettingsActivity_;
import pl.bralelix.perfectacontrol.features.settings.mainSettings.SettingsFragment;
import pl.bralelix.perfectacontrol.features.settings.notificationSettings.NotificationSettingsActivity_;
import pl.bralelix.perfectacontrol.features.start.StartActivity_;

public class SettingsTest extends AppTest {

    /**
     * The number is the central's list position, and the optional camera points at loopback port
     * 554 so storedCentrals can print it after an export and import round trip.
     */
    private Central store(String name, long number, String imeiOrMac, String cameraName) throws Exception {
        Central central = new Central(null, number, name, imeiOrMac, "1234567890ABCDEF", "1234", 1);
        central.setNotificationsFilter("0000000");
        db.getCentralsDao().create(central);
        if (cameraName != null) {
            Camera camera = new Camera();
            camera.setName(cameraName);
            camera.setAddress("127.0.0.1");
            camera.setPort(554);
            camera.setCentral(central);
            db.getCameraDao().create(camera);
        }
        return central;
    }

    /**
     * Activities whose import may still be synchronizing with the push server;
     * awaitSynchronization drains them.
     */
    private final List<SettingsActivity_> importing = new ArrayList<>();

    /** An import's push synchronization ends before the database closes, so no answer of it reaches the next test. */
    @After
    public void awaitSynchronization() throws InterruptedException {
        for (SettingsActivity_ activity : importing) {
            // Polls until the activity has removed its synchronization fragment.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SYNC_FRAGMENT") == null);
        }
    }

    private static SettingsActivity_ settings() {
        return Robolectric.buildActivity(SettingsActivity_.class).setup().get();
    }

    /** Clicks the preference's row in the settings list, as the user does. */
    private static void click(Activity activity, String key) {
        // The platform preference list; the helper walks its adapter until it finds the preference
        // with the given key.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Builds a fresh row view for that position and clicks it, which runs the
                // preference's own click handling.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Runs whatever the click posted, such as opening a dialog, before the caller
                // inspects it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An unknown or renamed key fails the test here instead of letting it pass silently.
        throw new AssertionError("No preference " + key);
    }

    private static void click(Activity activity, int keyRes) {
        click(activity, activity.getString(keyRes));
    }

    private static Preference export(SettingsActivity_ activity) {
        // The settings fragment lives in the R.id.fragment container.
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return fragment.findPreference(activity.getString(R.string.preference_key_export));
    }

    private static AlertDialog latestDialog() {
        // Assumes the most recent dialog shown is an androidx AlertDialog; a platform dialog would
        // fail the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the dialog's text field and presses its positive button. */
    private static void answer(AlertDialog dialog, String text) {
        // The dialog's field is found by searching its view tree rather than by id.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Enters the password in the backup password dialog the settings show. */
    private static void backupPassword(SettingsActivity_ activity, String password) {
        // The backup password prompt is a DialogFragment tagged "dialog" with its own layout ids,
        // unlike the AlertDialogs above.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.bt_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the file picker the settings started with the given document. */
    private static void pick(SettingsActivity_ activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        // Consumes the picker intent the settings started for a result, then returns RESULT_OK
        // with the document URI as data.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Export asks for the password first and opens the picker second.
     */
    private byte[] exportBackup(String password) {
        SettingsActivity_ activity = settings();
        click(activity, R.string.preference_key_export);
        backupPassword(activity, password);
        Uri file = Uri.parse("content://documents/backup.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is registered before the pick, so everything the app writes to that URI ends
        // up in out.
        shadowOf(app.getContentResolver()).registerOutputStream(file, out);
        pick(activity, file);
        return out.toByteArray();
    }

    private SettingsActivity_ importBackup(byte[] backup, String password) {
        SettingsActivity_ activity = settings();
        importing.add(activity);
        // The password is part of the URI, so two imports in one test each read their own fresh
        // stream; a stream that has been read once is spent.
        Uri file = Uri.parse("content://documents/backup-" + password + ".txt");
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(backup));
        // Import runs in the opposite order to export: picker first, password second.
        click(activity, R.string.preference_key_import);
        pick(activity, file);
        backupPassword(activity, password);
        return activity;
    }

    private List<String> storedCentrals() throws Exception {
        List<String> centrals = new ArrayList<>();
        // Rows come out in the DAO's order, which the expected lists show rising by number.
        for (Central central : db.getCentralsDao().getOrderedList()) {
            // Row format: number, name and IMEI or MAC, then each camera as [name address:port].
            StringBuilder row = new StringBuilder(central.getNumber() + " " + central.getName() + " " + central.getImeiOrMac());
            for (Camera camera : central.getCameras()) {
                row.append(" [").append(camera.getName()).append(' ').append(camera.getAddress()).append(':').append(camera.getPort()).append(']');
            }
            centrals.add(row.toString());
        }
        return centrals;
    }

    @Test
    public void drawerOpensTheSettings() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_settings));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), next.getComponent().getClassName());
        SettingsActivity_ activity = Robolectric.buildActivity(SettingsActivity_.class, next).setup().get();
        // The settings list shows six rows.
        assertEquals(6, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void passwordOnAsksAtTheNextStartAndOffAsksNoMore() {
        ActivityController<SettingsActivity_> controller = Robolectric.buildActivity(SettingsActivity_.class).setup();
        click(controller.get(), R.string.preference_key_password);
        answer(latestDialog(), "secret");
        // Destroys the settings screen so the next start begins with only the stored preferences.
        controller.pause().stop().destroy();

        // Forgets earlier dialogs, so the latest dialog is the lock prompt from this start.
        ShadowDialog.reset();
        startApp();
        AlertDialog lock = latestDialog();
        answer(lock, "secret");
        // Entering the correct password dismisses the lock.
        assertFalse(lock.isShowing());

        controller = Robolectric.buildActivity(SettingsActivity_.class).setup();
        click(controller.get(), R.string.preference_key_password);
        // Entering the same password again turns protection off.
        answer(latestDialog(), "secret");
        // Turning protection off stores an empty string as the password.
        assertEquals("", new Prefs_(app).password().get());
        controller.pause().stop().destroy();

        ShadowDialog.reset();
        startApp();
        // With protection off, the app starts with no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static MainActivity_ startApp() {
        // The launcher forwards to the main screen, and the main screen is built from that
        // forwarded intent.
        Activity launcher = Robolectric.buildActivity(StartActivity_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        return Robolectric.buildActivity(MainActivity_.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void resetRemovesCentralsAndSettingsAndStartsAfresh() throws Exception {
        store("Home", 0, "111111111111111", "Gate");
        // Seeds a password, a salt and an intro flag that the reset must wipe.
        new Prefs_(app).edit().password().put("hash").salt().put("salt").centralDataIntroShown().put(true).apply();
        SettingsActivity_ activity = settings();

        click(activity, R.string.preference_key_reset);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(0L, db.getCentralsDao().countOf());
        assertEquals(0L, db.getCameraDao().countOf());
        // The reset empties every stored preference.
        assertTrue(new Prefs_(app).getSharedPreferences().getAll().isEmpty());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity_.class.getName(), start.getComponent().getClassName());
        // Exactly new-task plus clear-task, so nothing from the old back stack survives.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        ShadowDialog.reset();
        MainActivity_ main = startApp();
        assertNull(ShadowDialog.getLatestDialog());
        // The fresh app shows the add-central button and no lock prompt.
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_central_button).getVisibility());
    }

    @Test
    public void introResetShowsEveryTourAgain() {
        Prefs_ prefs = new Prefs_(app);
        // Marks every intro tour as shown before the reset.
        prefs.edit().centralConnectionIntroShown().put(true).centralDataIntroShown().put(true)
                .centralEnabledNotificationIntroShown().put(true).centralDisabledNotificationIntroShown().put(true)
                .centralCameraIntroShown().put(true).apply();
        SettingsActivity_ activity = settings();

        click(activity, R.string.preference_key_intro_reset);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertFalse(prefs.centralConnectionIntroShown().get());
        assertFalse(prefs.centralDataIntroShown().get());
        assertFalse(prefs.centralEnabledNotificationIntroShown().get());
        assertFalse(prefs.centralDisabledNotificationIntroShown().get());
        assertFalse(prefs.centralCameraIntroShown().get());
    }

    @Test
    public void exportedBackupImportsIntoAnotherAppAskingOnClashes() throws Exception {
        store("Home", 0, "111111111111111", "Gate");
        store("Garage", 1, "AABBCCDDEEFF", null);
        byte[] backup = exportBackup("pass1");
        // Empties the tables so the import goes into a different set of centrals.
        db.clearAllTables();
        // Office shares Home's IMEI and causes the clash, while Shop has its own IMEI.
        store("Office", 0, "111111111111111", null);
        store("Shop", 1, "222222222222222", null);

        importBackup(backup, "wrong");
        // A wrong password ends the import with the failure toast.
        assertEquals(app.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());

        importBackup(backup, "pass1");
        AlertDialog clash = latestDialog();
        // The clash dialog is titled with the name of the central already in the app.
        assertEquals(app.getString(R.string.import_conflict_title_device, "Office"), ((TextView) clash.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting replaces Office with the imported Home, which keeps number 0 and its Gate
        // camera.
        press(clash, AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("0 Home 111111111111111 [Gate 127.0.0.1:554]", "1 Shop 222222222222222",
                "3 Garage AABBCCDDEEFF"), storedCentrals());
        // The toast counts the two imported centrals.
        assertEquals(app.getString(R.string.import_successful_device, "2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepingOnAClashDropsTheImportedCentralAndNumbersTheRestAfterTheList() throws Exception {
        store("Home", 0, "111111111111111", null);
        store("Garage", 1, "AABBCCDDEEFF", null);
        byte[] backup = exportBackup("pass1");
        db.clearAllTables();
        // This Home holds Garage's MAC, so the imported Garage clashes with it.
        store("Home", 4, "AABBCCDDEEFF", null);
        store("Shop", 7, "222222222222222", null);

        importBackup(backup, "pass1");
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);

        // Keeping drops the imported Garage. The imported Home does not clash by IMEI, but its
        // name is taken, so it becomes "Home 2" and gets number 8, one past the highest stored
        // number 7.
        assertEquals(List.of("4 Home AABBCCDDEEFF", "7 Shop 222222222222222", "8 Home 2 111111111111111"), storedCentrals());
    }

    @Test
    public void exportIsOfferedOnlyWithCentrals() throws Exception {
        SettingsActivity_ empty = settings();
        // With no centrals the export row is disabled.
        assertFalse(export(empty).isEnabled());
        click(empty, R.string.preference_key_export);
        // Clicking the disabled row opens no password dialog.
        assertNull(empty.getSupportFragmentManager().findFragmentByTag("dialog"));

        store("Home", 0, "111111111111111", null);
        SettingsActivity_ activity = settings();
        assertTrue(export(activity).isEnabled());
    }

    @Test
    public void importIntoAnEmptyAppOffersExportAfterwards() throws Exception {
        store("Home", 0, "111111111111111", null);
        byte[] backup = exportBackup("pass1");
        db.clearAllTables();

        SettingsActivity_ activity = importBackup(backup, "pass1");

        assertEquals(1L, db.getCentralsDao().countOf());
        // After importing into an empty app, the same open screen enables export without being
        // reopened.
        assertTrue(export(activity).isEnabled());
    }

    @Test
    public void notificationSettingsAreStoredAndReadBack() {
        SettingsActivity_ activity = settings();
        click(activity, R.string.preference_key_notifications);
        Intent next = shadowOf(activity).getNextStartedActivity();
        NotificationSettingsActivity_ screen = Robolectric.buildActivity(NotificationSettingsActivity_.class, next).setup().get();

        click(screen, "notificationReminder");
        click(screen, "notificationInterval");
        // The third entry of the interval list stores "15".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(screen, "alarmRingtone");
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Answers the ringtone picker with the chosen URI in the picked-ringtone extra.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

        Prefs_ prefs = new Prefs_(app);
        assertTrue(prefs.notificationReminder().get());
        assertEquals("15", prefs.notificationInterval().get());
        assertEquals(sound.toString(), prefs.alarmRingtone().get());
        // The rest ringtone, left untouched, still holds the system notification sound.
        assertEquals("content://settings/system/notification_sound", prefs.restRingtone().get());
        // A new screen instance reads the stored values back into its preferences.
        NotificationSettingsActivity_ again = Robolectric.buildActivity(NotificationSettingsActivity_.class).setup().get();
        assertTrue(((CheckBoxPreference) again.findPreference("notificationReminder")).isChecked());
        assertEquals("15", ((ListPreference) again.findPreference("notificationInterval")).getValue());
    }
}
