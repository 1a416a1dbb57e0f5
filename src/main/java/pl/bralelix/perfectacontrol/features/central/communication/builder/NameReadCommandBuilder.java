/*
 * Builds a NAME_READ command (type 1) whose optional single payload byte is a set of flags chosen
 * by the chained read methods.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

public class NameReadCommandBuilder extends CentralCommand implements CentralCommandBuilder{
    byte commandByte = 0x00;

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.NAME_READ.getType());
        // With no flag set the payload stays empty. E.g. readInputs().readExpanderNames() gives
        // 0x04 | 0x02 = 0x06. Calling a method twice changes nothing, and type 1 takes no password
        // prefix.
        if(commandByte != 0x00) {
            centralCommand.setData(new byte[] {commandByte});
        }

        return centralCommand;
    }

    public NameReadCommandBuilder readUserNamesAndZoneNames() {
        commandByte |= 0x01;
        return this;
    }

    public NameReadCommandBuilder readExpanderNames() {
        commandByte |= 0x02;
        return this;
    }

    public NameReadCommandBuilder readInputs() {
        commandByte |= 0x04;
        return this;
    }

    public NameReadCommandBuilder readOutputsTimersPhones() {
        commandByte |= 0x08;
        return this;
    }
}
