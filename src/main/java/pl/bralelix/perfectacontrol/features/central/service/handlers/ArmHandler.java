/*
 * Decodes the central's reply to an arm command and reports it on an EventBus. handle reads the
 * result code at byte 0. For 0x01, 0x02 and 0x06 it posts only an ArmResponseObtained. For 0x03
 * and 0x04 it also posts a NoArmPrivilegesMessage built from two 32-bit input bitmaps and the
 * trouble bits. Every call ends by posting an UpdatePrivilegesMessage. handle stores the payload
 * length in a field that setTrouble reads later, so handle must run before the readers.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.CmeTrouble;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResponseObtained;
import pl.bralelix.perfectacontrol.features.central.service.message.action.NoArmPrivilegesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.UpdatePrivilegesMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class ArmHandler implements CentralCommandHandler {

    private static final int RESULT_BYTE = 0;

    private static final int VIOLATED_INPUTS_BYTE_INDEX = 1;

    private static final int BLOCKED_INPUTS_BYTE_INDEX = 5;

    private static final int CME_SIM_TROUBLE_BYTE_INDEX = 0;

    private static final int BYTES_IN_CME_SIM = 2;

    /**
     * Trouble data starts at byte 9, after the result byte and the two 4-byte input bitmaps (bytes
     * 1 to 4 violated, 5 to 8 blocked).
     */
    private static final int TROUBLE_DATA_START_INDEX = 9;

    private static final int OK_BOTH = 0x00;

    private static final int WRONG_PASSWORD = 0x01;

    private static final int WRONG_PRIVILEGES = 0x02;

    private static final int TRY_AGAIN = 0x03;

    private static final int CANNOT = 0x04;

    private static final int OK_NO_EXIT_TIME = 0x05;
    
    private static final int NOTHING = 0x06;

    private static final int BITS_IN_BYTE = 8;

    private EventBus bus;

    /**
     * Number of bytes from index 9 to the end. Each handle call overwrites it, and setTrouble uses
     * it as its loop bound.
     */
    private int payloadLength = 0;

    public ArmHandler(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void handle(byte[] data) {
        payloadLength = data.length - TROUBLE_DATA_START_INDEX;
        byte result = data[RESULT_BYTE];
        // Codes 0x00, 0x05 and any value without a case post nothing here and get only the
        // privileges update below.
        switch (result) {
            case WRONG_PRIVILEGES:
            case WRONG_PASSWORD:
                write(new ArmResponseObtained());
                break;
            case TRY_AGAIN:
            case CANNOT:
                readNoArmPrivileges(data);
                break;
            case NOTHING:
                write(new ArmResponseObtained());
        }
        // Posted after every result code, including both refusal paths.
        write(new UpdatePrivilegesMessage());
    }

    private void readNoArmPrivileges(byte[] data) {
        write(new ArmResponseObtained());
        // The message carries the result code, so receivers can tell 0x03 from 0x04.
        NoArmPrivilegesMessage message = new NoArmPrivilegesMessage(ByteUtils.byteArrayToInt(data, RESULT_BYTE, 1));
        readInputsState(message, data);
        setCmeTrouble(message, data);
        setTrouble(message, data);
        write(message);
    }

    private void readInputsState(NoArmPrivilegesMessage message, byte[] data) {
        List<Boolean> violatedInputs = new ArrayList<>();
        List<Boolean> blockedInputs = new ArrayList<>();
        // Each of the 32 inputs maps to one bit. Input 10 gives byteIndex 1 and bitIndex 2, so its
        // violated flag is bit 2 of data[2] and its blocked flag is bit 2 of data[6].
        for (int i = 0; i < 32; i++) {
            int byteIndex = i / BITS_IN_BYTE;
            int bitIndex = i - byteIndex * BITS_IN_BYTE;
            violatedInputs.add(ByteUtils.getBit(data[VIOLATED_INPUTS_BYTE_INDEX + byteIndex], bitIndex));
            blockedInputs.add(ByteUtils.getBit(data[BLOCKED_INPUTS_BYTE_INDEX + byteIndex], bitIndex));
        }
        message.setViolatedInputs(violatedInputs);
        message.setBlockedInputs(blockedInputs);
    }

    private void setCmeTrouble(NoArmPrivilegesMessage message, byte[] data) {
        // Reads two 16-bit words at bytes 9-10 and 11-12. Word n gets trouble index n*16, so the
        // indices are 0 and 16.
        for (int currentCme = 0; currentCme < BYTES_IN_CME_SIM; currentCme++) {
            CmeTrouble cmeTrouble = new CmeTrouble();
            cmeTrouble.setIndex(currentCme * BYTES_IN_CME_SIM * BITS_IN_BYTE);
            cmeTrouble.setCme(ByteUtils.byteArrayToInt(data, TROUBLE_DATA_START_INDEX + CME_SIM_TROUBLE_BYTE_INDEX + currentCme * BYTES_IN_CME_SIM, BYTES_IN_CME_SIM));
            TroubleState troubleState = new TroubleState();
            troubleState.setIndex(cmeTrouble.getIndex());
            troubleState.setTrouble(cmeTrouble.getCme());
            troubleState.setMemory(cmeTrouble.getCmeMemory());
            // Only words with a non-zero value are added to the message.
            if (troubleState.getTrouble() != 0)
                message.addTroubleToList(troubleState);
        }
    }

    private void setTrouble(NoArmPrivilegesMessage message, byte[] data) {
        // Starting at 4 skips the four bytes of the two words, so reading begins at data[13]. For
        // example, byteIndex 5, bit 3 reads data[14] and yields trouble index 43. Each set bit
        // becomes one entry with value 1, and with payloadLength 4 or less nothing is read.
        for (int byteIndex = 4; byteIndex < payloadLength; byteIndex++)
            for (int bitIndex = 0; bitIndex < BITS_IN_BYTE; bitIndex++) {
                TroubleState troubleState = new TroubleState();
                troubleState.setTrouble(ByteUtils.getBit(data[TROUBLE_DATA_START_INDEX + byteIndex], bitIndex) ? 1 : 0);
                troubleState.setIndex((byteIndex * BITS_IN_BYTE) + bitIndex);
                if (troubleState.getTrouble() != 0)
                message.addTroubleToList(troubleState);
            }
    }

    private void write(Object item) {
        // Falls back to the default EventBus when none was given.
        if (bus == null)
            bus = EventBus.getDefault();
        bus.post(item);
    }
}
