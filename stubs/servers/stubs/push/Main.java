// Starts the stand-in push server (PushServer) by hand: Main [port] [devices file].
package stubs.push;

import java.nio.file.Paths;

public class Main {

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.loadDevices(Paths.get(args.length > 1 ? args[1] : "stubs/servers/stubs/push/devices.txt"));
        server.start();
        System.out.println("push server listening on " + server.address());
    }
}
