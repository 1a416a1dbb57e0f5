/*
 * ORMLite DAO for cameras with two operations scoped to a central. One deletes all of a central's
 * cameras; the other stores a list, setting the central and the list index on each camera.
 */
package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;

public class CameraDao extends BaseDaoImpl<Camera, Long> {

    public CameraDao(ConnectionSource connectionSource, Class<Camera> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void removeAllCamerasForCentral(Central central) throws SQLException {
        DeleteBuilder<Camera, Long> deleteBuilder = deleteBuilder();
        // Matches on the central's id in the CENTRAL column, so the central must already be
        // stored.
        deleteBuilder.where().eq(Camera.CENTRAL, central.getId());
        deleteBuilder.delete();
    }

    /** Stores the cameras for the central, numbered in list order. */
    public void createOrUpdateCamerasForCentral(List<Camera> cameras, Central central) throws SQLException {
        // Numbers start at 0, so a list [A, B] gives A 0 and B 1. Cameras that are not in the list
        // stay stored, so replacing a central's whole set needs removeAllCamerasForCentral first.
        for (int i = 0; i < cameras.size(); i++) {
            Camera camera = cameras.get(i);
            camera.setCentral(central);
            camera.setNumber(i);
            createOrUpdate(camera);
        }
    }
}
