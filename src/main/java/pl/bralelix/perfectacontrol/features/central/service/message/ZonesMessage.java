/*
 * Wraps the zone list that the zone manager posts; the list is stored as given, so it is the
 * manager's own.
 */
package pl.bralelix.perfectacontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.model.Zone;

/**
 * Both zones with their names and states.
 */
public class ZonesMessage {

    private final List<Zone> zones;

    public ZonesMessage(List<Zone> zones) {
        this.zones = zones;
    }

    public List<Zone> getZones() {
        return zones;
    }
}
