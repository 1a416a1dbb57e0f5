// Stand-in for the push client library's find callback (pl.bralelix.push_client_android), written from its callers.
package pl.bralelix.push_client_android.handler;

/**
 * Answers of a find request, delivered on the main thread.
 */
public interface FindPushHandler {

    /** The device is known and the code is right; pushEnabled says whether the server sends pushes for it. */
    void PushFindSuccess(boolean pushEnabled, String body);

    /** Unknown device or wrong code. */
    void PushFindFail();

    /** The device is a central of another type, named by centralType. */
    void PushFindWrongCentralType(String centralType);

    /** No answer, or an answer that could not be read. */
    void PushFindUnexpectedFail();
}
