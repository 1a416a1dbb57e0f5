/*
 * Collects a 12-byte payload of input bytes and hands it to a separate CentralCommand of type
 * BYPASS (8), which carries the password. The builder keeps the payload in its own inherited data
 * field, and build passes that same array on. The built command's getBytes therefore gives the
 * four password bytes followed by these twelve.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import java.util.Arrays;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

public class InputControlCommandBuilder extends CentralCommand implements CentralCommandBuilder {
    /**
     * Modes are payload offsets: unlock writes bytes 0–3, temporary lock 4–7 and permanent lock
     * 8–11.
     */
    private static final int UNLOCK_MODE = 0;
    private static final int LOCKTEMP_MODE = 4;
    private static final int LOCKPERM_MODE = 8;

    CentralCommand inputControlCommand;

    public InputControlCommandBuilder(String password) {
        inputControlCommand = new CentralCommand();
        inputControlCommand.setPlainPassword(password);

        byte[] data = new byte[12];
        Arrays.fill(data, (byte)0x00);
        setData(data);
    }

    @Override
    public CentralCommand build() {
        inputControlCommand.setType(CentralCommandEnum.BYPASS.getType());
        inputControlCommand.setData(getData());

        return inputControlCommand;
    }

    public InputControlCommandBuilder unlockInputs(byte[] inputs){
        setInputToChangeList(inputs, UNLOCK_MODE);
        return this;
    }

    public InputControlCommandBuilder lockTempInputs(byte[] inputs){
        setInputToChangeList(inputs, LOCKTEMP_MODE);
        return this;
    }

    public InputControlCommandBuilder lockPermInputs(byte[] inputs){
        setInputToChangeList(inputs, LOCKPERM_MODE);
        return this;
    }

    /**
     * Copies the first four bytes of inputs to positions mode to mode+3; an array shorter than
     * four throws ArrayIndexOutOfBoundsException. E.g. lockTempInputs({1,0,0,0}) sets data[4] to
     * 1.
     */
    private void setInputToChangeList(byte[] inputs, int mode){
        getData()[mode+0] = inputs[0];
        getData()[mode+1] = inputs[1];
        getData()[mode+2] = inputs[2];
        getData()[mode+3] = inputs[3];
    }
}
