package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds SYSTEM_STATE with no payload. The central answers with its whole state.
 */
public class SystemStateCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.SYSTEM_STATE.getType());
        return centralCommand;
    }
}
