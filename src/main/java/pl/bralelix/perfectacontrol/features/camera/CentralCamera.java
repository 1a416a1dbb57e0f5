/*
 * Adapts a stored Camera to the RTSP library's AbstractCamera. The constructor copies the camera's
 * fields and fills in a default port and path. getStreamAsync builds the rtsp URI at once, in the
 * calling thread, and hands it to every listener. writeToParcel and the private Parcel constructor
 * must keep the same field order, so the camera survives being passed in fragment arguments.
 */
package pl.bralelix.perfectacontrol.features.camera;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import pl.bralelix.android.rtsp.model.AbstractCamera;
import pl.bralelix.perfectacontrol.database.domain.Camera;

/**
 * A camera stored with a central, as the video grid plays it. A camera has one stream, so SD and
 * HD ask for the same one. A camera that uses the central's address is reached at centralAddress.
 */
public class CentralCamera extends AbstractCamera {

    private final String name;
    private final boolean useCentralAddress;
    private final String address;
    private final int port;
    private final String path;
    private final String login;
    private final String password;
    /**
     * The host used when useCentralAddress is set; VideoActivity passes the server setting with
     * its last ":port" part removed.
     */
    private final String centralAddress;

    public CentralCamera(Camera camera, String centralAddress) {
        name = camera.getName();
        useCentralAddress = camera.getUseCentralAddress();
        address = camera.getAddress();
        port = camera.getPort() != null ? camera.getPort() : 554;
        // A null path becomes "", which leaves the URI ending in "/".
        path = camera.getPath() != null ? camera.getPath() : "";
        login = camera.getLogin();
        password = camera.getPassword();
        this.centralAddress = centralAddress;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one must be
     * made to the other.
     */
    private CentralCamera(Parcel in) {
        name = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        useCentralAddress = in.readInt() != 0;
        address = in.readString();
        port = in.readInt();
        path = in.readString();
        login = in.readString();
        password = in.readString();
        centralAddress = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * rtsp://[login:password@]host:port/path, credentials percent-encoded; the player decodes them.
     */
    @Override
    public void getStreamAsync(boolean useHdStream, Set<StreamURIReceivedListener> listeners) throws URISyntaxException {
        String host = useCentralAddress ? centralAddress : address;
        // This is checked before any listener is called, so no listener gets a URI without a host.
        // String.valueOf is needed because URISyntaxException rejects a null input, so a null host
        // is reported as the text "null".
        if (host == null || host.isEmpty()) {
            throw new URISyntaxException(String.valueOf(host), "No address for camera " + name);
        }
        StringBuilder uri = new StringBuilder("rtsp://");
        // Credentials are added only when both login and password are non-empty. Uri.encode
        // escapes ':' and '@', so login "a b" with password "p@ss" becomes "a%20b:p%40ss@".
        if (login != null && !login.isEmpty() && password != null && !password.isEmpty()) {
            uri.append(Uri.encode(login)).append(':').append(Uri.encode(password)).append('@');
        }
        uri.append(host).append(':').append(port).append('/').append(path);
        // Throws URISyntaxException if the host or path holds characters a URI does not allow,
        // such as spaces.
        URI streamUri = new URI(uri.toString());
        for (StreamURIReceivedListener listener : listeners) {
            listener.onStreamURIReceived(streamUri);
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(useCentralAddress ? 1 : 0);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeString(path);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(centralAddress);
    }

    /**
     * Parcelable looks up this CREATOR to rebuild cameras from fragment arguments.
     */
    public static final Parcelable.Creator<CentralCamera> CREATOR = new Parcelable.Creator<CentralCamera>() {
        @Override
        public CentralCamera createFromParcel(Parcel in) {
            return new CentralCamera(in);
        }

        @Override
        public CentralCamera[] newArray(int size) {
            return new CentralCamera[size];
        }
    };
}
