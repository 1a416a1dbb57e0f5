/*
 * Splits a reply into fixed 49-byte records and posts them all as one EventTextMessage. Each
 * record holds a 2-byte event code, a 1-byte event type and 46 bytes of text, decoded with the
 * charset given at construction.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.EventText;
import pl.bralelix.perfectacontrol.features.central.service.message.name.EventTextMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class EventTextHandler implements CentralCommandHandler {

    private static final int BYTES_PER_EVENT_CODE = 2;

    private static final int BYTES_PER_EVENT_TYPE = 1;

    private static final int BYTES_PER_EVENT_TEXT = 46;

    /**
     * Sum of the three field widths, 2 + 1 + 46.
     */
    private static final int BYTES_PER_EVENT = 49;

    private final Charset handlerCharset;

    private EventBus bus;

    public EventTextHandler(Charset handlerCharset, EventBus bus) {
        this.handlerCharset = handlerCharset;
        this.bus = bus;
    }

    @Override
    public void handle(byte[] data) {
        // Integer division drops any trailing partial record: 100 bytes yield 2 records and the 2
        // leftover bytes are ignored. Input shorter than 49 bytes still posts a message with an
        // empty list.
        int size = data.length / BYTES_PER_EVENT;
        List<EventText> eventTextList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            EventText eventText = new EventText();
            int offset = i * BYTES_PER_EVENT;
            eventText.setEventCode(ByteUtils.byteArrayToInt(data, offset, BYTES_PER_EVENT_CODE));
            offset += BYTES_PER_EVENT_CODE;
            eventText.setEventType(ByteUtils.byteArrayToInt(data, offset, BYTES_PER_EVENT_TYPE));
            offset += BYTES_PER_EVENT_TYPE;
            // trim strips leading and trailing whitespace and control characters, such as padding
            // in the fixed-width field.
            eventText.setText(ByteUtils.toAscii(data, offset, BYTES_PER_EVENT_TEXT, handlerCharset).trim());
            eventTextList.add(eventText);
        }
        EventTextMessage eventTextMessage = new EventTextMessage();
        eventTextMessage.setEventTexts(eventTextList);
        write(eventTextMessage);
    }

    private void write(Object object) {
        if (bus == null)
            bus = EventBus.getDefault();
        bus.post(object);
    }
}
