/*
 * Carries the timer names; the list is stored as passed and returned without copying or checking
 * its size.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Name;

/**
 * The 8 timer names.
 */
public class TimerNamesMessage {

    private final List<Name> timerComponents;

    public TimerNamesMessage(List<Name> timerComponents) {
        this.timerComponents = timerComponents;
    }

    public List<Name> getTimerComponents() {
        return timerComponents;
    }
}
