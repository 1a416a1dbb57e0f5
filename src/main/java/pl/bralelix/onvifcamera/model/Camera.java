/*
 * Plain serializable holder for one camera: display name, RTSP address, port and path, login and
 * password, and whether the central's address is used. It has no logic, and its fields stay null,
 * 0 or false until their setters run.
 */
package pl.bralelix.onvifcamera.model;

import java.io.Serializable;

/**
 * A camera as the ONVIF flow hands it over: where its RTSP stream is and how to log in.
 */
public class Camera implements Serializable {

    private String name;
    /**
     * A flag only; nothing in this class ties it to address or checks which of the two is set.
     */
    private boolean useCentralAddress;
    private String address;
    private int port;
    private String path;
    private String login;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getUseCentralAddress() {
        return useCentralAddress;
    }

    public void setUseCentralAddress(boolean useCentralAddress) {
        this.useCentralAddress = useCentralAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
