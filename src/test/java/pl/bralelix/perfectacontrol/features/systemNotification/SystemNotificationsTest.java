/*
 * Robolectric tests of the system-notification flow, using the push service, push builder and
 * application object of PushTest. The first test posts two system pushes, replays the shown
 * notification's tap through the click service, StartActivity_ and MainActivity_, and reads the
 * stored titles on the screen it reaches. The second hands an open screen a central's tap and
 * expects it to pass that on to MainActivity_ and finish.
 */
package pl.bralelix.perfectacontrol.features.systemNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.notification.HandleNotifClickService;
import pl.bralelix.perfectacontrol.features.notification.PushTest;
import pl.bralelix.perfectacontrol.features.start.StartActivity_;

public class SystemNotificationsTest extends PushTest {

    /**
     * Reads the title of the row-th laid-out child of the list, which is the row-th item only
     * while the list is unscrolled, as it is right after setup().
     */
    private static String titleAt(SystemNotificationsActivity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void systemPushIsShownStoredAndItsTapOpensTheSystemNotificationsScreen() {
        // push() takes alternating keys and values; the second push is both later in time and
        // later to arrive, so the list order checked below follows from either.
        pushService().onMessageReceived(push("type", "system-notification", "title", "Maintenance",
                "text", "Server down at 22:00", "zoned_datetime", "2024-05-01T10:00:00.000+0200"));
        pushService().onMessageReceived(push("type", "system-notification", "title", "New version",
                "text", "Update the app", "zoned_datetime", "2024-05-02T10:00:00.000+0200"));

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 holds the second push's title, so the later system push ends up under that id.
        Notification shown = shadowOf(notificationManager).getNotification(0);
        assertEquals("New version", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("system_channel", shown.getChannelId());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // create() only runs onCreate, so onHandleIntent is called directly to handle the tap
        // synchronously on the test thread.
        Robolectric.buildService(HandleSystemNotifClickService.class, tap).create().get().onHandleIntent(tap);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity_.class.getName(), launch.getComponent().getClassName());
        // Each getNextStartedActivity() takes the next intent from the application's queue, so
        // each activity is set up before its successor's intent is read.
        Robolectric.buildActivity(StartActivity_.class, launch).setup();
        Robolectric.buildActivity(MainActivity_.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent toScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemNotificationsActivity_.class.getName(), toScreen.getComponent().getClassName());

        SystemNotificationsActivity screen = Robolectric.buildActivity(SystemNotificationsActivity_.class, toScreen).setup().get();
        // Newest first: the second push is at the top and the first is below it.
        assertEquals("New version", titleAt(screen, 0));
        assertEquals("Maintenance", titleAt(screen, 1));
    }

    @Test
    public void centralsNotificationTappedOnThisScreenGoesOnToTheMainScreen() {
        ActivityController<SystemNotificationsActivity_> screen = Robolectric.buildActivity(SystemNotificationsActivity_.class).setup();

        // newIntent() delivers the intent to the already running screen, as when a central's
        // notification is tapped while it is open.
        screen.newIntent(new Intent(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL).putExtra("device_id", "3520990012345671"));

        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), toMain.getComponent().getClassName());
        assertEquals(HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL, toMain.getAction());
        assertEquals("3520990012345671", toMain.getStringExtra("device_id"));
        // The screen closes itself once it has handed the intent on.
        assertTrue(screen.get().isFinishing());
    }
}
