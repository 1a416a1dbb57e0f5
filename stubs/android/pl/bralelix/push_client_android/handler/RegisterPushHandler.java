// Stand-in for the push client library's register callback (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.handler;

/**
 * Answers of a register request, delivered on the main thread. Each gets the device id, except
 * the unexpected failure (its cause) and the wrong type (the device's central type).
 */
public interface RegisterPushHandler {

    void PushRegisterSuccess(String deviceId);

    void PushRegisterFail(String deviceId);

    void PushRegisterUnexpectedFail(String cause);

    void PushRegisterDisabled(String deviceId);

    void PushRegisterWrongCentralType(String centralType);
}
