/*
 * Decodes the central's periodic state frame and posts each decoded part as its own event on the
 * default EventBus. On the first frame only, handle also reads the version numbers and compilation
 * date, the language byte (handed to the parent as a Charset), seven name checksums and the
 * manipulator flag. Every frame, the first included, is then parsed for service mode, two zones,
 * 32 inputs, 16 outputs, the trouble checksum and the event index, and the raw state block is
 * posted last. Offsets are absolute frame positions, so the first frame must reach the two-byte
 * field at 81, while later frames only need the one at 67.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.charset.CharsetProvider;
import pl.bralelix.perfectacontrol.database.domain.Crc;
import pl.bralelix.perfectacontrol.database.domain.Version;
import pl.bralelix.perfectacontrol.features.central.fragment.model.InputsState;
import pl.bralelix.perfectacontrol.features.central.fragment.model.OutputsState;
import pl.bralelix.perfectacontrol.features.central.fragment.model.SystemState;
import pl.bralelix.perfectacontrol.features.central.fragment.model.ZoneState;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationHandler;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ManipulatorExistMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.crc.NameCrcMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.crc.TroubleCrcMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.EntireStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.InputsStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.LanguageStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.NewestEventIndexMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.OutputsStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.SystemStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.ZonesStateMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class SystemStateHandler implements CentralCommandHandler {

    /**
     * The state block runs from byte 7 through byte 64, 58 bytes.
     */
    private static final int ENTIRE_STATE_LENGTH = 58;

    /**
     * Byte 0 holds the central type; bytes 1 to 5 follow as BCD major, minor, year, month and day.
     */
    private static final int CENTRAL_VERSION_START_BYTE_INDEX = 0;

    /**
     * This two-byte event index sits right after the state block and just before the two-byte
     * trouble checksum at 67.
     */
    private static final int FIRST_EVENT_INDEX = 65;
    private static final int FIRST_EVENT_LENGTH = 2;

    private static final int ENTIRE_STATE_START = 7;

    /**
     * Bit 7 of this byte is read inverted, so a cleared bit posts that a manipulator exists. This
     * is also the last byte copied into the state block.
     */
    private static final int MANIPULATOR_BYTE_INDEX = 64;

    /**
     * Eleven four-byte input groups start here and fill bytes 7 to 50, which is why outputs begin
     * at 51 and zones at 53.
     */
    private static final int INPUTS_STATE_START_BYTE_INDEX = 7;
    private static final int OUTPUTS_STATE_START_BYTE_INDEX = 51;
    private static final int ZONES_STATE_START_BYTE_INDEX = 53;
    /**
     * Byte 63 is shared: bit 7 is service mode, and bits 4 and 5 mark whether zone 0 and zone 1
     * exist.
     */
    private static final int SERVICE_MODE_BYTE_INDEX = 63;
    private static final int SERVICE_MODE_BIT_INDEX = 7;
    private static final int CRC_START_INDEX = 67;
    private static final int CRC_LENGTH = 2;

    /**
     * These are bit positions in each zone's alarm byte (55 or 56): bits 7 to 4 are current alarms
     * and bits 3 to 0 are their memories.
     */
    private static final int BURGLAR_ALARM_BIT_INDEX = 6;
    private static final int FIRE_ALARM_BIT_INDEX = 7;
    private static final int WARNING_ALARM_BIT_INDEX = 5;
    private static final int FIRE_ALARM_MEMORY_BIT_INDEX = 3;
    private static final int SABOTAGE_ALARM_BIT_INDEX = 4;
    private static final int BURGLAR_ALARM_MEMORY_BIT_INDEX = 2;
    private static final int WARNING_ALARM_MEMORY_BIT_INDEX = 1;
    private static final int SABOTAGE_ALARM_MEMORY_BIT_INDEX = 0;
    /**
     * Bit 7 of each zone's cause byte (57 or 58); the six low bits of that byte hold the cause
     * value itself.
     */
    private static final int ADDED_EVENT_BIT_INDEX = 7;
    private static final int ZONE_EXISTS_BIT_INDEX = 4;
    private static final int CHARSET_BYTE_INDEX = 6;

    private static final int ONE_BYTE = 1;
    private static final int BITS_IN_BYTE = 8;

    /**
     * Fetched lazily from EventBus.getDefault() on the first post and then reused by both write
     * and writeSticky.
     */
    private EventBus bus;

    /**
     * Receives the decoded charset; it must be set before the first handle call, because
     * readCharset calls it without a null check.
     */
    private CentralCommunicationHandler parent;

    /**
     * Set only after all four first-frame reads have finished, so if one of them throws, the next
     * frame repeats them.
     */
    private Boolean initialDataObtained = false;

    public void setOnCharsetObtainedCallback(CentralCommunicationHandler parent) {
        this.parent = parent;
    }

    @Override
    public void handle(byte[] bytes) {
        if (!initialDataObtained) {
            readCentralVersion(bytes);
            readCharset(bytes);
            readNamesCrc(bytes);
            readManipulatorExistence(bytes);
            this.initialDataObtained = true;
        }
        readServiceMode(bytes);
        readZonesState(bytes);
        readInputsState(bytes);
        readOutputsState(bytes);
        readTroubleCrc(bytes);
        readFirstEventIndex(bytes);
        // Copies bytes 7 through 64 (the end index 65 is exclusive), covering inputs, outputs,
        // zones, byte 63 and the manipulator byte.
        byte[] states = Arrays.copyOfRange(bytes, ENTIRE_STATE_START, ENTIRE_STATE_START + ENTIRE_STATE_LENGTH);
        write(new EntireStateMessage(states));
    }

    private void readCentralVersion(byte[] stateCommand) {
        Version version = new Version();
        version.setCentralType(ByteUtils.byteArrayToInt(stateCommand, CENTRAL_VERSION_START_BYTE_INDEX, ONE_BYTE));
        version.setMajor(ByteUtils.intFromBCD(stateCommand[1]));
        version.setMinor(ByteUtils.intFromBCD(stateCommand[2]));
        // clear() drops the current time from the new Calendar, so the compilation date carries
        // zero hours, minutes, seconds and milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The year byte counts years past 2000 and the month is 1-based, while Calendar months
        // start at 0; BCD 0x12 decodes to 12 and is stored as month index 11.
        cal.set(ByteUtils.intFromBCD(stateCommand[3]) + 2000,
                ByteUtils.intFromBCD(stateCommand[4]) - 1,
                ByteUtils.intFromBCD(stateCommand[5]));
        version.setCompilation(cal.getTime());
        write(version);
    }

    private void readCharset(byte[] stateCommand) {
        // The same country number is posted as a LanguageStateMessage and then mapped to a Charset
        // for the parent.
        int centralCountryNumber = ByteUtils.getInt(stateCommand[CHARSET_BYTE_INDEX]);
        write(new LanguageStateMessage(centralCountryNumber));
        Charset centralCharset = CharsetProvider.forCountryNumber(centralCountryNumber);
        parent.onCharsetObtained(centralCharset);
    }

    private void readInputsState(byte[] stateCommand) {
        List<InputsState> inputsStates = new ArrayList<>();
        // For input N, M picks the byte inside each four-byte group and K the bit inside that
        // byte. Input 13 gives M = 1, K = 5, so its violated flag is bit 5 of byte 8 and its armed
        // flag is bit 5 of byte 12.
        for (int N = 0; N < 32; N++) {
            InputsState inputsState = new InputsState();
            int M = N / BITS_IN_BYTE;
            int K = N - M * BITS_IN_BYTE;

            // each state group takes 4 bytes, one bit per input
            byte groupByteViolated = stateCommand[INPUTS_STATE_START_BYTE_INDEX + M];
            byte groupByteArmed = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 4 + M];
            byte groupByteSabotage = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 8 + M];
            byte groupByteAlarm = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 12 + M];
            byte groupByteFireAlarm = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 16 + M];
            byte groupByteTamperAlarm = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 20 + M];
            byte groupByteAlarmMemory = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 24 + M];
            byte groupByteFireAlarmMemory = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 28 + M];
            byte groupByteSabotageMemory = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 32 + M];
            byte groupByteLockedTemporary = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 36 + M];
            byte groupByteLockedPermanently = stateCommand[INPUTS_STATE_START_BYTE_INDEX + 40 + M];

            inputsState.setViolated(ByteUtils.getBit(groupByteViolated, K));
            inputsState.setArmed(ByteUtils.getBit(groupByteArmed, K));
            inputsState.setSabotage(ByteUtils.getBit(groupByteSabotage, K));
            inputsState.setAlarm(ByteUtils.getBit(groupByteAlarm, K));
            inputsState.setFireAlarm(ByteUtils.getBit(groupByteFireAlarm, K));
            inputsState.setTamperAlarm(ByteUtils.getBit(groupByteTamperAlarm, K));
            inputsState.setAlarmMemory(ByteUtils.getBit(groupByteAlarmMemory, K));
            inputsState.setFireAlarmMemory(ByteUtils.getBit(groupByteFireAlarmMemory, K));
            inputsState.setSabotageMemory(ByteUtils.getBit(groupByteSabotageMemory, K));
            inputsState.setLockedTemporary(ByteUtils.getBit(groupByteLockedTemporary, K));
            inputsState.setLockedPermanently(ByteUtils.getBit(groupByteLockedPermanently, K));

            inputsStates.add(inputsState);
        }
        write(new InputsStateMessage(inputsStates));
    }

    private void readOutputsState(byte[] stateCommand) {
        List<OutputsState> outputsStates = new ArrayList<>();
        for (int N = 0; N < 16; N++) {
            OutputsState outputsState = new OutputsState();

            // Outputs 0 to 7 sit in byte 51 and outputs 8 to 15 in byte 52; output 9 gives M = 1,
            // K = 1, which is bit 1 of byte 52.
            int M = N / BITS_IN_BYTE;
            int K = N - M * BITS_IN_BYTE;

            byte groupByte = stateCommand[M + OUTPUTS_STATE_START_BYTE_INDEX];

            outputsState.setActive(ByteUtils.getBit(groupByte, K));
            outputsStates.add(outputsState);
        }
        write(new OutputsStateMessage(outputsStates));
    }

    private void readZonesState(byte[] stateCommand) {
        List<ZoneState> zoneStates = new ArrayList<>();
        // Each field is a pair of adjacent bytes, one per zone: arm mode at 53/54, alarm flags at
        // 55/56, cause at 57/58, exit time at 59/60 and entry time at 61/62.
        for (int N = 0; N < 2; N++) {
            ZoneState zoneState = new ZoneState();
            // The mask applies after promotion to int and keeps only the two low bits, so the arm
            // mode is 0 to 3 even when the byte is negative.
            zoneState.setArmMode(stateCommand[ZONES_STATE_START_BYTE_INDEX + N] & 0x03);
            zoneState.setFireAlarm(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], FIRE_ALARM_BIT_INDEX));
            zoneState.setBurglarAlarm(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], BURGLAR_ALARM_BIT_INDEX));
            zoneState.setWarningAlarm(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], WARNING_ALARM_BIT_INDEX));
            zoneState.setSabotageAlarm(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], SABOTAGE_ALARM_BIT_INDEX));
            zoneState.setFireAlarmMemory(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], FIRE_ALARM_MEMORY_BIT_INDEX));
            zoneState.setBurglarAlarmMemory(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], BURGLAR_ALARM_MEMORY_BIT_INDEX));
            zoneState.setWarningAlarmMemory(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], WARNING_ALARM_MEMORY_BIT_INDEX));
            zoneState.setSabotageAlarmMemory(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 2 + N], SABOTAGE_ALARM_MEMORY_BIT_INDEX));
            // The 0x3F mask keeps bits 0 to 5, giving 0 to 63 and dropping bit 7, which is read
            // separately as the added-event flag.
            zoneState.setInputAlarmCause(stateCommand[ZONES_STATE_START_BYTE_INDEX + 4 + N] & 0x3F);
            zoneState.setAddedEvent(ByteUtils.getBit(stateCommand[ZONES_STATE_START_BYTE_INDEX + 4 + N], ADDED_EVENT_BIT_INDEX));
            zoneState.setTimeToExit(ByteUtils.byteArrayToInt(stateCommand, ZONES_STATE_START_BYTE_INDEX + 6 + N, ONE_BYTE));
            zoneState.setTimeToEnter(ByteUtils.byteArrayToInt(stateCommand, ZONES_STATE_START_BYTE_INDEX + 8 + N, ONE_BYTE));
            // Zone 0 reads bit 4 of byte 63 and zone 1 reads bit 5.
            zoneState.setExists(ByteUtils.getBit(stateCommand[SERVICE_MODE_BYTE_INDEX], N + ZONE_EXISTS_BIT_INDEX));
            zoneStates.add(zoneState);
        }
        write(new ZonesStateMessage(zoneStates));
    }

    private void readServiceMode(byte[] stateCommand) {
        SystemState systemState = new SystemState();
        // Posted sticky, so a subscriber that registers later still receives the latest
        // service-mode state.
        systemState.setServiceMode(ByteUtils.getBit(stateCommand[SERVICE_MODE_BYTE_INDEX], SERVICE_MODE_BIT_INDEX));
        writeSticky(new SystemStateMessage(systemState));
    }

    private void readNamesCrc(byte[] stateCommand) {
        List<Crc> nameCrcList = new ArrayList<>();
        // Seven two-byte checksums lie back to back from byte 69 through 82, in this order.
        nameCrcList.add(new Crc(null, "user", ByteUtils.byteArrayToInt(stateCommand, 69, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "input", ByteUtils.byteArrayToInt(stateCommand, 71, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "output", ByteUtils.byteArrayToInt(stateCommand, 73, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "zone", ByteUtils.byteArrayToInt(stateCommand, 75, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "expander", ByteUtils.byteArrayToInt(stateCommand, 77, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "phone", ByteUtils.byteArrayToInt(stateCommand, 79, CRC_LENGTH), null));
        nameCrcList.add(new Crc(null, "timer", ByteUtils.byteArrayToInt(stateCommand, 81, CRC_LENGTH), null));
        write(new NameCrcMessage(nameCrcList));
    }

    private void readTroubleCrc(byte[] stateCommand) {
        // The Crc only carries the two-byte value at 67 and 68; the message gets just its
        // checksum.
        Crc troubleCrc = new Crc(null, "trouble", ByteUtils.byteArrayToInt(stateCommand, CRC_START_INDEX, CRC_LENGTH), null);
        write(new TroubleCrcMessage(troubleCrc.getChecksum()));
    }

    private void readManipulatorExistence(byte[] stateCommand) {
        Boolean value = !ByteUtils.getBit(stateCommand[MANIPULATOR_BYTE_INDEX], 7);
        write(new ManipulatorExistMessage(value));
    }

    private void readFirstEventIndex(byte[] stateCommand) {
        Integer value = ByteUtils.byteArrayToInt(stateCommand, FIRST_EVENT_INDEX, FIRST_EVENT_LENGTH);
        write(new NewestEventIndexMessage(value));
    }

    /**
     * A plain post reaches only subscribers registered at that moment, unlike writeSticky.
     */
    private void write(Object o) {
        if (bus == null) { bus = EventBus.getDefault(); }
        bus.post(o);
    }

    private void writeSticky(Object o) {
        if (bus == null) { bus = EventBus.getDefault(); }
        bus.postSticky(o);
    }
}
