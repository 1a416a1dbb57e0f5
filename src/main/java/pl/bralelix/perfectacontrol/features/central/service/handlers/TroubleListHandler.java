/*
 * Parses the central's trouble list reply and posts it as one TroubleStateMessage on the default
 * EventBus. Status byte 0 lets parsing go on. Status 1 posts an incorrect-password error, any
 * other status posts a no-access error, and nothing else is posted in either case. The payload is
 * split into trouble bytes and the same number of memory bytes; their first four bytes form two
 * two-byte SIM values, and each bit of the rest becomes one trouble entry.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.CmeTrouble;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class TroubleListHandler implements CentralCommandHandler {

    private static final int STATUS_OK = 0;
    private static final int STATUS_WRONG_PASSWORD = 1;
    private static final int TROUBLE_START_INDEX = 4;
    private static final int BITS_IN_BYTE = 8;
    private static final int TROUBLE_DATA_START_INDEX = 1;
    private static final int CME_SIM_TROUBLE_BYTE_INDEX = 0;
    private static final int CME_SIM1_INDEX = 0;
    private static final int CME_SIM2_INDEX = 1;
    /**
     * Static, so it is shared by all instances. setCmeTrouble reassigns it from troubleBytesCount
     * before each use.
     */
    private static int CME_SIM_TROUBLE_MEMORY_BYTE_INDEX;
    private static final int BYTES_IN_CME_SIM = 2;

    private EventBus bus;
    /**
     * Set by every OK frame and read by both parsers, so handle must assign it before calling
     * them.
     */
    private int troubleBytesCount = 0;

    @Override
    public void handle(byte[] stateCommand) {
        if(isResponseOk(stateCommand[0])) {
            // after the status byte, trouble bytes are followed by the same number of trouble memory bytes
            troubleBytesCount = (stateCommand.length - 1)/2;
            // For example, a 41-byte frame gives troubleBytesCount = 20: trouble bytes 1 to 20 and
            // memory bytes 21 to 40. With an odd payload, the last byte is ignored.
            List<CmeTrouble> cme = setCmeTrouble(stateCommand);
            List<TroubleState> troubles =  setTroubleWithMemory(stateCommand);
            // setCmeTrouble always adds exactly two entries, so get(0) and get(1) are both
            // present.
            write(new TroubleStateMessage(troubles, cme.get(0), cme.get(1)));
        }
    }

    /**
     * Entry N reads trouble bytes 1+2N and 2+2N and the matching memory pair offset by count. With
     * count 20, entry 0 uses 1-2 and 21-22, entry 1 uses 3-4 and 23-24, and their indexes are 0
     * and 16.
     */
    private List<CmeTrouble> setCmeTrouble(byte[] stateCommand) {
        CME_SIM_TROUBLE_MEMORY_BYTE_INDEX = troubleBytesCount;
        List<CmeTrouble> cme = new ArrayList<>();
        for(int N=0; N < 2; N++) {
            CmeTrouble cmeTrouble = new CmeTrouble();
            cmeTrouble.setIndex(N*16);
            cmeTrouble.setCme(ByteUtils.byteArrayToInt(stateCommand, TROUBLE_DATA_START_INDEX + CME_SIM_TROUBLE_BYTE_INDEX + N*BYTES_IN_CME_SIM, BYTES_IN_CME_SIM));
            cmeTrouble.setCmeMemory(ByteUtils.byteArrayToInt(stateCommand, TROUBLE_DATA_START_INDEX + CME_SIM_TROUBLE_MEMORY_BYTE_INDEX + N*BYTES_IN_CME_SIM, BYTES_IN_CME_SIM));
            cme.add(cmeTrouble);
        }
        return cme;
    }

    private List<TroubleState> setTroubleWithMemory(byte[] stateCommand) {
        List<TroubleState> troubles = new ArrayList<>();
        // Starts at trouble byte 4 because bytes 0 to 3 are the SIM values; N+1 skips the status
        // byte. Count 20 gives 16 bytes × 8 bits, or 128 entries indexed 32 to 159, and a count of
        // 4 or less gives none.
        for (int N=TROUBLE_START_INDEX; N < troubleBytesCount; N++) {
            for (int K=0; K < BITS_IN_BYTE; K++) {
                TroubleState trouble = new TroubleState();
                trouble.setTrouble(ByteUtils.getBit(stateCommand[N+1], K)?1:0);
                trouble.setMemory(ByteUtils.getBit(stateCommand[N+1+troubleBytesCount], K)?1:0);
                trouble.setIndex(N*BITS_IN_BYTE+K);
                troubles.add(trouble);
            }
        }
        return troubles;
    }

    private boolean isResponseOk(byte statusCode) {
        if(statusCode == STATUS_OK) {
            return true;
        } else if(statusCode == STATUS_WRONG_PASSWORD) {
            EventBus.getDefault().post(new ErrorMessage(ErrorMessage.ErrorType.INCORRECT_PASSWORD));
        } else {
            EventBus.getDefault().post(new ErrorMessage(ErrorMessage.ErrorType.NO_ACCESS));
        }
        return false;
    }

    private void write(Object o) {
        if (bus == null) { bus = EventBus.getDefault(); }
        bus.post(o);
    }
}
