// Stand-in for the push client library's Play services helper (pl.bralelix.push_client_android.util.GcmHelper),
// written from its caller (the notifications page's switch).
package pl.bralelix.push_client_android.util;

import android.app.Activity;
import android.content.DialogInterface;

import pl.bralelix.push_client_android.PushConfig;

public final class GcmHelper {

    private GcmHelper() {
    }

    /**
     * Whether this phone can take pushes. This stand-in's pushes need no Google Play services (its
     * token is a per-install id, PushConfig.getToken), so the check passes once the token exists;
     * the message, button text and listener of the "get Play services" dialog are not needed.
     */
    public static boolean checkPlayServices(Activity activity, int requestCode, String message, String negativeButton,
                                            DialogInterface.OnClickListener onNegative) {
        return PushConfig.getToken(activity) != null;
    }
}
