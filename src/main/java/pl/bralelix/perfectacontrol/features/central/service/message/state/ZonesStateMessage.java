/*
 * Wraps a list of zone states in a message; the getter hands back the same list reference the
 * constructor received.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.fragment.model.ZoneState;

/**
 * States of the 2 zones.
 */
public class ZonesStateMessage {

    private final List<ZoneState> zonesState;

    public ZonesStateMessage(List<ZoneState> zonesState) {
        this.zonesState = zonesState;
    }

    public List<ZoneState> getZonesState() {
        return zonesState;
    }
}
