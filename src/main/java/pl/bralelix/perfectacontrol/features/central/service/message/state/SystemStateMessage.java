/*
 * Wraps one SystemState value in a message object; the field is final, set only by the
 * constructor, and never checked for null.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import pl.bralelix.perfectacontrol.features.central.fragment.model.SystemState;

/**
 * The central's own state (service mode).
 */
public class SystemStateMessage {

    private final SystemState systemState;

    public SystemStateMessage(SystemState systemState) {
        this.systemState = systemState;
    }

    public SystemState getSystemState() {
        return systemState;
    }
}
