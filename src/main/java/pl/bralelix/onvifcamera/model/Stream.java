package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URI;

/**
 * One media profile of an ONVIF device and the RTSP URI it streams on.
 */
public class Stream implements Serializable {

    private final String profileToken;
    private final URI uri;

    public Stream(String profileToken, URI uri) {
        this.profileToken = profileToken;
        this.uri = uri;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public URI getUri() {
        return uri;
    }
}
