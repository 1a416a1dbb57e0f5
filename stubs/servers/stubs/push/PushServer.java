// Stand-in for the push notification server that the push client library (pl.bralelix.push_client_android) talks
// to. It keeps the devices it knows (device id, code, central type, push enabled) and the phones registered for
// them (device id, phone token, filter), and answers POST /find, /register and /unregister (JSON in and out, the
// format of stubs/android/pl/bralelix/push_client_android/at/PushServerAT) from them. Sending the pushes is not part of it.
package stubs.push;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PushServer {

    public static final class Device {
        public final String id, code, centralType;
        public final boolean pushEnabled;

        public Device(String id, String code, String centralType, boolean pushEnabled) {
            this.id = id.toUpperCase(Locale.ROOT);
            this.code = code;
            this.centralType = centralType;
            this.pushEnabled = pushEnabled;
        }
    }

    public static final class Registration {
        public final String deviceId, token, filter;

        Registration(String deviceId, String token, String filter) {
            this.deviceId = deviceId;
            this.token = token;
            this.filter = filter;
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Keyed by device id + " " + token. */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/find", exchange -> answer(exchange, "find"));
        server.createContext("/register", exchange -> answer(exchange, "register"));
        server.createContext("/unregister", exchange -> answer(exchange, "unregister"));
    }

    public synchronized void addDevice(Device device) {
        devices.put(device.id, device);
    }

    /** Lines "deviceId code centralType pushEnabled"; blank lines and lines starting with # are skipped. */
    public void loadDevices(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\\s+");
            addDevice(new Device(fields[0], fields[1], fields[2], Boolean.parseBoolean(fields[3])));
        }
    }

    public synchronized Registration registration(String deviceId, String token) {
        return registrations.get(deviceId.toUpperCase(Locale.ROOT) + " " + token);
    }

    public synchronized Map<String, Registration> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's base address, as the app's push_server_address setting takes it. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String operation) throws IOException {
        JsonObject answer;
        int httpStatus = HttpURLConnection.HTTP_OK;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = new Gson().fromJson(in, JsonObject.class);
            answer = handle(operation, request);
            System.out.println("push server: " + operation + " " + request + " -> " + answer);
        } catch (RuntimeException e) {
            answer = new JsonObject();
            answer.addProperty("error", String.valueOf(e));
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JsonObject handle(String operation, JsonObject request) {
        String deviceId = request.get("deviceId").getAsString().toUpperCase(Locale.ROOT);
        String token = request.get("token").getAsString();
        JsonObject answer = new JsonObject();

        if (operation.equals("unregister")) {
            // The token names the phone's registration; the code is not checked, since the app also
            // unregisters devices it no longer stores, with a zero code.
            boolean removed = registrations.remove(deviceId + " " + token) != null;
            answer.addProperty("status", removed ? "OK" : "NOT_FOUND");
            return answer;
        }

        Device device = devices.get(deviceId);
        String code = request.get("code").getAsString();
        if (device == null || !device.code.equalsIgnoreCase(code)) {
            answer.addProperty("status", "NOT_FOUND");
        } else if (!device.centralType.equals(request.get("centralType").getAsString())) {
            answer.addProperty("status", "WRONG_CENTRAL_TYPE");
            answer.addProperty("centralType", device.centralType);
        } else if (operation.equals("find")) {
            answer.addProperty("status", "OK");
            answer.addProperty("pushEnabled", device.pushEnabled);
        } else if (!device.pushEnabled) {
            answer.addProperty("status", "PUSH_DISABLED");
        } else {
            registrations.put(deviceId + " " + token, new Registration(deviceId, token, request.get("filter").getAsString()));
            answer.addProperty("status", "OK");
        }
        return answer;
    }
}
