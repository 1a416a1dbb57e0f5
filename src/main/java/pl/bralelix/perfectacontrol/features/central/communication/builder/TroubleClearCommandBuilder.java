package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds CLR_TROUBLE_MEM: the payload is the password block alone. The central clears the memory
 * of the troubles that are over.
 */
public class TroubleClearCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private String userCode;

    public TroubleClearCommandBuilder clearTroubleMemory(String userCode) {
        this.userCode = userCode;
        return this;
    }

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.CLR_TROUBLE_MEM.getType());
        centralCommand.setPlainPassword(userCode);
        return centralCommand;
    }
}
