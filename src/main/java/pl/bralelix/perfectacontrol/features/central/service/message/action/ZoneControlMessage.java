package pl.bralelix.perfectacontrol.features.central.service.message.action;

import pl.bralelix.perfectacontrol.features.central.fragment.enums.ZoneMode;
import pl.bralelix.perfectacontrol.features.central.fragment.enums.DelayMode;

/**
 * Arm, disarm or clear the alarm of the zones whose bits are set (bit 0 zone 1, bit 1 zone 2).
 */
public class ZoneControlMessage {

    private final byte zones;
    private final ZoneMode zoneMode;
    private final DelayMode delayMode;

    public ZoneControlMessage(byte zones, ZoneMode zoneMode, DelayMode delayMode) {
        this.zones = zones;
        this.zoneMode = zoneMode;
        this.delayMode = delayMode;
    }

    public byte getZones() {
        return zones;
    }

    public ZoneMode getZoneMode() {
        return zoneMode;
    }

    public DelayMode getDelayMode() {
        return delayMode;
    }
}
