/*
 * Finds cameras on the local network with a single discovery probe: one UDP message tagged with a
 * fresh random UUID goes to the configured group and port, and replies are collected until none
 * arrives for 2000 ms. Each reply is parsed from the start three times, once to check that it
 * answers this probe's UUID, once to read its service addresses and once to read the camera name
 * from its scopes. All three use createPacketParser and skipTo. A reply that fails any step is
 * skipped without ending the listen loop, and the result lists the devices built from the replies
 * that passed.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.util.IOUtils;

public class OnvifDiscoverer {

    private static final String TAG = "ONVIF_DISCOVERER";

    /**
     * Local port the socket binds to, separate from broadcastPort, which is only the destination.
     * If this port is taken, the socket cannot open and discovery returns an empty list.
     */
    private static final int BROADCAST_PORT = 3702;

    private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ONVIF_NS = "http://www.onvif.org/ver10/network/wsdl";
    private static final String ADDR_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String DISC_NS = "http://schemas.xmlsoap.org/ws/2005/04/discovery";

    private static final String ENVELOPE_TAG = "Envelope";

    // Where the probe goes (multicast group and port), from the discovery settings.
    private final String broadcastHost;
    private final int broadcastPort;

    OnvifDiscoverer(String broadcastHost, int broadcastPort) {
        this.broadcastHost = broadcastHost;
        this.broadcastPort = broadcastPort;
    }

    List<OnvifDevice> discoverLocalDevices() {
        List<OnvifDevice> localDevices = new ArrayList<>();

        // Try-with-resources closes the socket on every exit path, including the IOException path,
        // which still returns whatever was collected.
        try (DatagramSocket s = new DatagramSocket(BROADCAST_PORT)) {
            UUID uuid = UUID.randomUUID();
            byte[] message = buildDiscoverMessage(uuid);

            s.setSoTimeout(2000);

            // send packet
            s.send(new DatagramPacket(message, message.length, InetAddress.getByName(broadcastHost), broadcastPort));
            Log.d(TAG, "Sent ONVIF discovery to " + broadcastHost);

            // One buffer is reused for every reply. The helpers read only the first getLength()
            // bytes, so leftovers from a longer earlier reply are never parsed; bytes beyond 10240
            // in a reply are cut off.
            byte[] receivedData = new byte[10240];

            // read packet
            while (true) {
                try {
                    DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
                    // Blocks until a packet arrives or 2000 ms pass. The timer restarts on each
                    // call, so listening goes on as long as replies keep arriving within 2000 ms
                    // of each other.
                    s.receive(receivedPacket);

                    // Interruption is checked only after a packet arrives; on a quiet network the
                    // loop ends through the timeout instead.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    Log.d(TAG, "Received ONVIF discovery response: " + receivedPacket.getLength() + " bytes");

                    if (validateResponseId(receivedPacket, uuid)) {
                        String[] addresses = findAddresses(receivedPacket);
                        // May be null when every address is bracketed; the URL constructor below
                        // then throws, and the generic catch skips this reply.
                        String cameraAddress = findFirstIPv4Address(addresses);
                        String cameraName = findCameraName(receivedPacket);

                        Log.d(TAG, "Response ID matched sent message, adding address to found cameras list: " +
                                cameraName + ", " + cameraAddress);

                        localDevices.add(new OnvifDevice(cameraName, new URL(cameraAddress)));
                    } else {
                        Log.w(TAG, "Response ID did not matched sent message, ignoring");
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "No more responses for 2000 ms, stop listening");
                    // We have waited long enough.
                    break;
                } catch (Exception e) {
                    // Unchecked failures from the helpers, such as a bad UUID string or an
                    // unusable address, also land here and skip only this reply.
                    Log.e(TAG, "Exception while listening for response, skipping");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception during ONVIF discovery");
        }

        return localDevices;
    }

    private boolean validateResponseId(DatagramPacket response, UUID uuid) {
        boolean result;
        InputStream packetIS = createPacketIS(response);
        try {
            XmlPullParser parser = createPacketParser(packetIS);
            skipTo(parser, ADDR_NS, "RelatesTo");
            String responseMessageIdUUID = parser.nextText();
            // substring(5) strips the "uuid:" prefix that buildDiscoverMessage puts on the
            // MessageID. A value that is too short or not a UUID throws an unchecked exception
            // that is not caught here, so the listen loop skips the reply.
            result = uuid.equals(UUID.fromString(responseMessageIdUUID.substring(5)));
        } catch (XmlPullParserException | IOException e) {
            result = false;
            Log.e(TAG, "Exception while parsing response for message UUID");
        } finally {
            IOUtils.closeQuietly(packetIS);
        }
        return result;
    }

    private String[] findAddresses(DatagramPacket response) {
        InputStream packetIS = createPacketIS(response);
        try {
            XmlPullParser parser = createPacketParser(packetIS);
            skipTo(parser, DISC_NS, "XAddrs");
            String addresses = parser.nextText();
            // Addresses are split on single spaces; a missing XAddrs element or a parse error
            // gives an empty array.
            return addresses.split(" ");
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Exception while parsing response for discover addresses");
        } finally {
            IOUtils.closeQuietly(packetIS);
        }
        return new String[0];
    }

    private String findCameraName(DatagramPacket response) {
        InputStream packetIS = createPacketIS(response);
        try {
            XmlPullParser parser = createPacketParser(packetIS);
            skipTo(parser, DISC_NS, "Scopes");
            String scopes = parser.nextText();
            // The first scope with the name prefix wins, and only %20 is decoded, so other percent
            // escapes stay as they are. No matching scope, or a parse failure, gives an empty
            // name.
            for (String scope : scopes.split(" ")) {
                if (scope.startsWith("onvif://www.onvif.org/name/")) {
                    int nameIndex = "onvif://www.onvif.org/name/".length();
                    return scope.substring(nameIndex).replace("%20", " ");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Exception while parsing response for discover addresses");
        } finally {
            IOUtils.closeQuietly(packetIS);
        }
        return "";
    }

    private InputStream createPacketIS(DatagramPacket response) {
        // Bounded by getLength() so only this reply's bytes are read from the shared buffer.
        return new ByteArrayInputStream(response.getData(), 0, response.getLength());
    }

    private XmlPullParser createPacketParser(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);

        // The root element must be the SOAP Envelope
        parser.nextTag();
        // Anything other than a SOAP Envelope as root throws here, so every helper rejects the
        // packet before searching it.
        parser.require(XmlPullParser.START_TAG, SOAP_NS, ENVELOPE_TAG);

        return parser;
    }

    private void skipTo(XmlPullParser parser, String namespace, String tagName) throws IOException,
                                                                                       XmlPullParserException {
        // Walks forward through every event at any depth until a start tag matches both namespace
        // and local name, leaving the parser on that tag so nextText can read its text. Reaching
        // the end of the document throws, which the callers turn into their fallback values.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                String nspace = parser.getNamespace();
                String name = parser.getName();

                if (namespace.equals(nspace) && tagName.equals(name)) {
                    // Found tag
                    return;
                }
            }
        }

        throw new XmlPullParserException("Tag " + namespace + ":" + tagName + " not found.");
    }

    private String findFirstIPv4Address(String[] addresses) {
        for (String address : addresses) {
            // Bracketed entries are treated as IPv6 literals. The first entry without a bracket is
            // returned as it is, whatever its form.
            if (!address.contains("[")) {
                // No IPv6 addresses.
                return address;
            }
        }
        return null;
    }

    private byte[] buildDiscoverMessage(UUID uuid) throws IOException {
        XmlSerializer s = Xml.newSerializer();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        s.setOutput(os, "UTF-8");
        s.startDocument("UTF-8", true);
        s.setPrefix("onvif", ONVIF_NS); // prefix used in the Types value below
        // The header carries the action, a MessageID built from the UUID that replies must echo in
        // RelatesTo, an anonymous ReplyTo and the To. The body is a Probe limited to network video
        // transmitters.
        s.startTag(SOAP_NS, ENVELOPE_TAG).startTag(SOAP_NS, "Header").startTag(ADDR_NS, "Action").attribute(SOAP_NS,
                "mustUnderstand", "1").text(DISC_NS + "/Probe").endTag(ADDR_NS, "Action").startTag(ADDR_NS,
                "MessageID").text("uuid:" + uuid.toString()).endTag(ADDR_NS, "MessageID").startTag(ADDR_NS,
                "ReplyTo").startTag(ADDR_NS, "Address").text(ADDR_NS + "/role/anonymous").endTag(ADDR_NS,
                "Address").endTag(ADDR_NS, "ReplyTo").startTag(ADDR_NS, "To").attribute(SOAP_NS,
                "mustUnderstand", "1").text("urn:schemas-xmlsoap-org:ws:2005:04:discovery").endTag(ADDR_NS,
                "To").endTag(SOAP_NS, "Header").startTag(SOAP_NS, "Body").startTag(DISC_NS, "Probe").startTag(DISC_NS,
                "Types").text("onvif:NetworkVideoTransmitter")
                .endTag(DISC_NS, "Types").endTag(DISC_NS, "Probe").endTag(SOAP_NS, "Body").endTag(SOAP_NS,
                ENVELOPE_TAG);

        s.endDocument();
        // The bytes are UTF-8, matching the encoding declared in the document header.
        return os.toByteArray();
    }

}
