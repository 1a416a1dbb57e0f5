// Stand-in for the push client library's configuration (pl.bralelix.push_client_android.PushConfig), written
// from its callers: the central types, the push server's address and this phone's push token.
package pl.bralelix.push_client_android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushConfig {

    /** Resource string holding the push server's base address, e.g. "http://127.0.0.1:8090". */
    public static final String SERVER_ADDRESS_RESOURCE = "push_server_address";

    private static final String PREFS = "push_client";
    private static final String TOKEN = "token";

    private static String serverAddress;

    public enum CentralType {
        PERFECTA
    }

    private PushConfig() {
    }

    /**
     * Overrides the address from the resource (null goes back to the resource).
     */
    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static String getServerAddress(Context context) {
        if (serverAddress != null)
            return serverAddress;
        int id = context.getResources().getIdentifier(SERVER_ADDRESS_RESOURCE, "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * The token the push server sends this phone's pushes to. Google's push service cannot be
     * reached here (the app has no Firebase project set up), so the token is an id made once per
     * install and kept in the library's preferences.
     */
    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }
}
