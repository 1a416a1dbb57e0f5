/*
 * Runs when a central's push notification is tapped. It takes the device id from the tap intent
 * and looks for a running task whose top activity belongs to this app. If it finds one, it moves
 * that task to the front and sends its top activity the connect-to-central action with the id. If
 * no such task exists, or that activity's class cannot be loaded, it starts the start screen with
 * the same action and id.
 */
package pl.bralelix.perfectacontrol.features.notification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.noties.debug.Debug;

import java.util.List;

import pl.bralelix.perfectacontrol.features.start.StartActivity_;

/**
 * Handles intents coming from the push system ({@link MyGcmListenerService}) when user
 * clicks on push notification.
 */
public class HandleNotifClickService extends IntentService {

    /**
     * Key under which the device id reaches the activity; the tap intent carries it under the
     * listener's DEVICE_ID key instead.
     */
    public final static String EXTRA_DEVICE_ID = "device_id";
    public final static String ACTION_CONNECT_TO_CENTRAL = "pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL";


    /**
     * The name labels the worker thread on which onHandleIntent runs, one intent at a time.
     */
    public HandleNotifClickService() {
        super("HandleNotifClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.d("Handled click on notification.");
        // It is null if the notification intent carried no id, and is forwarded unchanged.
        String deviceId = intent.getStringExtra(MyGcmListenerService.DEVICE_ID);

        String packageName = getBaseContext().getApplicationInfo().packageName;
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the system will report, scanned in the order
        // returned.
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        boolean started = false;

        for (int i = 0; i < recentTasks.size(); i++) {
            ComponentName componentInfo = recentTasks.get(i).topActivity;
            String activityString = componentInfo.toShortString();
            // A task belongs to this app when its top activity's short string, in the form
            // {package/class}, starts with this package name.
            if (!activityString.startsWith("{" + packageName + "/")) {
                continue;
            }
            Debug.d("Moving application's task to front.");
            activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);

            try {
                // With single top, an instance already on top of its task receives the intent
                // instead of a new copy being created.
                Class<?> activityClass = Class.forName(componentInfo.getClassName());
                Debug.d("Sending intent to connect to central to activity %s.", componentInfo.getClassName());
                Intent newIntent= new Intent(this, activityClass);
                newIntent.setAction(ACTION_CONNECT_TO_CENTRAL);
                newIntent.putExtra(EXTRA_DEVICE_ID, deviceId);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
                started = true;
            } catch (ClassNotFoundException e) {
                Debug.e("Activity %s not found.", componentInfo.getClassName());
            }
            // Only the first matching task is used; a class load failure leaves started false, so
            // the fallback below runs.
            break;
        }

        if (!started) {
            Debug.d("Starting application to connect to central.");
            // Clear top removes any activities above an existing start screen in its task.
            StartActivity_.intent(this)
                    .action(ACTION_CONNECT_TO_CENTRAL)
                    .deviceId(deviceId)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .start();
        }
    }

}
