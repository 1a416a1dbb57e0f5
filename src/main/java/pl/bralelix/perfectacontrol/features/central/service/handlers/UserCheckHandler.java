/*
 * Decodes a user's rights frame into a User, posts it as a sticky UserMessage, and then notifies
 * the parent callback if one is set. Byte 0 is the user name number, byte 1 holds the zone access
 * bits, bytes 2 and 3 hold privilege bits, and bytes 4 and 5 hold the 16 controllable outputs.
 * Bytes 6 to 17 hold three four-byte input masks for lock, permanent lock and unlock, so the frame
 * needs at least 18 bytes. Because every post here is sticky, a subscriber that registers after
 * the frame arrives still gets the latest user.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationHandler;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class UserCheckHandler implements CentralCommandHandler {

    private static final int BITS_IN_BYTE = 8;

    private static final int USER_NAME_NUMBER_BYTE_INDEX = 0;
    private static final int FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX = 2;
    private static final int SECOND_USER_NAME_PRIVILEGES_BYTE_INDEX = 3;
    private static final int USER_NAME_ZONES_BYTE_INDEX = 1;
    private static final int CONTROLLABLE_OUTPUTS_BYTE_INDEX = 4;
    private static final int LOCK_INPUTS_BYTE_INDEX = 6;
    private static final int LOCK_INPUTS_PERMANENTLY_BYTE_INDEX = 10;
    private static final int UNLOCK_INPUTS_BYTE_INDEX = 14;
    /**
     * Bits 0, 1, 2, 4 and 5 of byte 2 are read; bit 3 is not.
     */
    private static final int ARM_PRIVILEGE_BIT_INDEX = 0;
    private static final int DISARM_PRIVILEGE_BIT_INDEX = 1;
    private static final int CLEAR_PRIVILEGE_BIT_INDEX = 2;
    private static final int BYPASS_PRIVILEGE_BIT_INDEX = 4;
    private static final int ISOLATE_PRIVILEGE_BIT_INDEX = 5;
    /**
     * This has the same bit number as disarm, but it is read from byte 3 rather than byte 2.
     */
    private static final int TESTS_PRIVILEGE_BIT_INDEX = 1;
    private static final int FIRST_ZONE_BIT_INDEX = 0;
    private static final int SECOND_ZONE_BIT_INDEX = 1;
    private static final int BYTES_PER_USER_NAME_NUMBER = 1;

    private EventBus bus;

    private CentralCommunicationHandler parent;

    /**
     * Optional: handle skips the callback when no parent has been set.
     */
    public void setOnUserObtainedCallback(CentralCommunicationHandler parent) {
        this.parent = parent;
    }

    @Override
    public void handle(byte[] stateCommand) {
        User user = new User();
        user.setUserNameNumber(ByteUtils.byteArrayToInt(stateCommand, USER_NAME_NUMBER_BYTE_INDEX, BYTES_PER_USER_NAME_NUMBER));
        setUserZones(user, stateCommand);
        setUserPrivileges(user, stateCommand);
        setUserControllableOutputs(user, stateCommand);
        setUserInputs(user, stateCommand);
        write(new UserMessage(user));
        // The sticky UserMessage has already been posted by the time the parent callback runs.
        if(parent != null) {
            parent.onUserObtained();
        }
    }

    private void setUserZones(User user, byte[] stateCommand) {
        // Bit 0 of byte 1 grants zone 0 and bit 1 grants zone 1; the other bits are not read.
        user.setFirstZoneAvailable(ByteUtils.getBit(stateCommand[USER_NAME_ZONES_BYTE_INDEX], FIRST_ZONE_BIT_INDEX));
        user.setSecondZoneAvailable(ByteUtils.getBit(stateCommand[USER_NAME_ZONES_BYTE_INDEX], SECOND_ZONE_BIT_INDEX));
    }

    private void setUserPrivileges(User user, byte[] stateCommand) {
        user.setArm(ByteUtils.getBit(stateCommand[FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX],
                ARM_PRIVILEGE_BIT_INDEX));
        user.setDisarm(ByteUtils.getBit(stateCommand[FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX],
                DISARM_PRIVILEGE_BIT_INDEX));
        user.setClear(ByteUtils.getBit(stateCommand[FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX],
                CLEAR_PRIVILEGE_BIT_INDEX));
        user.setBypass(ByteUtils.getBit(stateCommand[FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX],
                BYPASS_PRIVILEGE_BIT_INDEX));
        user.setIsolate(ByteUtils.getBit(stateCommand[FIRST_USER_NAME_PRIVILEGES_BYTE_INDEX],
                ISOLATE_PRIVILEGE_BIT_INDEX));
        user.setTests(ByteUtils.getBit(stateCommand[SECOND_USER_NAME_PRIVILEGES_BYTE_INDEX],
                TESTS_PRIVILEGE_BIT_INDEX));
    }

    private void setUserControllableOutputs(User user, byte[] stateCommand) {
        List<Boolean> outputs = new ArrayList<>();
        // Outputs 0 to 7 use byte 4 and outputs 8 to 15 use byte 5; output 10 gives M = 1, K = 2,
        // which is bit 2 of byte 5.
        for (int N = 0; N < 16; N++) {
            int M = N / BITS_IN_BYTE;
            int K = N - BITS_IN_BYTE * M;
            outputs.add(ByteUtils.getBit(stateCommand[M + CONTROLLABLE_OUTPUTS_BYTE_INDEX], K));
        }
        user.setControllableOutputs(outputs);
    }

    private void setUserInputs(User user, byte[] stateCommand) {
        List<Boolean> lockInputs = new ArrayList<>();
        List<Boolean> lockInputsPermanently = new ArrayList<>();
        List<Boolean> unlockInputs = new ArrayList<>();
        // Each mask has one bit per input across four bytes. Input 20 gives M = 2, K = 4, so it
        // reads bit 4 of bytes 8, 12 and 16 for the three lists, and each list ends with 32
        // entries in input order.
        for (int N = 0; N < 32; N++) {
            int M = N / BITS_IN_BYTE;
            int K = N - BITS_IN_BYTE * M;
            lockInputs.add(ByteUtils.getBit(stateCommand[M + LOCK_INPUTS_BYTE_INDEX], K));
            lockInputsPermanently.add(ByteUtils.getBit(stateCommand[M + LOCK_INPUTS_PERMANENTLY_BYTE_INDEX], K));
            unlockInputs.add(ByteUtils.getBit(stateCommand[M + UNLOCK_INPUTS_BYTE_INDEX], K));
        }
        user.setLockInputs(lockInputs);
        user.setLockInputsPermanently(lockInputsPermanently);
        user.setUnlockInputs(unlockInputs);
    }

    /**
     * Unlike the write in the other handlers, this one posts sticky, so the latest UserMessage
     * stays available to subscribers that register later.
     */
    private void write(Object o) {
        if (bus == null) { bus = EventBus.getDefault(); }
        bus.postSticky(o);
    }
}
