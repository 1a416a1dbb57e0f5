/*
 * Runs on the IntentService worker thread once for each click. It walks the running tasks for one
 * whose top activity belongs to this app, brings that task to the front, and starts that same
 * activity class with the open action. Because the start is single-top, an instance already on top
 * receives the action in onNewIntent. If no such task exists, StartActivity is launched with the
 * action instead. If the class cannot be loaded, the same fallback is used.
 */
package pl.bralelix.perfectacontrol.features.systemNotification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.noties.debug.Debug;

import java.util.List;

import pl.bralelix.perfectacontrol.features.start.StartActivity_;

/**
 * Handles a click on a system notification ({@code MyGcmListenerService}): the app's screen on top gets the
 * action that opens the system notifications, or the app starts with it.
 */
public class HandleSystemNotifClickService extends IntentService {

    public final static String ACTION_OPEN_SYSTEM_NOTIF = "pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF";

    public HandleSystemNotifClickService() {
        super("HandleSystemNotifClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.d("Handled click on system notification.");
        String packageName = getBaseContext().getApplicationInfo().packageName;
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : recentTasks) {
            ComponentName componentInfo = task.topActivity;
            // ComponentName.toShortString gives "{package/class}", so this prefix matches only
            // this app's own activities.
            if (!componentInfo.toShortString().startsWith("{" + packageName + "/")) {
                continue;
            }
            activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
            try {
                Intent newIntent = new Intent(this, Class.forName(componentInfo.getClassName()));
                newIntent.setAction(ACTION_OPEN_SYSTEM_NOTIF);
                // NEW_TASK is required because the start comes from a service, which has no task
                // of its own.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
                return;
            } catch (ClassNotFoundException e) {
                Debug.e("Activity %s not found.", componentInfo.getClassName());
            }
            // Only the first matching task is tried, and a failed class lookup falls through to
            // the launcher below.
            break;
        }

        // CLEAR_TOP removes any activities above an existing StartActivity, so the action reaches
        // a fresh launch path.
        StartActivity_.intent(this)
                .action(ACTION_OPEN_SYSTEM_NOTIF)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();
    }
}
