// Stand-in for a camera's RTSP server (the peer the app's players open). It answers OPTIONS and
// DESCRIBE for the streams it is given, describing each in SDP: a video track with its size
// (a=x-dimensions) and, where the stream has one, an audio track. A stream with credentials
// wants them as RTSP Basic authorization and answers 401 otherwise. It sends no media.
package stubs.onvif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers RTSP requests on a listening socket, one daemon thread per connection, and describes in
 * SDP the streams registered with addStream. Unlike a real camera it handles only OPTIONS and
 * DESCRIBE and answers 501 to SETUP, PLAY and every other method, so no session is ever set up and
 * no RTP media is sent.
 */
public class RtspPeer implements AutoCloseable {

    /** One stream: its picture size and whether it has an audio track. */
    public static class StreamSpec {
        final int width;
        final int height;
        final boolean audio;

        public StreamSpec(int width, int height, boolean audio) {
            this.width = width;
            this.height = height;
            this.audio = audio;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, StreamSpec> streams = new LinkedHashMap<>();
    private final String user;
    private final String password;

    public RtspPeer(String host, int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread thread = new Thread(this::acceptLoop, "rtsp-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public void addStream(String pathAndQuery, StreamSpec spec) {
        streams.put(pathAndQuery, spec);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "rtsp-peer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                    }
                }
                out.write(answer(requestLine, headers).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private String answer(String requestLine, Map<String, String> headers) {
        String[] parts = requestLine.split(" ");
        String cseq = headers.getOrDefault("cseq", "0");
        if (parts.length < 3) {
            return status(400, "Bad Request", cseq, "");
        }
        if ("OPTIONS".equals(parts[0])) {
            // Public lists only these two methods, where an RTSP server that streams would also
            // list SETUP, PLAY and TEARDOWN.
            return status(200, "OK", cseq, "Public: OPTIONS, DESCRIBE\r\n");
        }
        if (!"DESCRIBE".equals(parts[0])) {
            return status(501, "Not Implemented", cseq, "");
        }
        String url = parts[1];
        int slash = url.indexOf('/', "rtsp://".length());
        StreamSpec spec = streams.get(slash < 0 ? "/" : url.substring(slash));
        if (spec == null) {
            return status(404, "Not Found", cseq, "");
        }
        if (user != null && !("Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8))).equals(headers.get("authorization"))) {
            return status(401, "Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"camera\"\r\n");
        }
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + serverSocket.getInetAddress().getHostAddress() + "\r\ns=Stream\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=x-dimensions:" + spec.width + "," + spec.height
                + "\r\na=control:track1\r\n"
                + (spec.audio ? "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 PCMA/8000\r\na=control:track2\r\n" : "");
        byte[] body = sdp.getBytes(StandardCharsets.UTF_8);
        return status(200, "OK", cseq, "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\nContent-Length: "
                + body.length + "\r\n") + sdp;
    }

    private static String status(int code, String reason, String cseq, String headers) {
        return "RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
