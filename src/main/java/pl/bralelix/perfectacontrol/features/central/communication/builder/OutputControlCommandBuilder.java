/*
 * Builds an OUTS_CTRL command (type 9) carrying the password from the constructor and a 6-byte
 * payload. Bytes 0–1 come from armOutputs, 2–3 from disarmOutputs and 4–5 from changeOutputState,
 * and pairs never set stay at zero.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import java.util.Arrays;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

public class OutputControlCommandBuilder extends CentralCommand implements CentralCommandBuilder {
    CentralCommand outputControlCommand;

    public OutputControlCommandBuilder(String password) {
        outputControlCommand = new CentralCommand();
        outputControlCommand.setPlainPassword(password);
        byte[] data = new byte[6];
        Arrays.fill(data, (byte)0x00);
        setData(data);
    }

    @Override
    public CentralCommand build() {
        outputControlCommand.setType(CentralCommandEnum.OUTS_CTRL.getType());
        // Hands over this builder's own array, so getBytes gives four password bytes and then
        // these six, ten in all.
        outputControlCommand.setData(getData());

        return outputControlCommand;
    }

    /**
     * Reads only states[0] and states[1]; a shorter array throws, and extra bytes are ignored.
     */
    public OutputControlCommandBuilder armOutputs(byte[] states ){
        getData()[0] = states[0];
        getData()[1] = states[1];

        return this;
    }

    public OutputControlCommandBuilder disarmOutputs(byte[] states ){
        getData()[2] = states[0];
        getData()[3] = states[1];

        return this;
    }

    public OutputControlCommandBuilder changeOutputState(byte[] states ){
        getData()[4] = states[0];
        getData()[5] = states[1];

        return this;
    }
}
