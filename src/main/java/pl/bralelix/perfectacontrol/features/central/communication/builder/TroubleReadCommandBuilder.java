/*
 * Builds the TROUBLE_LIST command from a user code. readTroubleList stores the code, and build
 * puts it into a new CentralCommand through setPlainPassword. Before readTroubleList is called the
 * code is null, and that null is what build passes on.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds TROUBLE_LIST: the payload is the password block alone.
 */
public class TroubleReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private String userCode;

    public TroubleReadCommandBuilder readTroubleList(String userCode) {
        this.userCode = userCode;
        return this;
    }

    @Override
    public CentralCommand build() {
        // A new command on each call; the builder only holds the code.
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.TROUBLE_LIST.getType());
        centralCommand.setPlainPassword(userCode);
        return centralCommand;
    }
}
