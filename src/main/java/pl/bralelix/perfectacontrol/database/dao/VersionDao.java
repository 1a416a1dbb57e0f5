/*
 * Stores the version record of a central. Creation attaches the central and inserts a new row.
 * Updating reuses the id of the version the central already holds, so that existing row is
 * overwritten.
 */
package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Version;

public class VersionDao extends BaseDaoImpl<Version, Long> {

    public VersionDao(ConnectionSource connectionSource, Class<Version> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void createVersion(Version version, Central central) throws SQLException {
        version.setCentral(central);
        create(version);
    }

    /** Writes the version's values over the version stored for the central. */
    public void updateVersion(Version version, Central central) throws SQLException {
        // Needs central.getVersion() to be non-null, that is, a version already created and linked
        // to the central; otherwise this throws NullPointerException.
        version.setId(central.getVersion().getId());
        version.setCentral(central);
        update(version);
    }
}
