/*
 * Base of the ONVIF SOAP calls. createSoapMessage wraps a subclass's body in a SOAP 1.2 envelope
 * that declares the tds, trt and tt prefixes the bodies use, optionally with a WS-Security
 * UsernameToken digest header. checkIfAuthorized and checkIfCorrect then judge the answer.
 * Subclasses read values out of it with createParser and skipTo, which walk forward through the
 * document one start tag at a time.
 */
package pl.bralelix.onvifcamera.onvif.communication.soap;

import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One ONVIF SOAP 1.2 call: builds the request (with a WS-Security UsernameToken digest when asked)
 * and reads the answer. Answers arrive as one line (line breaks removed); an empty answer is what
 * the transport gives for any non-200 reply.
 */
public abstract class SoapMessage {

    /**
     * These namespace URIs are compared with parser.getNamespace(), so they must equal the
     * device's exactly; the prefixes used in the envelope do not matter.
     */
    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    static final String DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl";
    static final String MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl";
    static final String SCHEMA_NS = "http://www.onvif.org/ver10/schema";
    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    /** The body of the request; param is the profile token where the call takes one. */
    protected abstract String createBody(String param);

    /** Namespace and local name of the element a correct answer holds. */
    protected abstract String responseNamespace();

    /**
     * checkIfCorrect looks for this local name within responseNamespace().
     */
    protected abstract String responseTag();

    public String createSoapMessage(String param, boolean useDigest, String user, String pass) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<s:Envelope xmlns:s=\"").append(SOAP_NS).append("\" xmlns:tds=\"").append(DEVICE_NS)
                .append("\" xmlns:trt=\"").append(MEDIA_NS).append("\" xmlns:tt=\"").append(SCHEMA_NS).append("\">");
        sb.append("<s:Header>");
        // Without a digest the Header element stays present but empty.
        if (useDigest) {
            sb.append(createSecurityHeader(user, pass));
        }
        sb.append("</s:Header>");
        sb.append("<s:Body>").append(createBody(param)).append("</s:Body>");
        sb.append("</s:Envelope>");
        return sb.toString();
    }

    /** False when the device answered nothing (refused) or with a NotAuthorized fault. */
    public boolean checkIfAuthorized(String responseBody) {
        // Any occurrence of "NotAuthorized" anywhere in the text counts, not only inside a fault
        // element.
        return responseBody != null && !responseBody.isEmpty() && !responseBody.contains("NotAuthorized");
    }

    public boolean checkIfCorrect(String responseBody) {
        try {
            // Parse errors count as an incorrect answer instead of propagating.
            return skipTo(createParser(responseBody), responseNamespace(), responseTag());
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
    }

    static String createSecurityHeader(String user, String pass) {
        byte[] nonce = new byte[16];
        // A fresh random 16-byte nonce for each message, so each digest is computed over its own
        // input.
        new SecureRandom().nextBytes(nonce);
        // UTC with a literal Z and Locale.US, so the timestamp is written with ASCII digits
        // whatever the phone's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The same string goes into the digest and into the Created element; the device recomputes
        // the digest from the element, so the two must match byte for byte.
        String created = format.format(new Date());

        // The user name is escaped for XML; the password itself is never sent, only its digest.
        return "<wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"" + WSSE_NS + "\" xmlns:wsu=\"" + WSU_NS + "\">"
                + "<wsse:UsernameToken>"
                + "<wsse:Username>" + escape(user) + "</wsse:Username>"
                + "<wsse:Password Type=\"" + PASSWORD_DIGEST + "\">" + passwordDigest(nonce, created, pass) + "</wsse:Password>"
                + "<wsse:Nonce EncodingType=\"" + BASE64_BINARY + "\">" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
                + "<wsu:Created>" + created + "</wsu:Created>"
                + "</wsse:UsernameToken>"
                + "</wsse:Security>";
    }

    /** Base64(SHA-1(nonce + created + password)), as the UsernameToken profile defines it. */
    static String passwordDigest(byte[] nonce, String created, String pass) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The order is nonce bytes (raw, not Base64), then created, then password; any other
            // order gives a digest the device rejects.
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(pass.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        // & must be replaced first: if it went last, the & of "&lt;" would be escaped again,
        // turning "a<b" into "a&amp;lt;b" instead of "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static XmlPullParser createParser(String body) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getNamespace returns the URI, so matches do not depend on
        // the prefix the device chose.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(body));
        return parser;
    }

    /** Moves to the next start tag with this namespace and name; false at the end of the document. */
    static boolean skipTo(XmlPullParser parser, String namespace, String tag) throws XmlPullParserException, IOException {
        // The search starts at the parser's current position, so successive calls move forward
        // without revisiting a tag; after a false result the parser is at the end of the document.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && namespace.equals(parser.getNamespace()) && tag.equals(parser.getName())) {
                return true;
            }
        }
        return false;
    }
}
