/*
 * GetCapabilities request limited to the Media category, plus a parser that pulls the media
 * service address out of the answer.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GetCapabilities: where the device's media service is.
 */
public class SoapCapabilities extends SoapMessage {

    @Override
    protected String createBody(String param) {
        return "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>";
    }

    @Override
    protected String responseNamespace() {
        return DEVICE_NS;
    }

    @Override
    protected String responseTag() {
        return "GetCapabilitiesResponse";
    }

    /** The media service XAddr, or null when the answer names none. */
    public String getCapabilitiesFromResponse(String responseBody) {
        try {
            XmlPullParser parser = createParser(responseBody);
            // Media is found first and then the first XAddr after it, so an XAddr of another
            // category earlier in the answer is not taken.
            if (skipTo(parser, SCHEMA_NS, "Media") && skipTo(parser, SCHEMA_NS, "XAddr")) {
                // Trimmed because the address text may be padded with whitespace.
                return parser.nextText().trim();
            }
        } catch (XmlPullParserException | IOException ignored) {
        }
        // Also returned when the answer is not well-formed XML.
        return null;
    }
}
