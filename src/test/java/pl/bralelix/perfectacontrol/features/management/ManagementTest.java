package pl.bralelix.perfectacontrol.features.management;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordHelper;
import pl.bralelix.push_client_android.PushConfig;
import stubs.push.PushServer;

/**
 * The management screens' tests run against the stand-in push server on 127.0.0.1, which knows
 * one central of this app's type (IMEI, CODE), push enabled.
 */
public abstract class ManagementTest extends AppTest {

    protected static final String IMEI = "352099001234567";
    protected static final String CODE = "00112233445566AA";

    protected PushServer push;

    @Before
    public void startPushServer() throws IOException {
        push = new PushServer(0).start();
        push.addDevice(new PushServer.Device(IMEI + "1", CODE, "PERFECTA", true));
        PushConfig.setServerAddress(push.address());
    }

    @After
    public void stopPushServer() {
        push.stop();
        PushConfig.setServerAddress(null);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown dialog's title, or null while none shows. */
    protected static String dialogTitle() {
        AlertDialog dialog = latestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The shown dialog's message, or null while none shows (the waiting dialog has none). */
    protected static String dialogMessage() {
        AlertDialog dialog = latestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.length() == 0 ? null : message.getText().toString();
    }

    protected static CentralDataFragment dataPage(ManagementActivity activity) {
        return (CentralDataFragment) activity.getFragmentAtPosition(0);
    }

    protected static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Taps a notification of the device while the app is locked with this screen in front, enters
     * the password, and gives the intent the screen then started.
     */
    protected Intent tapNotificationWhileLocked(ActivityController<? extends ManagementActivity> screen, String deviceId) {
        String salt = PasswordHelper.generateSalt();
        new Prefs_(app).edit().password().put(PasswordHelper.generateHash("secret", salt)).salt().put(salt).apply();
        screen.pause();
        ((Perfecta) app).setLocked(true);
        screen.newIntent(new Intent("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL").putExtra("device_id", deviceId)).resume();
        AlertDialog lock = latestDialog();
        ((EditText) ((ViewGroup) lock.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("secret");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    /** The push token this install registers with. */
    protected String token() {
        return PushConfig.getToken(app);
    }
}
