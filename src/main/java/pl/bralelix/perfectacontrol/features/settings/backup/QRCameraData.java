package pl.bralelix.perfectacontrol.features.settings.backup;

import pl.bralelix.perfectacontrol.database.domain.Camera;

/**
 * A camera as its QR code carries it (Gson JSON): everything needed to reach it, nothing tied to
 * the central it was stored with.
 */
public class QRCameraData {

    private String name;
    private Boolean useCentralAddress;
    private String address;
    private Integer port;
    private String path;
    private String login;
    private String password;

    public QRCameraData(Camera camera) {
        name = camera.getName();
        useCentralAddress = camera.getUseCentralAddress();
        address = camera.getAddress();
        port = camera.getPort();
        path = camera.getPath();
        login = camera.getLogin();
        password = camera.getPassword();
    }

    public String getName() {
        return name;
    }

    public Boolean isUseCentralAddress() {
        return useCentralAddress;
    }

    /** A new camera (not yet stored) with this data. */
    public Camera getCamera() {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setUseCentralAddress(useCentralAddress);
        camera.setAddress(address);
        camera.setPort(port);
        camera.setPath(path);
        camera.setLogin(login);
        camera.setPassword(password);
        return camera;
    }
}
