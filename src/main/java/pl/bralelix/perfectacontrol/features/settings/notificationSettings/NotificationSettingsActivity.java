package pl.bralelix.perfectacontrol.features.settings.notificationSettings;

import android.preference.PreferenceActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.PreferenceScreen;

import pl.bralelix.perfectacontrol.R;

/**
 * Notification settings: the reminder of unread notifications, its interval and a sound per notification type.
 * The preferences are stored under the names of the Prefs values the notification services read.
 */
@EActivity
@PreferenceScreen(R.xml.notification_settings)
public class NotificationSettingsActivity extends PreferenceActivity
{
}
