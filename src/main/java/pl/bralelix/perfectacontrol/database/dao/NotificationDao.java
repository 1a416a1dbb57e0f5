/*
 * Reads and updates the push notifications stored for a central, keyed by the central's id column.
 * The unseen query and the mark-all-seen update both use the same seen flag. After a reset, that
 * central's unseen list is empty until new rows are stored.
 */
package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Notification;

public class NotificationDao extends BaseDaoImpl<Notification, Long> {

    public NotificationDao(ConnectionSource connectionSource, Class<Notification> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns an empty list when the central has no unseen rows.
     */
    public List<Notification> getUnseenNotifs(Central central) throws SQLException {
        return queryBuilder().where()
                .eq(Notification.CENTRAL, central.getId())
                .and().eq(Notification.SEEN, false)
                .query();
    }

    /** Marks every notification of the central as seen. */
    public void resetNotificationListForCentral(Central central) throws SQLException {
        UpdateBuilder<Notification, Long> updateBuilder = updateBuilder();
        // One update statement covers all rows of the central, with no rows loaded first.
        updateBuilder.updateColumnValue(Notification.SEEN, true)
                .where().eq(Notification.CENTRAL, central.getId());
        updateBuilder.update();
    }
}
