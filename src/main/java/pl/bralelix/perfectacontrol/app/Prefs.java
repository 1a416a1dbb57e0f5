package pl.bralelix.perfectacontrol.app;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The app's settings. They live in the app's default preferences file, so that the preference
 * screens and every {@code new Prefs_(context)} read and write the same values.
 */
@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface Prefs {

    @DefaultString("")
    String password();

    @DefaultString("")
    String salt();

    @DefaultBoolean(false)
    boolean centralConnectionIntroShown();

    /** "host:port" of the server through which centrals are reached; empty reaches none. */
    @DefaultString("")
    String centralServerAddress();

    @DefaultBoolean(false)
    boolean centralDataIntroShown();

    @DefaultBoolean(false)
    boolean centralEnabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralDisabledNotificationIntroShown();

    @DefaultBoolean(false)
    boolean centralCameraIntroShown();

    @DefaultBoolean(false)
    boolean notificationReminder();

    @DefaultString("5")
    String notificationInterval();

    @DefaultString("content://settings/system/notification_sound")
    String alarmRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String armingRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String blockRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String diagnosticsRingtone();

    @DefaultString("content://settings/system/notification_sound")
    String restRingtone();
}
