/*
 * Carries the event details to the screen; the list is held as passed, not copied, so later
 * changes to it show through the getter.
 */
package pl.bralelix.perfectacontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.model.EventDetail;

/**
 * The event list to show, newest first.
 */
public class EventDetailsMessage {

    private final List<EventDetail> eventDetails;

    public EventDetailsMessage(List<EventDetail> eventDetails) {
        this.eventDetails = eventDetails;
    }

    public List<EventDetail> getEventDetails() {
        return eventDetails;
    }
}
