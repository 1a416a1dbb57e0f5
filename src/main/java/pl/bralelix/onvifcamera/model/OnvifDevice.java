/*
 * Mutable per-device state carried through the ONVIF dialogs by serialization. Name and URL are
 * fixed at construction, and streams are appended one by one. The external-data dialog writes the
 * address, port and central flag, while the devices list and the per-device dialogs read used and
 * position. Devices sort by name, ignoring case.
 */
package pl.bralelix.onvifcamera.model;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera found by discovery (or typed in): its device service URL, the streams read from it and
 * what the dialogs set on it (credentials, the address it is reached at from outside, whether it
 * was configured).
 */
public class OnvifDevice implements Serializable, Comparable<OnvifDevice> {

    private final String name;
    private final URL url;
    /**
     * getStreams returns this list itself, so a caller that changes that list changes this device.
     */
    private final List<OnvifStream> streams = new ArrayList<>();

    private String username;
    private String password;
    /**
     * Null until set; the external-data dialog then shows the URL host instead.
     */
    private String externalAddress;
    /**
     * 0 means not set; the external-data dialog then offers the streams' RTSP port.
     */
    private int externalPort;
    private boolean useCentralAddress;
    /**
     * Marks the device as configured; the devices list labels such rows.
     */
    private boolean used;
    /**
     * The device's index in the list the dialogs were given; OnvifDialogFragment puts it in every
     * result as "position".
     */
    private int position;

    public OnvifDevice(String name, URL url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public URL getUrl() {
        return url;
    }

    public List<OnvifStream> getStreams() {
        return streams;
    }

    public void addStream(OnvifStream stream) {
        streams.add(stream);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    public boolean getUseCentralAddress() {
        return useCentralAddress;
    }

    public void setUseCentralAddress(boolean useCentralAddress) {
        this.useCentralAddress = useCentralAddress;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(OnvifDevice other) {
        // Case-insensitive order by name: "axis" sorts before "Bosch", though plain compareTo puts
        // 'B' before 'a'. Names that differ only in case compare as equal.
        return name.compareToIgnoreCase(other.name);
    }
}
