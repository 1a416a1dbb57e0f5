/*
 * Carries the events read from the central; the list is kept exactly as passed, with no copy or
 * check.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Event;

/**
 * Events read from the central.
 */
public class EventsStateMessage {

    private final List<Event> eventList;

    public EventsStateMessage(List<Event> eventList) {
        this.eventList = eventList;
    }

    public List<Event> getEventList() {
        return eventList;
    }
}
