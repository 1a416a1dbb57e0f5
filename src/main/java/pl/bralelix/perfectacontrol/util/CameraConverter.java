/*
 * Copies the name, central-address flag, address, port, path, login and password of each found
 * camera into a new, unsaved Camera, keeping the input order.
 */
package pl.bralelix.perfectacontrol.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Camera;

/**
 * Turns the cameras the ONVIF flow found into cameras stored with a central.
 */
public final class CameraConverter {

    private CameraConverter() {
    }

    /**
     * An empty list gives an empty result, and a null list throws NullPointerException when the
     * loop starts.
     */
    public static Collection<Camera> fromCameraModuleArray(ArrayList<pl.bralelix.onvifcamera.model.Camera> cameras) {
        List<Camera> result = new ArrayList<>();
        for (pl.bralelix.onvifcamera.model.Camera found : cameras) {
            Camera camera = new Camera();
            camera.setName(found.getName());
            camera.setUseCentralAddress(found.getUseCentralAddress());
            camera.setAddress(found.getAddress());
            camera.setPort(found.getPort());
            camera.setPath(found.getPath());
            camera.setLogin(found.getLogin());
            camera.setPassword(found.getPassword());
            result.add(camera);
        }
        // The result is a List returned as a Collection, so iterating it yields the cameras in
        // input order.
        return result;
    }
}
