// Stand-in for the push client library's unregister callback (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.handler;

/**
 * Answers of an unregister request, delivered on the main thread.
 */
public interface UnregisterPushHandler {

    void PushUnregisterSuccess(String deviceId);

    void PushUnregisterFail(String deviceId);
}
