package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Event;

public class EventDao extends BaseDaoImpl<Event, Long> {

    public EventDao(ConnectionSource connectionSource, Class<Event> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Stores the events for the central; an event already stored at the same index is replaced. */
    public void createOrUpdateEventsForCentral(List<Event> events, Central central) throws SQLException {
        for (Event event : events) {
            Event stored = getEvent(central, event.getIndex());
            event.setId(stored != null ? stored.getId() : null);
            event.setCentral(central);
            createOrUpdate(event);
        }
    }

    /** The central's stored event at this buffer index, or null. */
    public Event getEvent(Central central, int index) throws SQLException {
        return queryBuilder().where()
                .eq(Event.CENTRAL, central.getId())
                .and().eq(Event.INDEX, index)
                .queryForFirst();
    }

    /** Up to size stored events at fromIndex and below, newest (highest index) first. */
    public List<Event> getEventsPartFromDatabase(Central central, int size, int fromIndex) throws SQLException {
        return queryBuilder().orderBy(Event.INDEX, false).limit((long) size).where()
                .eq(Event.CENTRAL, central.getId())
                .and().le(Event.INDEX, fromIndex)
                .query();
    }

    /**
     * Continuation of a part that ran past index 0 in a buffer that has wrapped around: up to size
     * stored events from the top of the buffer, above both fromIndex and the newest event's index,
     * highest first. Empty while the newest index is unknown.
     */
    public List<Event> getEventsPartFromDatabaseIfLooped(Central central, int size, int fromIndex) throws SQLException {
        if (central.getFirstEventAddress() == null)
            return new ArrayList<>();
        return queryBuilder().orderBy(Event.INDEX, false).limit((long) size).where()
                .eq(Event.CENTRAL, central.getId())
                .and().gt(Event.INDEX, Math.max(fromIndex, central.getFirstEventAddress()))
                .query();
    }

    public void removeAllEventsForCentral(Central central) throws SQLException {
        DeleteBuilder<Event, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq(Event.CENTRAL, central.getId());
        deleteBuilder.delete();
    }
}
