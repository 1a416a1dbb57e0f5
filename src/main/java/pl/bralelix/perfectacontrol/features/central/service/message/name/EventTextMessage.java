/*
 * Holds a list of event texts that starts empty rather than null, so getEventTexts returns null
 * only if setEventTexts was given null.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.EventText;

/**
 * Event texts read from the central.
 */
public class EventTextMessage {

    private List<EventText> eventTexts = new ArrayList<>();

    public List<EventText> getEventTexts() {
        return eventTexts;
    }

    public void setEventTexts(List<EventText> eventTexts) {
        this.eventTexts = eventTexts;
    }
}
