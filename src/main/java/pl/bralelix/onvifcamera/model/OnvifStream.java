package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URI;

/**
 * A stream as offered in the streams dialog: named after its profile, chosen or not.
 */
public class OnvifStream implements Serializable {

    private final String name;
    private final URI uri;
    private boolean selected;

    public OnvifStream(Stream stream) {
        this.name = stream.getProfileToken();
        this.uri = stream.getUri();
    }

    public String getName() {
        return name;
    }

    public URI getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
