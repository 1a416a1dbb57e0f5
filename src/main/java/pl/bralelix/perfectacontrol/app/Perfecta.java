/*
 * Sets up debug logging and counts the activities that are started, so the app locks itself again
 * when none is left in the foreground. It also wipes the database and the settings on request.
 */
package pl.bralelix.perfectacontrol.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.annotations.EApplication;

import java.sql.SQLException;

import io.noties.debug.AndroidLogDebugOutput;
import io.noties.debug.Debug;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;

@EApplication
public class Perfecta extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as true, so every new process begins locked.
     */
    private boolean locked = true;
    /**
     * The number of activities between onStart and onStop.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.init(new AndroidLogDebugOutput(true));
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The app is locked from its start and again whenever all its screens have gone to the background.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Removes everything the user stored: all tables of the database and all settings.
     */
    public void clearAllData() {
        try {
            DatabaseHelper.getInstance(this).clearAllTables();
        } catch (SQLException e) {
            Debug.e(e, "Clearing the database failed");
        } finally {
            // Runs even when clearing fails, so it balances the helper taken by getInstance.
            OpenHelperManager.releaseHelper();
        }
        // The settings are cleared even if the database failed, because that exception is caught
        // above.
        new Prefs_(this).clear();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // Rotating the only screen stops it with isChangingConfigurations true, so the count drops
        // to 0 without locking. Pressing Home also drops it to 0, but this time the app locks.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            locked = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
