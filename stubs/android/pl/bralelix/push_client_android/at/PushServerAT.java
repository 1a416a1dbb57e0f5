// Stand-in for the push client library (pl.bralelix.push_client_android): the HTTP exchange its request
// classes share. Each request is one POST of a JSON object to <push server address>/<operation>; the answer is a
// JSON object whose "status" is OK, NOT_FOUND, WRONG_CENTRAL_TYPE or PUSH_DISABLED.
package pl.bralelix.push_client_android.at;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.bralelix.push_client_android.PushConfig;

abstract class PushServerAT extends AsyncTask<Void, Void, JSONObject> {

    static final String OK = "OK";
    static final String NOT_FOUND = "NOT_FOUND";
    static final String WRONG_CENTRAL_TYPE = "WRONG_CENTRAL_TYPE";
    static final String PUSH_DISABLED = "PUSH_DISABLED";

    private static final int TIMEOUT_MS = 15000;

    protected final String deviceId;
    private final String url;
    private final JSONObject request = new JSONObject();
    private Exception failure;

    PushServerAT(Context context, String operation, String deviceId, String code, String centralType) {
        this.deviceId = deviceId;
        this.url = PushConfig.getServerAddress(context) + "/" + operation;
        put("deviceId", deviceId);
        put("code", code);
        put("centralType", centralType);
        put("token", PushConfig.getToken(context));
    }

    final void put(String name, String value) {
        try {
            request.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends the request; the subclass calls it last in its constructor. */
    final void start() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Push server answered HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            failure = e;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected final void onPostExecute(JSONObject answer) {
        if (answer == null)
            onFailure(String.valueOf(failure));
        else
            onAnswer(answer.optString("status"), answer);
    }

    /** Called on the main thread with the answer's status. */
    abstract void onAnswer(String status, JSONObject answer);

    /** Called on the main thread when no readable answer came. */
    abstract void onFailure(String cause);
}
