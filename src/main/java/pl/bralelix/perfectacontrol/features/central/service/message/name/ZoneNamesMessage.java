/*
 * Carries the zone names; ZoneDataManager reads entries 0 and 1, so the list must hold at least
 * two.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Name;

/**
 * The 2 zone names.
 */
public class ZoneNamesMessage {

    private final List<Name> zoneComponents;

    public ZoneNamesMessage(List<Name> zoneComponents) {
        this.zoneComponents = zoneComponents;
    }

    public List<Name> getZoneComponents() {
        return zoneComponents;
    }
}
