// Stand-in for the push client library's unregister request (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.at;

import android.content.Context;

import org.json.JSONObject;

import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

/**
 * Removes this phone's registration for the device. Starts at once; the answer goes to the
 * handler on the main thread, unless the request was cancelled first.
 */
public class PushServerUnregistrationAT extends PushServerAT {

    private final UnregisterPushHandler handler;

    public PushServerUnregistrationAT(Context context, String deviceId, String code, UnregisterPushHandler handler, String centralType) {
        super(context, "unregister", deviceId, code, centralType);
        this.handler = handler;
        start();
    }

    @Override
    void onAnswer(String status, JSONObject answer) {
        if (OK.equals(status))
            handler.PushUnregisterSuccess(deviceId);
        else
            handler.PushUnregisterFail(deviceId);
    }

    @Override
    void onFailure(String cause) {
        handler.PushUnregisterFail(deviceId);
    }
}
