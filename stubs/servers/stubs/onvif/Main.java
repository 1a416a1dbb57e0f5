// Starts the stand-in ONVIF camera (stubs.onvif.OnvifCamera) and the RTSP peer its stream URIs
// name (stubs.onvif.RtspPeer), by hand:
//   --host 127.0.0.1 --http-port 8080 --rtsp-port 8554 --discovery 127.0.0.1:3703
//   --name "Stand-in camera" [--user admin --password secret]
//   --profile main:1920x1080:audio --profile sub:640x360   (token:WIDTHxHEIGHT[:audio])
// Each profile streams at rtsp://HOST:RTSP_PORT/stream/TOKEN?channel=1.
package stubs.onvif;

import java.util.ArrayList;
import java.util.List;

public class Main {

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int httpPort = 8080;
        int rtspPort = 8554;
        String discovery = "127.0.0.1:3703";
        String name = "Stand-in camera";
        String user = null;
        String password = null;
        List<String> profiles = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--rtsp-port": rtspPort = Integer.parseInt(args[i + 1]); break;
                case "--discovery": discovery = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--profile": profiles.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (profiles.isEmpty()) {
            profiles.add("main:1920x1080:audio");
            profiles.add("sub:640x360");
        }

        RtspPeer rtsp = new RtspPeer(host, rtspPort, user, password);
        int colon = discovery.lastIndexOf(':');
        OnvifCamera camera = new OnvifCamera(name, user, password, host, httpPort,
                discovery.substring(0, colon), Integer.parseInt(discovery.substring(colon + 1)),
                host + ":" + rtsp.getPort());
        for (String spec : profiles) {
            String[] p = spec.split(":");
            String[] size = p[1].split("x");
            String path = "/stream/" + p[0] + "?channel=1";
            camera.addProfile(new OnvifCamera.Profile(p[0], path));
            rtsp.addStream(path, new RtspPeer.StreamSpec(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    p.length > 2 && "audio".equals(p[2])));
        }
        System.out.println("ONVIF camera: " + camera.getDeviceServiceUrl() + ", discovery on " + discovery
                + ", RTSP peer on " + host + ":" + rtsp.getPort());
        Thread.currentThread().join();
    }
}
