/*
 * Keeps the cached event texts of each central in the database, one row per central and event
 * code. Writes go through the add-or-create step. It looks up an existing row for the code, then
 * either inserts the given object or copies its type and text onto the stored row. Reads and
 * deletes are scoped to one central's id.
 */
package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.EventText;

public class EventTextDao extends BaseDaoImpl<EventText, Long> {

    public EventTextDao(ConnectionSource connectionSource, Class<EventText> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Stores the text for the central; a text already stored for the same code is replaced. */
    public void addOrCreateEventTextForCentral(Central central, EventText eventText) throws SQLException {
        // Only the first matching row is taken; if several rows share the code, the others stay
        // untouched.
        EventText stored = queryBuilder().where()
                .eq(EventText.CENTRAL, central.getId())
                .and().eq(EventText.EVENT_CODE, eventText.getEventCode())
                .queryForFirst();
        // Set before either branch, so the passed object carries the central even when the stored
        // row is the one written.
        eventText.setCentral(central);
        if (stored == null) {
            create(eventText);
        } else {
            // The stored row keeps its own id and central; only type and text are overwritten, and
            // the caller's object is not saved in this branch.
            stored.setEventType(eventText.getEventType());
            stored.setText(eventText.getText());
            update(stored);
        }
    }

    public List<EventText> getAllEventTexts(Central central) throws SQLException {
        return queryBuilder().where().eq(EventText.CENTRAL, central.getId()).query();
    }

    public void clearAllEventTexts(Central central) throws SQLException {
        DeleteBuilder<EventText, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq(EventText.CENTRAL, central.getId());
        deleteBuilder.delete();
    }
}
