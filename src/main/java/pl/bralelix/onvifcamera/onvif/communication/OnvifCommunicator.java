/*
 * Talks SOAP over HTTP POST to one device with one set of credentials, and turns the replies into
 * a media service URL, a list of profile tokens and a stream URI per profile. Each step builds a
 * message with its SOAP helper, sends it through callSoap, then checks authorization, checks the
 * shape of the reply and extracts the value. The useDigestSoapAuth flag is state shared by all
 * steps: the first unauthorized reply with both credentials present turns it on and that step is
 * retried once. The flag is never reset, so later calls on the same instance keep using digest
 * auth.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import pl.bralelix.onvifcamera.onvif.communication.soap.SoapCapabilities;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapProfile;
import pl.bralelix.onvifcamera.onvif.communication.soap.SoapStream;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifTimeoutException;

public class OnvifCommunicator {

    private final String TAG = "ONVIF_COMMUNICATOR";

    private final String user;
    private final String pass;

    /**
     * Starts false and is set to true at most once per instance, by whichever step first gets an
     * unauthorized reply while both credentials are non-empty.
     */
    private boolean useDigestSoapAuth = false;

    /**
     * Null credentials become empty strings, so the isEmpty and equals checks in the other methods
     * need no null guard.
     */
    public OnvifCommunicator(String user, String pass) {
        if (user == null) {
            user = "";
        }
        this.user = user;
        if (pass == null) {
            pass = "";
        }
        this.pass = pass;
    }

    URL getMediaUrl(URL serviceUrl) throws OnvifAuthorizationException, OnvifSoapException, OnvifTimeoutException {
        Log.v(TAG, "getMediaUrl()");
        SoapCapabilities capabilities = new SoapCapabilities();
        String responseBody = callSoap(serviceUrl, capabilities.createSoapMessage(null, useDigestSoapAuth, user, pass));
        // An unauthorized reply is retried once with digest SOAP auth when both user and password
        // are present. With an empty user or password, or with digest already on, it fails with
        // OnvifAuthorizationException. The recursion is at most one level deep because the flag is
        // set before the recursive call.
        if (!capabilities.checkIfAuthorized(responseBody)) {
            // incorrect credentials
            if (user.isEmpty() || pass.isEmpty()) {
                // no credentials to try
                throw new OnvifAuthorizationException();
            } else {
                if (useDigestSoapAuth) {
                    throw new OnvifAuthorizationException();
                } else {
                    useDigestSoapAuth = true;
                    return getMediaUrl(serviceUrl);
                }
            }
        } else if (!capabilities.checkIfCorrect(responseBody)) {
            throw new OnvifSoapException("Incorrect Capabilities SOAP response");
        } else {
            String mediaServiceUrl = capabilities.getCapabilitiesFromResponse(responseBody);
            if (mediaServiceUrl != null) {
                try {
                    // keep the service URL's protocol and authority, take only the path from the response
                    return new URL(String.format("%s://%s%s", serviceUrl.getProtocol(), serviceUrl.getAuthority(), new URL(mediaServiceUrl).getPath()));
                } catch (Exception e) {
                    // A malformed reported address is logged and reported, and the method falls
                    // through to return null.
                    Log.w(TAG, "Exception in GetCapabilities SOAP request processing");
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        // Null means no usable media address, and the caller then returns no streams.
        return null;
    }

    List<String> getProfiles(URL mediaServiceUrl) throws OnvifAuthorizationException, OnvifSoapException, OnvifTimeoutException {
        Log.v(TAG, "getProfiles()");
        SoapProfile profile = new SoapProfile();
        String responseBody = callSoap(mediaServiceUrl, profile.createSoapMessage(null, useDigestSoapAuth, user, pass));
        // Same once-only digest retry as getMediaUrl; if an earlier step already enabled digest,
        // an unauthorized reply here fails at once.
        if (!profile.checkIfAuthorized(responseBody)) {
            // incorrect credentials
            Log.d(TAG, "getProfiles(): NotAuthorized");
            if (user.isEmpty() || pass.isEmpty()) {
                throw new OnvifAuthorizationException();
            } else {
                if (useDigestSoapAuth) {
                    throw new OnvifAuthorizationException();
                } else {
                    useDigestSoapAuth = true;
                    return getProfiles(mediaServiceUrl);
                }
            }
        } else if (!profile.checkIfCorrect(responseBody)) {
            throw new OnvifSoapException("Incorrect Profiles SOAP response");
        } else {
            return profile.getProfilesFromResponse(responseBody);
        }
    }

    URI getStreamUri(URL mediaServiceUrl, String profileToken) throws OnvifAuthorizationException,
                                                                      OnvifSoapException,
                                                                      OnvifTimeoutException {
        Log.v(TAG, "getStreamUri()");
        SoapStream stream = new SoapStream();
        String responseBody = callSoap(mediaServiceUrl, stream.createSoapMessage(profileToken, useDigestSoapAuth, user, pass));
        // Same once-only digest retry as the other steps, sharing the same flag.
        if (!stream.checkIfAuthorized(responseBody)) {
            // incorrect credentials
            if (user.isEmpty() || pass.isEmpty()) {
                throw new OnvifAuthorizationException();
            } else {
                if (useDigestSoapAuth) {
                    throw new OnvifAuthorizationException();
                } else {
                    useDigestSoapAuth = true;
                    return getStreamUri(mediaServiceUrl, profileToken);
                }
            }
        } else if (!stream.checkIfCorrect(responseBody)) {
            throw new OnvifSoapException("Incorrect Stream SOAP response");
        } else {
            String streamUri = stream.getStreamsFromResponse(responseBody);
            if (streamUri != null) {
                Log.d(TAG, "Stream URI (original host): " + streamUri);
                // might be wrong host
                try {
                    URI u = new URI(streamUri);
                    String host;
                    if (u.getPort() > -1) {
                        host = mediaServiceUrl.getHost() + ":" + u.getPort();
                    } else {
                        host = mediaServiceUrl.getAuthority();
                    }
                    // The scheme is lowercased with a fixed locale so the result does not depend
                    // on the device language; path, query and fragment are carried over from the
                    // reported URI.
                    return new URI(u.getScheme().toLowerCase(Locale.US), host, u.getPath(), u.getQuery(), u.getFragment());
                } catch (URISyntaxException e) {
                    // A URI that cannot be parsed or rebuilt is logged and reported, and null is
                    // returned.
                    e.printStackTrace();
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ignored) {

                    }
                }
            }

            return null;
        }
    }

    // Low-level utils

    /***
     * Perform a HTTP POST request with SOAP body.
     * @param urlToPost URL to POST request to
     * @param soapMessage SOAP message to use as POST body
     * @return POST body response
     */
    private String callSoap(URL urlToPost, String soapMessage) throws OnvifTimeoutException {
        // perform POST request
        StringBuilder result = new StringBuilder(2048);
        try {
            Log.v(TAG, "SOAP POST " + urlToPost.toString());
            HttpURLConnection conn = (HttpURLConnection) urlToPost.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/soap+xml");
            String token;
            // The Basic header is added only when both user and password are non-empty, and then
            // it goes on every request, including requests that also use digest SOAP auth.
            if (!"".equals(user) && !"".equals(pass)) {
                token = user + ":" + pass;
                conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(token.getBytes(), Base64.NO_WRAP)));
            }
            // Connecting and each read get their own 2000 ms limit. Exceeding either surfaces as
            // SocketTimeoutException and becomes OnvifTimeoutException, the only failure the
            // caller retries.
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(2000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            try {
                w.write(soapMessage);
                w.flush();
            } finally {
                w.close();
            }

            // Sends the request and waits for the status line.
            int code = conn.getResponseCode();
            Log.v(TAG, "Response code: " + code);

            // read response
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the reply are lost.
                    result.append(line);
                }
            } finally {
                r.close();
            }

            Log.v(TAG, result.toString());

            // A body read under any status other than 200 is discarded, and an empty string is
            // returned instead.
            if (code == HttpURLConnection.HTTP_OK) {
                return result.toString();
            } else {
                return "";
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Timeout exception during SOAP request");
            throw new OnvifTimeoutException(e);
        } catch (InterruptedIOException e) {
            // restore the interrupted flag
            Thread.currentThread().interrupt();
            // This catch must stay after the SocketTimeoutException one, because that type extends
            // InterruptedIOException. Any other interrupted I/O returns an empty string without
            // being reported.
            return "";
        } catch (Exception e) {
            Log.e(TAG, "Exception during SOAP request: " + e.getMessage());
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {

            }
            // Every other failure, connection errors included, is logged, reported and turned into
            // an empty string instead of an exception.
            return "";
        }
    }

}
