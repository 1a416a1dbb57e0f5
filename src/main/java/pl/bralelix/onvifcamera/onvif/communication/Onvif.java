/*
 * Entry point for the two camera operations: finding devices on the local network and listing one
 * device's video streams. Discovery is handed to a new discoverer on each call. Fetching streams
 * uses a single communicator for the whole sequence: look up the media service, list the profiles,
 * then request one stream URI per profile. Because it is one instance, an auth mode the
 * communicator switches to on an early call carries over to the later calls.
 */
package pl.bralelix.onvifcamera.onvif.communication;

import android.util.Log;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.Stream;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifTimeoutException;

public class Onvif {

    private static final String TAG = "ONVIF";

    public List<OnvifDevice> discoverLocalDevices(String broadcastHost, int broadcastPort) {
        return new OnvifDiscoverer(broadcastHost, broadcastPort).discoverLocalDevices();
    }

    public List<Stream> fetchStreams(URL serviceUrl, String user, String pass) throws OnvifAuthorizationException,
                                                                                      OnvifSoapException,
                                                                                      OnvifTimeoutException {
        OnvifCommunicator communicator = new OnvifCommunicator(user, pass);
        Log.d(TAG, "Service URL: " + serviceUrl.toString());

        URL mediaServiceUrl = communicator.getMediaUrl(serviceUrl);
        List<Stream> streams = new ArrayList<>();
        if (mediaServiceUrl != null) {
            Log.d(TAG, "Media Service URL: " + mediaServiceUrl.toString());

            List<String> profiles = new ArrayList<>();

            // try getting profiles a few times
            int limit = 15;
            int count = 0;
            // Only timeouts are retried, up to 15 attempts in total; authorization and SOAP errors
            // escape on the first attempt. On the 15th timeout, count equals limit and that last
            // exception is rethrown, so the loop never falls through with profiles still empty
            // because of timeouts.
            while (count < limit) {
                try {
                    profiles = communicator.getProfiles(mediaServiceUrl);
                    // no exception, so stop trying
                    break;
                } catch (OnvifTimeoutException e) {
                    count++;
                    if (count == limit) {
                        throw e;
                    }
                }
            }

            Log.d(TAG, "Profiles found:");
            for (String profile : profiles) {
                Log.d(TAG, profile);
            }

            if (profiles.size() > 0) {
                for (String profile : profiles) {
                    Log.d(TAG, "Getting stream URI for " + profile);
                    // An exception for any one profile aborts the whole call and discards the
                    // streams gathered so far, while a null URI only skips that profile.
                    URI streamUri = communicator.getStreamUri(mediaServiceUrl, profile);
                    if (streamUri != null) {
                        Log.d(TAG, "Stream URI: " + streamUri.toString());
                        streams.add(new Stream(profile, streamUri));
                    }
                }
            }
        }
        // Empty when the device reported no media service, or when no profile yielded a stream
        // URI.
        return streams;
    }

}
