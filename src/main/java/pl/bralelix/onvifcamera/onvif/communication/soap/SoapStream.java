/*
 * GetStreamUri request that asks for an RTP unicast stream over RTSP for one profile token, plus a
 * parser that returns the URI from the answer.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GetStreamUri: the RTSP URI of one profile (unicast, RTSP transport).
 */
public class SoapStream extends SoapMessage {

    @Override
    protected String createBody(String profileToken) {
        // The token is XML-escaped, so characters such as & or < in it keep the body well-formed.
        return "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>"
                + "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
                + "<trt:ProfileToken>" + escape(profileToken) + "</trt:ProfileToken></trt:GetStreamUri>";
    }

    @Override
    protected String responseNamespace() {
        return MEDIA_NS;
    }

    @Override
    protected String responseTag() {
        return "GetStreamUriResponse";
    }

    /** The stream URI, or null when the answer holds none. */
    public String getStreamsFromResponse(String responseBody) {
        try {
            XmlPullParser parser = createParser(responseBody);
            // Takes the first schema Uri element after MediaUri.
            if (skipTo(parser, MEDIA_NS, "MediaUri") && skipTo(parser, SCHEMA_NS, "Uri")) {
                return parser.nextText().trim();
            }
        } catch (XmlPullParserException | IOException ignored) {
        }
        // Also returned for malformed XML.
        return null;
    }
}
