package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds ARM with 4 data bytes after the password: the zones (bit 0 zone 1, bit 1 zone 2), the
 * action, the delay and the force flag (1 arms although the central answered "try again").
 * The arm actions use the numbers of the arm mode the system state reports.
 */
public class ZoneControlCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    public static final int DISARM = 0;
    public static final int ARM_DAY = 1;
    public static final int ARM_NIGHT = 2;
    public static final int ARM_FULL = 3;
    public static final int CLEAR_ALARM = 4;

    public static final int BOTH_DELAYS = 0;
    public static final int ENTRY_DELAY_ONLY = 1;
    public static final int NO_DELAY = 2;

    private static final int ZONES_BYTE = 0;
    private static final int ACTION_BYTE = 1;
    private static final int DELAY_BYTE = 2;
    private static final int FORCE_BYTE = 3;

    private final CentralCommand zoneControlCommand;

    public ZoneControlCommandBuilder(String password) {
        zoneControlCommand = new CentralCommand();
        zoneControlCommand.setPlainPassword(password);
        setData(new byte[4]);
    }

    public ZoneControlCommandBuilder controlZones(byte zones, int action, int delay) {
        getData()[ZONES_BYTE] = zones;
        getData()[ACTION_BYTE] = (byte) action;
        getData()[DELAY_BYTE] = (byte) delay;
        return this;
    }

    public ZoneControlCommandBuilder force() {
        getData()[FORCE_BYTE] = 1;
        return this;
    }

    @Override
    public CentralCommand build() {
        zoneControlCommand.setType(CentralCommandEnum.ARM.getType());
        zoneControlCommand.setData(getData().clone());
        return zoneControlCommand;
    }
}
