/*
 * Parses a block of event-log records from the central into Event objects and posts them as one
 * EventsStateMessage. The frame starts with a 2-byte index of the first record and a count byte,
 * followed by 8-byte records. handle checks that the frame is long enough before readEvents
 * unpacks the bit fields of each record.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.perfectacontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class EventReadHandler implements CentralCommandHandler {

    private static final int BYTES_PER_EVENT = 8;

    /**
     * These are offsets counted back from the end of an 8-byte record: record i ends at i*8 in the
     * copied array, so i*8 - 8 is its byte 0 and i*8 - 1 its byte 7.
     */
    private static final int FIRST_RECORD_BYTE = 8;

    private static final int SECOND_RECORD_BYTE = 7;

    private static final int THIRD_RECORD_BYTE = 6;

    private static final int FOURTH_RECORD_BYTE = 5;

    private static final int FIFTH_RECORD_BYTE = 4;

    private static final int SIXTH_RECORD_BYTE = 3;

    private static final int SEVENTH_RECORD_BYTE = 2;

    private static final int EIGHTH_RECORD_BYTE = 1;

    private EventBus bus;

    @Override
    public void handle(byte[] data) {
        // A frame shorter than the 3-byte header is dropped without posting anything, and so is
        // one whose count promises more records than follow the header.
        if (data == null || data.length < 3)
            return;
        int size = ByteUtils.getInt(data[2]);
        if (size * BYTES_PER_EVENT > data.length - 3)
            return;
        readEvents(size, data);
    }

    private void readEvents(int size,  byte[] data) {

        int index = ByteUtils.byteArrayToInt(data, 0, 2);
        byte[] dataArray = Arrays.copyOfRange(data, 3, data.length);
        List<Event> events = new ArrayList<>();
        // Records are walked from last to first. The last gets index+size-1 and each earlier one
        // gets one less, so with index 100 and size 3 the list holds 102, 101, 100.
        int eventIndex = index + size - 1;
        int eventNumber = 0;
        for (int i = size; i > 0; i--) {
            Event event = new Event();
            event.setIndex(eventIndex - eventNumber);
            if (EventHelper.checkIfEmptyEvent(dataArray, i * BYTES_PER_EVENT, BYTES_PER_EVENT)) {
                // An empty slot stays in the list with a null code, so positions keep lining up
                // with indices.
                event.setCode(null);
            } else {
                // After each shift a mask drops the sign extension of the signed byte, leaving
                // only the wanted bits.
                event.setMonitoringStateS1((dataArray[(i * BYTES_PER_EVENT) - FIRST_RECORD_BYTE] >> 4) & 0x0F);
                event.setMonitoringStateS2(dataArray[(i * BYTES_PER_EVENT) - FIRST_RECORD_BYTE] & 0x0F);
                event.setZoneState((dataArray[(i * BYTES_PER_EVENT) - SECOND_RECORD_BYTE] >> 6) & 0x03);
                event.setEventSource((dataArray[(i * BYTES_PER_EVENT) - SECOND_RECORD_BYTE] >> 3) & 0x07);
                event.setRestore(ByteUtils.getBit(dataArray[(i * BYTES_PER_EVENT) - SECOND_RECORD_BYTE], 2));
                // The code has 10 bits: the low two bits of byte 1 form the high part and byte 2
                // the low part. For example, byte 1 = 0x03 and byte 2 = 0x10 give 0x0300 + 16 =
                // 784.
                event.setCode(((dataArray[(i * BYTES_PER_EVENT) - SECOND_RECORD_BYTE] << 8) & 0x0300 ) + ByteUtils.getInt(dataArray[(i * BYTES_PER_EVENT) - THIRD_RECORD_BYTE]));
                event.setSourceNumber((dataArray[(i * BYTES_PER_EVENT) - FOURTH_RECORD_BYTE] >> 1) & 0x1F);
                event.setDay(dataArray[(i * BYTES_PER_EVENT) - FIFTH_RECORD_BYTE] & 0x1F);
                event.setYear(dataArray[(i * BYTES_PER_EVENT) - SIXTH_RECORD_BYTE] & 0x7F);
                event.setMinutes(dataArray[(i * BYTES_PER_EVENT) - SEVENTH_RECORD_BYTE] & 0x3F);
                event.setSeconds(dataArray[(i * BYTES_PER_EVENT) - EIGHTH_RECORD_BYTE] & 0x3F);
                // Bit 0 of byte 3 becomes hour bit 4, bits 7-5 of byte 4 become bits 3-1, and bit
                // 7 of byte 5 becomes bit 0. For example, bytes 0x00, 0xE0 and 0x80 give 0 + 14 +
                // 1 = 15.
                event.setHour((((dataArray[(i * BYTES_PER_EVENT) - FOURTH_RECORD_BYTE] << 4) & 0x10) + ((dataArray[(i * BYTES_PER_EVENT) - FIFTH_RECORD_BYTE] >> 4) & 0x0E) + ((dataArray[(i * BYTES_PER_EVENT) - SIXTH_RECORD_BYTE] >> 7) & 0x01)));
                // Bits 7-6 of byte 6 become month bits 3-2 and bits 7-6 of byte 7 become bits 1-0.
                // For example, 0x80 and 0x40 give 8 + 1 = 9.
                event.setMonth((((dataArray[(i * BYTES_PER_EVENT) - SEVENTH_RECORD_BYTE] >> 4) & 0x0C) + ((dataArray[(i * BYTES_PER_EVENT) - EIGHTH_RECORD_BYTE] >> 6) & 0x03)));
            }
            eventNumber++;
            events.add(event);
        }
        write(new EventsStateMessage(events));
    }

    private void write(Object item) {
        if (bus == null)
            bus = EventBus.getDefault();

        bus.post(item);
    }
}
