/*
 * Drives the app's push message service, notification-click service and reminder service under
 * Robolectric, then checks what lands in the notification manager, the database and the push
 * server's registrations. Each test stores centrals through the inherited store helper and hands
 * data messages built by push to a freshly created service. It then idles the main looper or polls
 * with waitFor before asserting, because some effects are posted to the main thread or reach the
 * server asynchronously. The tests find a central's notification under that central's database id,
 * and later pushes for the same central replace it.
 */
package pl.bralelix.perfectacontrol.features.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.start.StartActivity_;

/**
 * Native graphics mode lets the first test read real pixel colours back from the notification's
 * large icon bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationsTest extends PushTest {

    /**
     * The action the click service puts on the intent it hands to the main screen; the cold-start
     * test expects it on that intent.
     */
    private static final String CONNECT = HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL;

    /**
     * Fetched on every call from the application context; the Robolectric shadow of this manager
     * records every posted notification.
     */
    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the unseen-count text of the first row in the main screen's central list, so at least
     * one central row must already be laid out.
     */
    private static String badge(MainActivity_ main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return ((TextView) list.getChildAt(0).findViewById(R.id.notifications)).getText().toString();
    }

    @Test
    public void pushForAKnownCentralShowsItWithTheUnseenOnesStoresItAndGrowsTheBadge() throws Exception {
        // Home has notifications on and is marked as synchronized with the notification server.
        Central central = store("Home", "352099001234567", true, true);
        // Pre-seeds one unseen notification, so the badge starts at "1" and the pushed
        // notification gains a second text line.
        db.getNotifsDao().create(new pl.bralelix.perfectacontrol.database.domain.Notification(null, "Armed", 0, new Date(), central));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals("1", badge(main));

        // The mac field is the stored IMEI followed by one more digit, and the service still
        // matches it to Home.
        pushService().onMessageReceived(push("mac", "3520990012345671", "text", "Alarm: zone 1",
                "datetime", "2024-05-01T10:00:00", "event_type", "2"));
        // The badge update is posted to the main thread, so the looper must run before the badge
        // is read.
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(notificationManager()).getNotification(central.getId().intValue());
        assertEquals("Home", shown.extras.getString(Notification.EXTRA_TITLE));
        // The lines list the pushed message first and the earlier stored unseen one second.
        assertArrayEquals(new CharSequence[]{"Alarm: zone 1", "Armed"}, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Event type "2" selects the alarm channel.
        assertEquals("alarm_channel", shown.getChannelId());
        Bitmap icon = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(app)).getBitmap();
        // Samples the centre column three pixels from the top, which must carry the event_red
        // colour for this event type.
        assertEquals(app.getColor(R.color.event_red), icon.getPixel(icon.getWidth() / 2, 3));
        assertEquals(2, db.getNotifsDao().getUnseenNotifs(central).size());
        assertEquals("2", badge(main));

        // A ringtone chosen later is the sound of the next alarm's channel.
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Gives the player shadow a one-second length for the ringtone URI so it can prepare that
        // sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The same preference key that the settings test fills through the ringtone picker.
        new Prefs_(app).alarmRingtone().put(sound.toString());
        pushService().onMessageReceived(push("mac", "3520990012345671", "text", "Alarm: zone 2", "event_type", "1"));
        String channel = shadowOf(notificationManager()).getNotification(central.getId().intValue()).getChannelId();
        // A channel's sound cannot change once the channel exists, so the id is read from the new
        // notification instead of being assumed, and that channel must carry the chosen URI.
        assertEquals(sound, notificationManager().getNotificationChannel(channel).getSound());
    }

    @Test
    public void eventTypePicksTheChannelAMissingDateIsNoCrashAndNoTextShowsNothing() throws Exception {
        Central central = store("Home", "352099001234567", true, true);
        // Types 4, 5 and 6 each have their own channel, and a non-numeric type such as "x" falls
        // back to the rest channel.
        String[][] typesAndChannels = {{"4", "arming_channel"}, {"5", "blocking_channel"}, {"6", "diagnostics_channel"}, {"x", "rest_channel"}};
        for (String[] typeAndChannel : typesAndChannels) {
            pushService().onMessageReceived(push("mac", "3520990012345671", "text", "Event", "event_type", typeAndChannel[0]));
            // Each push replaces the same central's notification, so only the latest one is
            // checked on each turn.
            assertEquals(typeAndChannel[1], shadowOf(notificationManager()).getNotification(central.getId().intValue()).getChannelId());
        }
        // A system-notification message is stored in its own table rather than against a central.
        pushService().onMessageReceived(push("type", "system-notification", "title", "Maintenance", "text", "Tonight"));
        assertEquals(1, db.getSystemNotifsDao().countOf());
        // Clears the shade so the next check sees only what the text-less push posts.
        notificationManager().cancelAll();

        pushService().onMessageReceived(push("mac", "3520990012345671", "datetime", "2024-05-01"));

        assertEquals(0, shadowOf(notificationManager()).size());
        // Only the four loop pushes are stored as unseen, so the push without text is neither
        // shown nor stored.
        assertEquals(4, db.getNotifsDao().getUnseenNotifs(central).size());
    }

    @Test
    public void pushForAnUnknownDeviceUnregistersItOnThePushServer() throws Exception {
        Central removed = store("Old", "0A1B2C3D4E5F", true, true);
        MyGcmListenerService service = pushService();
        // A new token registers every central with notifications on; waiting for one registration
        // confirms the server knows the device before it is deleted.
        service.onNewToken("token");
        waitFor(() -> pushServer.registrations().size() == 1);
        // The central is removed only from the app, and the server still holds its registration.
        db.getCentralsDao().delete(removed);

        // The lowercase MAC with four trailing zeros matches no stored central, so the service
        // asks the server to drop that registration.
        service.onMessageReceived(push("mac", "0a1b2c3d4e5f0000", "text", "Alarm", "datetime", "2024-05-01T10:00:00"));

        waitFor(() -> pushServer.registrations().isEmpty());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void tappingACentralsNotificationConnectsToItFromAColdStartAndInTheOpenApp() throws Exception {
        Central central = store("Home", "352099001234567", true, true);
        // An unparsable datetime still yields a posted notification, whose tap intent the test
        // reads next.
        pushService().onMessageReceived(push("mac", "3520990012345671", "text", "Alarm", "datetime", "x"));
        // The intent saved inside the notification's PendingIntent is what the system would
        // deliver on a tap.
        Intent tap = shadowOf(shadowOf(notificationManager()).getNotification(central.getId().intValue()).contentIntent).getSavedIntent();
        HandleNotifClickService clickService = Robolectric.buildService(HandleNotifClickService.class, tap).create().get();

        // Cold start: the launcher hands the action and the device id on to the main screen, which connects.
        clickService.onHandleIntent(tap);
        // With no task reported as running, the click service opens the launcher screen.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity_.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity_.class, launch).setup();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(CONNECT, toMain.getAction());
        // The device id forwarded to the main screen is the same id the push carried.
        assertEquals("3520990012345671", toMain.getStringExtra("device_id"));
        MainActivity_ coldMain = Robolectric.buildActivity(MainActivity_.class, toMain).setup().get();
        // The main screen clears the action after taking the request, and the null check observes
        // that.
        assertNull("the connect request was taken", coldMain.getIntent().getAction());

        // App open: the screen on top gets the action, and the main screen connects.
        ActivityController<MainActivity_> open = Robolectric.buildActivity(MainActivity_.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity_.class);
        // Reports a running task with the main screen on top, so the click service treats the app
        // as open.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        clickService.onHandleIntent(tap);
        Intent toTop = shadowOf(app).getNextStartedActivity();
        // In the open app the intent goes straight to the top activity instead of through the
        // launcher.
        assertEquals(MainActivity_.class.getName(), toTop.getComponent().getClassName());
        assertEquals("3520990012345671", toTop.getStringExtra("device_id"));
        open.newIntent(toTop);
        // The action is checked on the delivered intent object itself, so the main screen cleared
        // it while handling the new intent.
        assertNull("the connect request was handled", toTop.getAction());
    }

    @Test
    public void newTokenRegistersAgainEveryCentralWithNotificationsOn() throws Exception {
        store("Home", "352099001234567", true, true);
        store("Garage", "0A1B2C3D4E5F", true, true);
        // Shop has notifications off and must not be registered.
        store("Shop", "352099009999999", false, true);

        pushService().onNewToken("new-token");

        waitFor(() -> pushServer.registrations().size() == 2);
        // Registration keys start with the device id and a space; for the IMEI central that id
        // ends in an extra "1".
        assertTrue(pushServer.registrations().keySet().stream().anyMatch(k -> k.startsWith("3520990012345671 ")));
        // For the MAC central the id is the MAC followed by four zeros.
        assertTrue(pushServer.registrations().keySet().stream().anyMatch(k -> k.startsWith("0A1B2C3D4E5F0000 ")));
    }

    @Test
    public void reminderStartsWithTheAppAndRepostsActiveNotificationsEveryIntervalOnlyWhenOn() {
        // Launching the app starts the reminder service, which the next started-service intent
        // shows.
        Robolectric.buildActivity(StartActivity_.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent reminder = shadowOf(app).getNextStartedService();
        assertEquals(NotificationReminderService_.class.getName(), reminder.getComponent().getClassName());
        Prefs_ prefs = new Prefs_(app);
        // The reminder is off, with a five-minute interval that the five-minute idles below match.
        prefs.edit().notificationReminder().put(false).notificationInterval().put("5").apply();
        // Creates the service and delivers the launcher's start intent with flags 0 and start id
        // 1.
        ServiceController<NotificationReminderService_> service = Robolectric.buildService(NotificationReminderService_.class, reminder).create().startCommand(0, 1);
        // A notification already in the shade for the reminder to repost.
        notificationManager().notify(7, new Notification.Builder(app, "rest_channel").setSmallIcon(R.drawable.logo_simple_white_24dp).build());
        long posted = notificationManager().getActiveNotifications()[0].getPostTime();

        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // With the reminder off, one interval passes and the post time is unchanged.
        assertEquals(posted, notificationManager().getActiveNotifications()[0].getPostTime());

        // Turned on without restarting the service, so the flag is read again on the following
        // interval.
        prefs.notificationReminder().put(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // A repost gives the notification a later post time.
        assertTrue(notificationManager().getActiveNotifications()[0].getPostTime() > posted);

        // A stopped service reminds no more.
        service.destroy();
        posted = notificationManager().getActiveNotifications()[0].getPostTime();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(posted, notificationManager().getActiveNotifications()[0].getPostTime());
    }
}
