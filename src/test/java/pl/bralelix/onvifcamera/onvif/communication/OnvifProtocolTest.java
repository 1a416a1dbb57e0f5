/*
 * Exercises the ONVIF client against canned SOAP texts and live loopback peers: the parsers for
 * capabilities, profiles and stream URIs, the authorization check, a full stream fetch from a stub
 * camera, and WS-Discovery over UDP. Each test gets a fresh stub camera with two profiles, which
 * is released after it. The discovery test runs its own responder thread, which answers the probe
 * once with a foreign message id and once with the probe's own.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.Stream;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapCapabilities;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapProfile;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapStream;
import stubs.onvif.OnvifCamera;

/** The rules the ONVIF calls and the discovery answer parsing rest on. */
@RunWith(RobolectricTestRunner.class)
public class OnvifProtocolTest {

    /**
     * Opens a SOAP 1.2 envelope up to the open Body and binds the device, media and schema
     * namespaces to tds, trt and tt; each test appends a body and closes it.
     */
    private static final String ENV = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body>";

    private OnvifCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = new OnvifCamera("Front Door", "admin", "secret", "127.0.0.1", 0, "127.0.0.1", 0, "10.1.2.3:8554");
        // Profiles are added main first, then sub, and main's path carries a query with two
        // parameters, so the fetch test can check both order and query.
        camera.addProfile(new OnvifCamera.Profile("main", "/stream/main?channel=1&x=2"));
        camera.addProfile(new OnvifCamera.Profile("sub", "/stream/sub"));
    }

    @After
    public void tearDown() {
        camera.close();
    }

    @Test
    public void responsesAreReadByNamespaceWhateverThePrefix() {
        // Renames the schema prefix tt to x in the declaration and in the elements, so only the
        // namespace URI still ties those elements to the schema.
        String capabilities = ENV.replace("tt:", "x:").replace("xmlns:tt", "xmlns:x") + "<tds:GetCapabilitiesResponse>"
                + "<tds:Capabilities><x:Analytics><x:XAddr>http://h/onvif/Analytics</x:XAddr></x:Analytics>"
                + "<x:Media><x:XAddr>http://h/onvif/Media</x:XAddr></x:Media></tds:Capabilities>"
                + "</tds:GetCapabilitiesResponse></s:Body></s:Envelope>";
        SoapCapabilities soapCapabilities = new SoapCapabilities();
        assertTrue(soapCapabilities.checkIfCorrect(capabilities));
        // Analytics comes first and also has an XAddr; the expected value shows that the Media one
        // is picked, not the first XAddr found.
        assertEquals("http://h/onvif/Media", soapCapabilities.getCapabilitiesFromResponse(capabilities));

        String profiles = ENV + "<trt:GetProfilesResponse><trt:Profiles token=\"a\"/><trt:Profiles token=\"b\">"
                + "<tt:Name>b</tt:Name></trt:Profiles></trt:GetProfilesResponse></s:Body></s:Envelope>";
        // Tokens are taken from the attribute, both from an empty element and from one with
        // children, in document order.
        assertEquals(List.of("a", "b"), new SoapProfile().getProfilesFromResponse(profiles));
        // A profiles response is not a stream response, so the stream parser rejects it.
        assertFalse(new SoapStream().checkIfCorrect(profiles));

        String stream = ENV + "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://h/s?a=1&amp;b=2</tt:Uri>"
                + "</trt:MediaUri></trt:GetStreamUriResponse></s:Body></s:Envelope>";
        // The escaped ampersand is returned decoded.
        assertEquals("rtsp://h/s?a=1&b=2", new SoapStream().getStreamsFromResponse(stream));
        // With no Uri element, the parser yields null.
        assertNull(new SoapStream().getStreamsFromResponse(profiles));
    }

    @Test
    public void refusalsAndFaultsCountAsNotAuthorized() {
        SoapProfile soap = new SoapProfile();
        // An empty reply does not count as success.
        assertFalse(soap.checkIfAuthorized(""));
        // A SOAP fault whose subcode is NotAuthorized is refused as well.
        assertFalse(soap.checkIfAuthorized(ENV + "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode>"
                + "<s:Value>ter:NotAuthorized</s:Value></s:Subcode></s:Code></s:Fault></s:Body></s:Envelope>"));
        // An empty but non-fault response is accepted.
        assertTrue(soap.checkIfAuthorized(ENV + "<trt:GetProfilesResponse/></s:Body></s:Envelope>"));
    }

    @Test
    public void streamsAreReadWithTheDigestAndPointAtTheDeviceHost() throws Exception {
        // The fetch goes through the stub's device service URL with the stub's own credentials, so
        // it succeeds only when the digest login is accepted.
        List<Stream> streams = new Onvif().fetchStreams(new URL(camera.getDeviceServiceUrl()), "admin", "secret");

        assertEquals(2, streams.size());
        // Streams keep the order of the profiles and carry their tokens.
        assertEquals("main", streams.get(0).getProfileToken());
        // host taken from the media service, the stream's own port and query kept
        assertEquals("rtsp://127.0.0.1:8554/stream/main?channel=1&x=2", streams.get(0).getUri().toString());
        assertEquals("rtsp://127.0.0.1:8554/stream/sub", streams.get(1).getUri().toString());
    }

    @Test
    public void discoveryKeepsOnlyAnswersToItsProbe() throws Exception {
        // another probe's answer is ignored; an IPv6 address is skipped for the next one
        List<OnvifDevice> devices;
        // The responder is bound to loopback on a port the system picks, and try-with-resources
        // closes it after the discovery call and the join.
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // It answers on another thread because discoverLocalDevices does not return until it
            // has gathered its list on this one.
            Thread thread = new Thread(() -> answerTwice(responder));
            thread.start();
            // The probe goes to the responder's port, and the replies go back to the probe's
            // source address.
            devices = new Onvif().discoverLocalDevices("127.0.0.1", responder.getLocalPort());
            // The wait is bounded so a stuck responder cannot hang the test.
            thread.join(5000);
        }
        assertEquals(1, devices.size());
        // The match's scopes hold only a type, and the device name comes out empty.
        assertEquals("", devices.get(0).getName());
        assertEquals("http://127.0.0.1:1/onvif/device_service", devices.get(0).getUrl().toString());
    }

    private static void answerTwice(DatagramSocket socket) {
        try {
            // 4096 bytes hold the probe; a longer datagram would be cut off by receive.
            byte[] buffer = new byte[4096];
            DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
            // If no probe arrives within 5 s, receive throws and the thread ends.
            socket.setSoTimeout(5000);
            socket.receive(probe);
            // Pulls the probe's MessageID value so the second answer can relate to it; only the
            // bytes actually received are decoded.
            Matcher id = Pattern.compile("MessageID[^>]*>(uuid:[^<]+)<")
                    .matcher(new String(buffer, 0, probe.getLength(), StandardCharsets.UTF_8));
            id.find();
            // The first answer relates to another message id and the second to the probe's; the
            // expected single device shows that only the second is kept.
            for (String relatesTo : new String[]{"uuid:00000000-0000-0000-0000-000000000000", id.group(1)}) {
                byte[] answer = ("<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                        + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                        + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><e:Header><a:RelatesTo>"
                        + relatesTo + "</a:RelatesTo></e:Header><e:Body><d:ProbeMatches><d:ProbeMatch>"
                        + "<d:Scopes>onvif://www.onvif.org/type/video</d:Scopes><d:XAddrs>http://[fe80::1]/onvif/device_service"
                        + " http://127.0.0.1:1/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches>"
                        + "</e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8);
                // Each answer goes back to the address and port the probe came from.
                socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
            }
        } catch (Exception e) {
            // This is thrown on the responder thread, so it does not fail the test by itself; it
            // shows up through the device assertions.
            throw new AssertionError(e);
        }
    }
}
