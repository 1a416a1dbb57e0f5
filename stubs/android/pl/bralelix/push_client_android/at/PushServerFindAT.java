// Stand-in for the push client library's find request (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.at;

import android.content.Context;

import org.json.JSONObject;

import pl.bralelix.push_client_android.handler.FindPushHandler;

/**
 * Asks the push server whether it knows the device with this code. Starts at once; the answer
 * goes to the handler on the main thread, unless the request was cancelled first.
 */
public class PushServerFindAT extends PushServerAT {

    private final FindPushHandler handler;

    public PushServerFindAT(Context context, String deviceId, String code, FindPushHandler handler, String centralType) {
        super(context, "find", deviceId, code, centralType);
        this.handler = handler;
        start();
    }

    @Override
    void onAnswer(String status, JSONObject answer) {
        switch (status) {
            case OK:
                handler.PushFindSuccess(answer.optBoolean("pushEnabled"), answer.toString());
                break;
            case NOT_FOUND:
                handler.PushFindFail();
                break;
            case WRONG_CENTRAL_TYPE:
                handler.PushFindWrongCentralType(answer.optString("centralType"));
                break;
            default:
                handler.PushFindUnexpectedFail();
        }
    }

    @Override
    void onFailure(String cause) {
        handler.PushFindUnexpectedFail();
    }
}
