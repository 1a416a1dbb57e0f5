/*
 * GetProfiles request, plus a parser that collects the token attribute of every Profiles element
 * in the answer, in document order.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GetProfiles: the tokens of the device's media profiles.
 */
public class SoapProfile extends SoapMessage {

    @Override
    protected String createBody(String param) {
        return "<trt:GetProfiles/>";
    }

    @Override
    protected String responseNamespace() {
        return MEDIA_NS;
    }

    @Override
    protected String responseTag() {
        return "GetProfilesResponse";
    }

    public List<String> getProfilesFromResponse(String responseBody) {
        List<String> tokens = new ArrayList<>();
        try {
            XmlPullParser parser = createParser(responseBody);
            // Each call resumes past the previous match, so the loop visits every Profiles element
            // once.
            while (skipTo(parser, MEDIA_NS, "Profiles")) {
                // A Profiles element without a token is skipped.
                String token = parser.getAttributeValue(null, "token");
                if (token != null) {
                    tokens.add(token);
                }
            }
        } catch (XmlPullParserException | IOException ignored) {
        }
        // Never null: empty when nothing matched or parsing failed at once, and after a later
        // parse error it holds the tokens read before it.
        return tokens;
    }
}
