/*
 * Wraps a single event index in a message object whose field is fixed at construction and may be
 * null.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

/**
 * The central's first empty event index.
 */
public class NewestEventIndexMessage {

    private final Integer eventIndex;

    public NewestEventIndexMessage(Integer eventIndex) {
        this.eventIndex = eventIndex;
    }

    public Integer getEventIndex() {
        return eventIndex;
    }
}
