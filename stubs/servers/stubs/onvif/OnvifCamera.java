// Stand-in for an ONVIF network camera, as the app's camera code talks to it: it answers the
// WS-Discovery probe (UDP, on the address and port it is given) with a ProbeMatch naming its
// device service URL and its name, and the SOAP calls GetCapabilities (device service),
// GetProfiles and GetStreamUri (media service) over HTTP from its own list of profiles. Each
// stream URI names the RTSP peer it is given. With credentials set it accepts only a
// WS-Security UsernameToken password digest made with them; anything else gets HTTP 400 with a
// NotAuthorized fault.
package stubs.onvif;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OnvifCamera implements AutoCloseable {

    static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    static final String WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    static final String TDS = "http://www.onvif.org/ver10/device/wsdl";
    static final String TRT = "http://www.onvif.org/ver10/media/wsdl";
    static final String TT = "http://www.onvif.org/ver10/schema";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String NS_DECL = " xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + WSA + "\" xmlns:d=\"" + WSD
            + "\" xmlns:tds=\"" + TDS + "\" xmlns:trt=\"" + TRT + "\" xmlns:tt=\"" + TT + "\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\"";

    /** One media profile: its token and the path (with query) of its stream on the RTSP peer. */
    public static class Profile {
        final String token;
        final String pathAndQuery;

        public Profile(String token, String pathAndQuery) {
            this.token = token;
            this.pathAndQuery = pathAndQuery;
        }
    }

    private final String name;
    private final String user;
    private final String password;
    private final String httpHost;
    private final String rtspAuthority;
    private final List<Profile> profiles = new ArrayList<>();
    private final HttpServer httpServer;
    private final DatagramSocket discoverySocket;

    /**
     * @param discoveryHost address the probe is awaited on (a multicast group is joined)
     * @param rtspAuthority host:port of the RTSP peer named in stream URIs
     */
    public OnvifCamera(String name, String user, String password, String httpHost, int httpPort,
                       String discoveryHost, int discoveryPort, String rtspAuthority) throws IOException {
        this.name = name;
        this.user = user;
        this.password = password;
        this.httpHost = httpHost;
        this.rtspAuthority = rtspAuthority;

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(httpHost), httpPort), 0);
        httpServer.createContext("/onvif/", this::handleSoap);
        httpServer.start();

        InetAddress discoveryAddress = InetAddress.getByName(discoveryHost);
        if (discoveryAddress.isMulticastAddress()) {
            MulticastSocket socket = new MulticastSocket(discoveryPort);
            socket.joinGroup(discoveryAddress);
            discoverySocket = socket;
        } else {
            discoverySocket = new DatagramSocket(discoveryPort, discoveryAddress);
        }
        Thread thread = new Thread(this::discoveryLoop, "onvif-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public void addProfile(Profile profile) {
        profiles.add(profile);
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getDiscoveryPort() {
        return discoverySocket.getLocalPort();
    }

    public String getDeviceServiceUrl() {
        return "http://" + httpHost + ":" + getHttpPort() + "/onvif/device_service";
    }

    // WS-Discovery

    private void discoveryLoop() {
        byte[] buffer = new byte[10240];
        while (!discoverySocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(packet);
                byte[] answer = answerProbe(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (answer != null) {
                    discoverySocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (discoverySocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** The ProbeMatches answer to a Probe, or null for anything else. */
    byte[] answerProbe(byte[] message) {
        Document doc = parse(message);
        // Any Probe is answered, whatever Types or Scopes it asks for, whereas under WS-Discovery
        // a service replies only when its types and scopes match those of the probe.
        if (doc == null || first(doc, WSD, "Probe") == null || first(doc, WSA, "MessageID") == null) {
            return null;
        }
        String messageId = first(doc, WSA, "MessageID").getTextContent().trim();
        // The endpoint address is one fixed URN shared by every instance, where a WS-Discovery
        // device gives its own stable, unique one, and MetadataVersion is always 1.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope" + NS_DECL + "><s:Header>"
                + "<a:Action>" + WSD + "/ProbeMatches</a:Action>"
                + "<a:RelatesTo>" + escape(messageId) + "</a:RelatesTo>"
                + "<a:To>" + WSA + "/role/anonymous</a:To></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<a:EndpointReference><a:Address>urn:uuid:stand-in-camera</a:Address></a:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                + escape(name.replace(" ", "%20")) + "</d:Scopes>"
                + "<d:XAddrs>" + getDeviceServiceUrl() + "</d:XAddrs>"
                + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    // SOAP over HTTP

    private void handleSoap(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String body;
        Document doc = parse(request);
        Element operation = doc == null ? null : firstChildElement(first(doc, SOAP, "Body"));
        if (operation == null) {
            code = 400;
            body = fault("s:Sender", "ter:WellFormed");
        } else if (!authorized(doc)) {
            code = 400;
            body = fault("s:Sender", "ter:NotAuthorized");
        } else {
            body = answerOperation(operation);
            if (body == null) {
                // SOAP 1.2 over HTTP sends Receiver faults with status 500, but this stub sends
                // them with 400.
                code = 400;
                body = fault("s:Receiver", "ter:ActionNotSupported");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answerOperation(Element operation) {
        String op = operation.getLocalName();
        StringBuilder sb = new StringBuilder();
        if ("GetCapabilities".equals(op) && TDS.equals(operation.getNamespaceURI())) {
            // Any Category in the request is ignored and only the Media address comes back,
            // whereas an ONVIF device answers GetCapabilities with the categories asked for.
            sb.append("<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>http://")
                    .append(httpHost).append(':').append(getHttpPort()).append("/onvif/Media</tt:XAddr>")
                    .append("</tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>");
        } else if ("GetProfiles".equals(op) && TRT.equals(operation.getNamespaceURI())) {
            sb.append("<trt:GetProfilesResponse>");
            for (Profile p : profiles) {
                sb.append("<trt:Profiles token=\"").append(escape(p.token)).append("\" fixed=\"true\"><tt:Name>")
                        .append(escape(p.token)).append("</tt:Name></trt:Profiles>");
            }
            sb.append("</trt:GetProfilesResponse>");
        } else if ("GetStreamUri".equals(op) && TRT.equals(operation.getNamespaceURI())) {
            // Any StreamSetup in the request, such as stream type or transport, is ignored, so the
            // same URI comes back whatever is asked for.
            Element token = first(operation, TRT, "ProfileToken");
            Profile profile = null;
            for (Profile p : profiles) {
                if (token != null && p.token.equals(token.getTextContent().trim())) {
                    profile = p;
                }
            }
            if (profile == null) {
                // This fault is returned like an ordinary answer and so goes out with status 200,
                // although SOAP 1.2 over HTTP sends Sender faults with 400.
                return fault("s:Sender", "ter:NoProfile");
            }
            sb.append("<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>")
                    .append(escape("rtsp://" + rtspAuthority + profile.pathAndQuery))
                    .append("</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>")
                    .append("</trt:MediaUri></trt:GetStreamUriResponse>");
        } else {
            return null;
        }
        return envelope(sb.toString());
    }

    /** True without credentials set, else only for a UsernameToken digest made with them. */
    private boolean authorized(Document doc) {
        if (user == null) {
            return true;
        }
        Element token = first(doc, WSSE, "UsernameToken");
        if (token == null) {
            return false;
        }
        Element username = first(token, WSSE, "Username");
        Element digest = first(token, WSSE, "Password");
        Element nonce = first(token, WSSE, "Nonce");
        Element created = first(token, WSU, "Created");
        if (username == null || digest == null || nonce == null || created == null
                || !user.equals(username.getTextContent().trim())) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonce.getTextContent().trim()));
            sha1.update(created.getTextContent().trim().getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest.getTextContent().trim());
        } catch (Exception e) {
            return false;
        }
    }

    private static String fault(String code, String subcode) {
        return envelope("<s:Fault><s:Code><s:Value>" + code + "</s:Value><s:Subcode><s:Value>"
                + subcode + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + subcode
                + "</s:Text></s:Reason></s:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope" + NS_DECL + "><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    private static Element first(Node node, String ns, String localName) {
        if (node == null) {
            return null;
        }
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagNameNS(ns, localName)
                : ((Element) node).getElementsByTagNameNS(ns, localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static Element firstChildElement(Element parent) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void close() {
        httpServer.stop(0);
        discoverySocket.close();
    }
}
