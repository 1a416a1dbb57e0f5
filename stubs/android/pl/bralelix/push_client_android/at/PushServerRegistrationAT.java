// Stand-in for the push client library's register request (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.at;

import android.content.Context;

import org.json.JSONObject;

import pl.bralelix.push_client_android.handler.RegisterPushHandler;

/**
 * Registers this phone's push token for the device with the given filter (one '0'/'1' per
 * notification type). Starts at once; the answer goes to the handler on the main thread, unless
 * the request was cancelled first.
 */
public class PushServerRegistrationAT extends PushServerAT {

    private final RegisterPushHandler handler;

    public PushServerRegistrationAT(Context context, String deviceId, String code, RegisterPushHandler handler, String filter, String centralType) {
        super(context, "register", deviceId, code, centralType);
        this.handler = handler;
        put("filter", filter);
        start();
    }

    @Override
    void onAnswer(String status, JSONObject answer) {
        switch (status) {
            case OK:
                handler.PushRegisterSuccess(deviceId);
                break;
            case NOT_FOUND:
                handler.PushRegisterFail(deviceId);
                break;
            case PUSH_DISABLED:
                handler.PushRegisterDisabled(deviceId);
                break;
            case WRONG_CENTRAL_TYPE:
                handler.PushRegisterWrongCentralType(answer.optString("centralType"));
                break;
            default:
                handler.PushRegisterUnexpectedFail("Unknown status " + status);
        }
    }

    @Override
    void onFailure(String cause) {
        handler.PushRegisterUnexpectedFail(cause);
    }
}
