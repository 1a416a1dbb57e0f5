package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds USER_CHECK: the payload is the password block alone. The central answers with the
 * rights of the user with that code.
 */
public class UserCheckCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private String userCode;

    public UserCheckCommandBuilder readUserPrivilege(String userCode) {
        this.userCode = userCode;
        return this;
    }

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.USER_CHECK.getType());
        centralCommand.setPlainPassword(userCode);
        return centralCommand;
    }
}
