package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Version;

public class CentralDao extends BaseDaoImpl<Central, Long> {

    public CentralDao(ConnectionSource connectionSource, Class<Central> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public Long getCentralsCount() throws SQLException {
        return countOf();
    }

    /** All centrals in list order, lowest number first. */
    public List<Central> getOrderedList() throws SQLException {
        return queryBuilder().orderBy(Central.NUMBER, true).query();
    }

    /** The central with this IMEI or MAC address (compared upper-case), or null. */
    public Central getCentralForImeiOrMac(String imeiOrMac) throws SQLException {
        return queryBuilder().where()
                .eq(Central.IMEI_OR_MAC, new SelectArg(imeiOrMac.toUpperCase(Locale.ROOT)))
                .queryForFirst();
    }

    /** The central with exactly this name, or null. */
    public Central getCentralForName(String name) throws SQLException {
        return queryBuilder().where()
                .eq(Central.NAME, new SelectArg(name))
                .queryForFirst();
    }

    /** Centrals registered for push notifications: notifications on and the service enabled. */
    public List<Central> getCentralsWithNotificationsOn() throws SQLException {
        return queryBuilder().where()
                .eq(Central.NOTIFICATIONS_ON, true)
                .and().eq(Central.NOTIFICATION_SERVICE_ENABLED, true)
                .query();
    }

    /** Links the central to the (stored) version and saves the central. */
    public void updateCentralVersion(Central central, Version version) throws SQLException {
        central.setVersion(version);
        update(central);
    }
}
