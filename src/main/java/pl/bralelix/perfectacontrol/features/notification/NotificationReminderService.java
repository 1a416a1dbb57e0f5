/*
 * Runs a handler loop that cancels and re-posts each of the app's active notifications on each
 * run, if the reminder preference is on and the system is Android M or newer. A start schedules
 * the first run once, and each run schedules the next with the interval read again. Destroying the
 * service removes the pending run. On Android O and later the service enters the foreground
 * briefly when it is created.
 */
package pl.bralelix.perfectacontrol.features.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.bralelix.perfectacontrol.app.Prefs_;

@EService
public class NotificationReminderService extends Service {

    private static final int MINUTE_IN_MILLIS = 60 * 1000;
    /**
     * Set on the first start so that later start commands do not post a second loop.
     */
    private boolean isRunning;

    private Handler handler = new Handler();
    private Runnable runnable;

    @Pref
    protected Prefs_ prefs;

    private static final int NOTIFY_ID = 111;
    private static final String CHANNEL_ID = "NotifService";
    private static final String CHANNEL_NAME = "NotificationReminderService";

    public NotificationReminderService() {

        runnable = new Runnable() {
            @Override
            public void run() {

                if (prefs.notificationReminder().get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    for (StatusBarNotification notification : manager.getActiveNotifications()) {
                        // Each active notification is cancelled and posted again under the same id
                        // with the same content.
                        manager.cancel(notification.getId());
                        manager.notify(notification.getId(), notification.getNotification());
                    }
                }

                // The interval preference is a string of minutes read on every cycle; "5" gives 5
                // * 60000 = 300000 ms.
                int intervalMinutes = Integer.parseInt(prefs.notificationInterval().get());
                handler.postDelayed(this, intervalMinutes * MINUTE_IN_MILLIS);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            startForeground(NOTIFY_ID, createNotification());
            // Passing true also removes the foreground notification, so it is posted and taken
            // down at once.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startReminderHandler();
        // START_STICKY has the system recreate the service after it is killed, and the loop starts
        // again.
        return Service.START_STICKY;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        startReminderHandler();
    }


    public void startReminderHandler() {
        if (!isRunning) {
            isRunning = true;
            int intervalMinutes = Integer.parseInt(prefs.notificationInterval().get());
            handler.postDelayed(runnable, intervalMinutes * MINUTE_IN_MILLIS);
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_NONE keeps this channel's notifications from being shown.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
