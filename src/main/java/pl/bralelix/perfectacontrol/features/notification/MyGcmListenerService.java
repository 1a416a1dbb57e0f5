/*
 * Receives Firebase messages and turns them into Android notifications, storing each shown one in
 * the local database and broadcasting NOTIF_INTENT afterwards. Messages typed as system
 * notifications are shown with a title and a zoned time. Other messages are matched to a stored
 * central by their device id and shown with a colour, sound and channel chosen by event type,
 * listed together with that central's unseen notifications. A message whose central is not found
 * makes the service unregister that device id from the push server. When the messaging token
 * changes, each central with notifications on is registered again.
 */
package pl.bralelix.perfectacontrol.features.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.noties.debug.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.format.ISODateTimeFormat;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Notification;
import pl.bralelix.perfectacontrol.database.domain.SystemNotification;
import pl.bralelix.perfectacontrol.features.systemNotification.HandleSystemNotifClickService;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

/**
 * A listener that receives the push notification and builds an Android
 * notification out of it.
 */
@EService
public class MyGcmListenerService extends FirebaseMessagingService implements UnregisterPushHandler,
                                                                                RegisterPushHandler {

    /**
     * Base channel ids, one per group of event types; setNotificationChannel may append a ringtone
     * suffix to them.
     */
    private static final String ALARM_CHANNEL = "alarm_channel";
    private static final String ARMING_CHANNEL = "arming_channel";
    private static final String BLOCKING_CHANNEL = "blocking_channel";
    private static final String DIAGNOSTICS_CHANNEL = "diagnostics_channel";
    private static final String REST_CHANNEL = "rest_channel";
    private static final String SYSTEM_CHANNEL = "system_channel";

    protected Perfecta app;

    @SystemService
    protected NotificationManager notificationManager;

    /**
     * Action of the broadcast sent after a system message or a message for a known central is
     * handled.
     */
    public static final String NOTIF_INTENT = "pl.bralelix.perfectacontrol.NOTIFICATION_INTENT";

    /**
     * Key of the device id in incoming message data, also reused as the extra key in the tap
     * intent read by HandleNotifClickService.
     */
    public static final String DEVICE_ID = "mac";

    /**
     * Keys below are read from the incoming message's data map.
     */
    private static final String TYPE = "type";

    private static final String EVENT_TYPE = "event_type";

    private static final String TEXT = "text";

    private static final String DATETIME = "datetime";

    private static final String TITLE = "title";

    private static final String ZONED_DATETIME = "zoned_datetime";

    @Pref
    protected Prefs_ prefs;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Debug.i("FCM token changed, registering again for notifications.");
        try {
            // One registration per central is created with its id, code, notification filter and
            // the Perfecta central type, with this service as handler; an exception ends the loop
            // and is only logged.
            List<Central> centrals = DatabaseHelper.getInstance(this)
                    .getCentralsDao().getCentralsWithNotificationsOn();
            if (centrals != null && !centrals.isEmpty()) {
                for (Central central : centrals) {
                    new PushServerRegistrationAT(this, central.getDeviceId(), central.getCode(), MyGcmListenerService.this, central.getNotificationsFilter(), PushConfig.CentralType.PERFECTA.toString());
                }
            }
        } catch (Exception e) {
            Debug.e("Register with new token failed.", e);
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        String from = message.getFrom();
        Debug.e("FCM notif data: " + message.getData().toString());
        Map<String, String> params = message.getData();
        Debug.d("Received FCM message from %s: %s", from, params);

        String type = params.get(TYPE);
        String deviceId = params.get(DEVICE_ID);

        // The type is checked first, so a system notification is shown even when the message has
        // no device id.
        if (type != null && type.equals("system-notification")) {
            // System notification from server.
            String text = params.get(TEXT);
            String title = params.get(TITLE);
            String datetime = params.get(ZONED_DATETIME);
            buildAndShowSystemNotification(title, text, datetime);

            Intent i = new Intent();
            i.setAction(MyGcmListenerService.NOTIF_INTENT);
            sendBroadcast(i);
        } else if (deviceId != null) {
            // The 16th character of the id selects its format: '0' means the first 12 characters
            // are a MAC address, '1' means the first 15 are an IMEI, both matched upper-cased. Any
            // other character leaves central null, so the id is unregistered below.
            char vendorId = deviceId.charAt(15);
            Central central = null;
            switch (vendorId) {
                case '0':
                    // mac format - find central by mac
                    String mac = deviceId.substring(0,12);
                    central = findCentral(mac.toUpperCase(Locale.getDefault()));
                    break;
                case '1':
                    // imei format
                    central = findCentral(deviceId.substring(0,15).toUpperCase(Locale.getDefault()));
                    break;
            }

            if (central != null) {
                // Try to get text notification.
                String text = params.get(TEXT);
                if (text != null) {
                    String datetime = params.get(DATETIME);
                    // event_type defaults to 0 when missing or not a number, and 0 falls in the
                    // default group for colour, sound and channel.
                    int eventType = 0;
                    try {
                        eventType = Integer.valueOf(params.get(EVENT_TYPE));
                    } catch (NumberFormatException ignored) {
                    }

                    showTextNotification(central, text, datetime, eventType);
                } else {
                    Debug.w("Unrecognized GCM message.");
                }

                // The broadcast is sent for any known central, even when the message had no text
                // and nothing was shown.
                Intent i = new Intent();
                i.setAction(MyGcmListenerService.NOTIF_INTENT);
                sendBroadcast(i);
            } else {
                // A device id with no matching central in the database is unregistered from the
                // push server.
                unregisterCentral(deviceId);
            }
        } else {
            Debug.w("GCM message had no DeviceID set.");
        }

    }

    private void unregisterCentral(String deviceId) {
        new PushServerUnregistrationAT(this, deviceId, "0000000000000000", MyGcmListenerService.this, PushConfig.CentralType.PERFECTA.toString());
    }

    /**
     * Returns null both when no central matches and when the lookup throws, so a database failure
     * is handled like an unknown central.
     */
    private Central findCentral(String imeiOrMac) {
        try {
            return DatabaseHelper.getInstance(this).getCentralsDao().getCentralForImeiOrMac(imeiOrMac);
        } catch (Exception e) {
            Debug.e("Failed to find central for notification", e);
        }

        return null;
    }

    /**
     * Show proper text notification basing on its type.
     *
     * @param central  central notification is related to
     * @param text     notification text to display
     * @param datetime central's time for which notification is valid
     * @param type     notification type
     */
    private void showTextNotification(Central central, String text, String datetime, int type) {
        Date date;
        try {
            // A datetime that is missing or cannot be parsed falls back to the current time.
            date = ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDateTime(datetime).toDate();
        } catch (IllegalArgumentException | NullPointerException e) {
            date = new Date();
        }

        // getColorForType gives a resource id; it is resolved here to a colour value for the large
        // icon's background.
        int color = getResources().getColor(getColorForType(type));
        buildAndShowNotification(central, text, null, date, color, type);
    }

    /**
     * Build and show new notification.
     */
    private void buildAndShowNotification(Central central, String text, String subText, Date date, int color, int type) {
        // Tapping the notification starts HandleNotifClickService with the central's device id.
        Intent intent = new Intent(this, HandleNotifClickService.class);
        intent.putExtra(DEVICE_ID, central.getDeviceId());
        // The central's id is the request code, so each central has its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getService(this, central.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = getLargeIcon(central, color);

        // The small icon uses the primary colour, while the large icon carries the event type's
        // colour.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.logo_simple_white_24dp).setColor(getResources().getColor(R.color.colorPrimary))
                .setLargeIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setLights(Color.WHITE, 300, 200)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(date.getTime())
                .setContentTitle(central.getName())
                .setContentText(text);

        // From Android O the sound belongs to the channel, so the per-type channel is set; earlier
        // versions get the sound on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(setNotificationChannel(type));
        } else {
            builder.setSound(getSoundForNotificationType(type));
        }

        if (subText != null) {
            builder.setSubText(subText);
        }

        try {
            List<Notification> notifs = DatabaseHelper.getInstance(
                    this).getNotifsDao().getUnseenNotifs(central);
            // Unseen notifications are read before the new one is stored, so the count adds one:
            // with two unseen, the inbox lists the new text then the two older ones and the number
            // shown is 3.
            if (notifs.size() > 0) {
                // There is at least one unseen notification. Display a notification with
                // a list of new messages.
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                        .setBigContentTitle(central.getName())
                        .setSummaryText(" ");
                inboxStyle.addLine(text);

                for (Notification n : notifs) {
                    inboxStyle.addLine(n.getText());
                }

                builder.setNumber(notifs.size() + 1)
                        .setStyle(inboxStyle);
            }

            // The notification id is the central's id, so a new message replaces that central's
            // previous notification instead of adding another.
            notificationManager.notify(central.getId().intValue(), builder.build());
            // The icon bitmap is not used after posting, so its memory is released here.
            icon.recycle();

            // Storing after posting lets the next message for this central list this text among
            // the unseen ones; it keeps the text, the central's time and the receive time.
            Notification n =
                    new Notification(
                            null, text, date.getTime(), new Date(), central);
            DatabaseHelper.getInstance(this).getNotifsDao().create(n);
        } catch (Exception e) {
            Debug.e("Failed to create notification in database.", e);
        }
    }


    /**
     * Build and show system notifications
     */
    private void buildAndShowSystemNotification(String title, String text, String zonedDatetime) {
        // Parse datetime string into milliseconds
        long timeInMillis = 0L;

        try {
            // Input must match this pattern, with milliseconds and a zone at the end, to be
            // parsed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            Date sDate = formatter.parse (zonedDatetime);
            // On a missing value or a parse failure timeInMillis stays 0, so the notification time is the epoch.
            timeInMillis = sDate.getTime();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, HandleSystemNotifClickService.class);
        // Request code 0 and notify id 0 are shared by all system notifications, so each new one
        // replaces the previous one on screen.
        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_simple_white_24dp).setColor(getResources().getColor(R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setLights(Color.WHITE, 300, 200)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(timeInMillis)
                .setContentTitle(title)
                .setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // System notifications use one channel with the default sound; creating it again with
            // the same id does not change an existing channel's sound or importance.
            NotificationChannel channel = new NotificationChannel(SYSTEM_CHANNEL, "Perfecta Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(SYSTEM_CHANNEL);
        }

        try {
            notificationManager.notify(0, builder.build());

            SystemNotification systemNotification =
                    new SystemNotification(
                            null, text, title, timeInMillis, new Date());
            // Stored with the title, text, parsed server time and receive time.
            DatabaseHelper.getInstance(this).getSystemNotifsDao().create(systemNotification);
        } catch (Exception e) {
            Debug.e("Failed to create notification in database.", e);
        }
    }

    /**
     * A channel keeps the sound it was created with, and re-creating a deleted id brings its old
     * settings back, so a ringtone other than the default gets a channel id of its own. The type's
     * channels with another sound are deleted. Returns the id of the channel to post to.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String setNotificationChannel(int type) {
        Uri sound = getSoundForNotificationType(type);
        String channelId = getNotificationChannelID(type);
        if (!sound.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
            // For example, an arming event with a custom ringtone gets arming_channel_ followed by
            // the ringtone URI.
            channelId += "_" + sound;
        }
        for (NotificationChannel old : notificationManager.getNotificationChannels()) {
            // Channels with this type's prefix but a different id, such as one made for an earlier
            // ringtone, are removed, so after the create below the type has one channel.
            if (old.getId().startsWith(getNotificationChannelID(type)) && !old.getId().equals(channelId)) {
                notificationManager.deleteNotificationChannel(old.getId());
            }
        }

        NotificationChannel channel = new NotificationChannel(channelId, getNotificationChannelName(type), NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(sound, audioAttributes);

        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Get picture to be shown as a notification icon.
     *
     * @param central central the icon will represent.
     * @param color   background color
     * @return bitmap with the generated icon
     */
    private Bitmap getLargeIcon(Central central, int color) {
        int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // size is the smaller of the two dimensions, so the bitmap is square and holds a full
        // circle.
        int size = Math.min(Math.min(width, height), height);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawOval(new RectF(0, 0, size, size), paint);

        TypedArray icons = getResources().obtainTypedArray(R.array.central_icons_white_48dp);
        // The central's icon number selects an entry in the central_icons array.
        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), icons.getResourceId(central.getIcon(), 0));
        icons.recycle();

        // Integer division centres the icon: a 96 px circle and a 48 px icon give an offset of 24,
        // 24.
        canvas.drawBitmap(iconBmp, (size / 2) - (iconBmp.getWidth() / 2), (size / 2) - (iconBmp.getHeight() / 2), null);

        return bitmap;
    }

    /**
     * Types 1 to 3 use the alarm ringtone, 4 arming, 5 blocking, 6 diagnostics, and any other
     * value the rest ringtone. The name, colour and channel id methods below use the same
     * grouping.
     */
    private Uri getSoundForNotificationType(int type) {
        String notifRingtone;
        switch (type) {
            case 1:
            case 2:
            case 3:
                notifRingtone = prefs.alarmRingtone().get();
                break;
            case 4:
                notifRingtone = prefs.armingRingtone().get();
                break;
            case 5:
                notifRingtone = prefs.blockRingtone().get();
                break;
            case 6:
                notifRingtone = prefs.diagnosticsRingtone().get();
                break;
            default:
                notifRingtone = prefs.restRingtone().get();
        }

        Uri soundUri = Uri.parse(notifRingtone);
        Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
        // A stored value that no ringtone can be loaded for falls back to the default notification
        // sound.
        if (soundUri == null || ringtone == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return soundUri;
    }

    private String getNotificationChannelName(int eventType) {
        switch (eventType) {
            case 1:
            case 2:
            case 3:
                return getString(R.string.filters_alarms);
            case 4:
                return getString(R.string.filters_arming);
            case 5:
                return getString(R.string.filters_bypasses);
            case 6:
                return getString(R.string.filters_diagnostics);
            default:
                return getString(R.string.filters_other);
        }
    }

    /**
     * Returns a colour resource id, not a colour value; callers resolve it with getColor.
     */
    private @ColorRes
    int getColorForType(int eventType) {
        switch (eventType) {
            case 1:
            case 2:
            case 3:
                return R.color.event_red;
            case 4:
                return R.color.event_green;
            case 5:
                return R.color.event_magenta;
            case 6:
                return R.color.event_yellow;
            default:
                return R.color.event_gray;
        }
    }

    private String getNotificationChannelID(int eventType) {
        switch (eventType) {
            case 1:
            case 2:
            case 3:
                return ALARM_CHANNEL;
            case 4:
                return ARMING_CHANNEL;
            case 5:
                return BLOCKING_CHANNEL;
            case 6:
                return DIAGNOSTICS_CHANNEL;
            default:
                return REST_CHANNEL;
        }
    }

    /**
     * The register and unregister callbacks below have empty bodies.
     */
    @Override
    public void PushRegisterSuccess(String deviceID) {

    }


    @Override
    public void PushRegisterFail(String deviceID) {

    }

    @Override
    public void PushRegisterUnexpectedFail(String cause) {

    }

    @Override
    public void PushRegisterDisabled(String deviceID) {

    }

    @Override
    public void PushRegisterWrongCentralType(String centralType) {

    }

    @Override
    public void PushUnregisterSuccess(String deviceID) {

    }

    @Override
    public void PushUnregisterFail(String deviceID) {

    }
}
