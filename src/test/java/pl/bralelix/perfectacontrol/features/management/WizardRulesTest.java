/*
 * Checks the data page's field rules, a server check aborted while the server is slow, and the
 * intro tours, each on a wizard opened directly rather than from the main screen. Field errors are
 * read from the text input layouts. Tours are found by searching the window's view tree for their
 * text, and tour state is read back from the preferences.
 */
package pl.bralelix.perfectacontrol.features.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.push_client_android.PushConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WizardRulesTest extends ManagementTest {

    private CreateCentralActivity_ start() {
        return Robolectric.buildActivity(CreateCentralActivity_.class).setup().get();
    }

    /**
     * Gives the layout's error as text, or null when none is set.
     */
    private static String error(com.google.android.material.textfield.TextInputLayout field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void eachWrongFieldShowsItsErrorAndTheFirstOneTakesTheFocus() throws Exception {
        new Prefs_(app).edit().centralDataIntroShown().put(true).apply();
        // A stored central with this MAC makes the same MAC, typed in lower case, count as taken.
        db.getCentralsDao().create(new Central(null, 1L, "Shop", "0A1B2C3D4E5F", CODE, "1234", 0));
        CreateCentralActivity_ activity = start();
        CentralDataFragment page = dataPage(activity);

        // "A name longer than 24 chars" has 27 characters. "0011" and "123" fall short for the
        // code and user fields, which accept "1234" elsewhere.
        type(page.nameET, "A name longer than 24 chars");
        type(page.imeiOrMacET, "0a1b2c3d4e5f");
        type(page.codeET, "0011");
        type(page.userET, "123");
        // All four errors show at once, but only the first wrong field, the name, takes the focus.
        activity.findViewById(R.id.bt_step_next).performClick();

        assertEquals(app.getString(R.string.error_too_long), error(page.nameTIL));
        assertEquals(app.getString(R.string.error_taken_device), error(page.imeiOrMacTIL));
        assertEquals(app.getString(R.string.error_too_short), error(page.codeTIL));
        assertEquals(app.getString(R.string.error_too_short), error(page.userTIL));
        assertTrue(page.nameET.hasFocus());

        type(page.nameET, "Home");
        // The name is now valid and its error clears. These fourteen digits count as too long, so
        // the IMEI field becomes the first wrong one and takes the focus, and the wizard stays on
        // page 0.
        type(page.imeiOrMacET, "35209900123456");
        activity.findViewById(R.id.bt_step_next).performClick();
        assertNull(error(page.nameTIL));
        assertEquals(app.getString(R.string.error_too_long), error(page.imeiOrMacTIL));
        assertTrue(page.imeiOrMacET.hasFocus());
        assertEquals(0, activity.getPagerCurrentItem());
    }

    @Test
    public void abortedServerCheckIgnoresTheLateAnswer() throws Exception {
        new Prefs_(app).edit().centralDataIntroShown().put(true).apply();
        // The socket queues incoming connections with a backlog of one, but nothing answers until
        // the test accepts below, so the wizard's check hangs.
        try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the push client at that socket for this test only; ManagementTest clears the
            // address afterwards.
            PushConfig.setServerAddress("http://127.0.0.1:" + slowServer.getLocalPort());
            CreateCentralActivity_ activity = start();
            CentralDataFragment page = dataPage(activity);
            type(page.nameET, "Home");
            type(page.imeiOrMacET, IMEI);
            type(page.codeET, CODE);
            type(page.userET, "1234");

            activity.findViewById(R.id.bt_step_next).performClick();
            ShadowLooper.idleMainLooper();
            // While the check hangs, the waiting dialog shows, and its positive button aborts the
            // check.
            assertEquals(app.getString(R.string.waiting_title), dialogTitle());
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Only after the abort is the request accepted and answered, with a success that would
            // move the wizard on if it were heeded.
            try (Socket request = slowServer.accept()) {
                byte[] body = "{\"status\":\"OK\",\"pushEnabled\":true}".getBytes(StandardCharsets.UTF_8);
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                request.getOutputStream().write(body);
            }
            // The sleep gives the background request time to finish, and idling then runs whatever
            // it posted to the main thread.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();

            // No dialog shows and the pager stays on page 0, so the late answer was dropped.
            assertNull(dialogTitle());
            assertEquals(0, activity.getPagerCurrentItem());
        }
    }

    @Test
    public void toursShowOnceAndSkipEndsThem() throws Exception {
        // No tour flag is set here, so the data page's tour shows; idling lets it be added to the
        // window.
        CreateCentralActivity_ activity = start();
        ShadowLooper.idleMainLooper();
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        TextView tip = findText(window, app.getString(R.string.intro_data_qr_device));
        assertTrue(tip != null && tip.isShown());

        // Skip removes the tip, records the tour as shown, and hides the view that blocked the
        // page during the tour.
        findText(window, app.getString(R.string.intro_skip)).performClick();
        assertNull(findText(window, app.getString(R.string.intro_data_qr_device)));
        assertTrue(new Prefs_(app).centralDataIntroShown().get());
        assertEquals(View.GONE, activity.findViewById(R.id.block_view).getVisibility());

        // A second wizard reads the flag and shows no tour.
        CreateCentralActivity_ again = start();
        ShadowLooper.idleMainLooper();
        assertNull(findText((ViewGroup) again.getWindow().getDecorView(), app.getString(R.string.intro_data_qr_device)));
    }

    @Test
    public void notificationsTourShowsOnItsPage() throws Exception {
        new Prefs_(app).edit().centralDataIntroShown().put(true).apply();
        CreateCentralActivity_ activity = start();
        CentralDataFragment page = dataPage(activity);
        type(page.nameET, "Home");
        type(page.imeiOrMacET, IMEI);
        type(page.codeET, CODE);
        type(page.userET, "1234");
        activity.findViewById(R.id.bt_step_next).performClick();
        waitFor(() -> activity.getPagerCurrentItem() == 1);
        // Advances the main looper's clock by 600 ms, so that tasks posted with a delay up to that
        // long run, the notification tour among them.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(findText(window, app.getString(R.string.intro_notif_push_device)).isShown());
        findText(window, app.getString(R.string.intro_skip)).performClick();
        assertNull(findText(window, app.getString(R.string.intro_notif_push_device)));
        assertTrue(new Prefs_(app).centralEnabledNotificationIntroShown().get());
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals the given one,
     * or null if none matches. Hidden views are included, which is why a caller checks isShown
     * where visibility matters.
     */
    private static TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
                return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
