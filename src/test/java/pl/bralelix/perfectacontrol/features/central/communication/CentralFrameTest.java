/*
 * Tests the central protocol at byte level without a network. roundTrip writes a built
 * CentralFrame through the encrypting writer into a byte buffer. It then reads the frame back
 * through CentralFrameReader wrapped in the decrypting reader, using the same AesXorCryptographer,
 * so a test can check both the wire bytes and the decoded frame. The other tests feed raw reply
 * arrays to ArmHandler and EventReadHandler and capture what they post on an EventBus through
 * small subscriber classes.
 */
package pl.bralelix.perfectacontrol.features.central.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.bralelix.perfectacontrol.communication.EncodedFrameReaderDecorator;
import pl.bralelix.perfectacontrol.communication.EncodedFrameWriterDecorator;
import pl.bralelix.perfectacontrol.communication.FrameWriter;
import pl.bralelix.perfectacontrol.cryptography.AesXorCryptographer;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.features.central.communication.builder.OutputControlCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.communication.builder.EventTextReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Protocol;
import pl.bralelix.perfectacontrol.features.central.service.handlers.ArmHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.EventReadHandler;
import pl.bralelix.perfectacontrol.features.central.service.message.action.NoArmPrivilegesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.perfectacontrol.util.HexUtils;

public class CentralFrameTest {

    /**
     * One cryptographer serves both directions, so whatever roundTrip encrypts decrypts again with
     * the same key.
     */
    private final AesXorCryptographer cryptographer =
            new AesXorCryptographer(HexUtils.toByteArray("00112233445566FF" + "0123456789AB0000" + "00112233445566FF"));

    private CentralFrame roundTrip(CentralCommand command, ByteArrayOutputStream wire) throws Exception {
        // The writer is given 4 as the count of length bytes, matching the 4-byte length prefix
        // seen on the wire. The reader takes its count from CentralFrameReader, so the two must
        // agree.
        new EncodedFrameWriterDecorator(new FrameWriter(wire), cryptographer, 4)
                .write(new CentralFrameBuilder().setData((byte) 1, (byte) 2, new Protocol(1, 0)).setCommand(command).build());
        CentralFrameReader reader = new CentralFrameReader(new ByteArrayInputStream(wire.toByteArray()));
        return (CentralFrame) new EncodedFrameReaderDecorator(reader, cryptographer, reader.getLengthBytesCount()).read();
    }

    @Test
    public void framesTravelEncryptedWithTheirExactPayload() throws Exception {
        // 10 header bytes + 4 password + 6 data = 20: padded to 32. 4 password + 0 = 14: padded to 16.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CentralCommand outputs = new OutputControlCommandBuilder("1234").armOutputs(new byte[]{5, 0}).build();
        CentralFrame frame = roundTrip(outputs, wire);

        byte[] sent = wire.toByteArray();
        // 36 = 4 length bytes + 32 encrypted bytes. The prefix holds only the encrypted length,
        // 32, and the wire bytes differ from the decoded frame.
        assertEquals(36, sent.length);
        assertArrayEquals(new byte[]{0, 0, 0, 32}, Arrays.copyOf(sent, 4));
        assertFalse(Arrays.equals(frame.getBytes(), sent));
        assertEquals(CentralCommand.OUTS_CTRL, frame.getCode());
        assertEquals(1, frame.getControlByteHi());
        assertEquals(1, frame.getMajorByte());
        // The armed-output bytes 5 and 0 start at offset 4, after the four password bytes; the
        // rest of the six data bytes are zero.
        assertArrayEquals(new byte[]{(byte) 0xED, (byte) 0xCB, 0, 0, 5, 0, 0, 0, 0, 0}, frame.getData());

        // 10 + 6 = 16 bytes end on a block boundary: a whole block of padding follows, and reads back exactly.
        wire.reset();
        CentralFrame texts = roundTrip(new EventTextReadCommandBuilder().readEventTexts(Arrays.asList(1, 2, 515)).build(), wire);
        // 4 length bytes + 16 bytes of frame + 16 bytes of padding = 36.
        assertEquals(36, wire.size());
        // Each event index travels as two big-endian bytes: 1 gives 0 1, 2 gives 0 2, and 515 = 2
        // × 256 + 3 gives 2 3.
        assertArrayEquals(new byte[]{0, 1, 0, 2, 2, 3}, texts.getData());
    }

    @Test
    public void armRefusalListsViolatedInputsAndTroubles() {
        // A separate bus instance keeps the handler's post away from the default bus.
        EventBus bus = EventBus.builder().build();
        Refusals refusals = new Refusals();
        bus.register(refusals);
        byte[] reply = new byte[29];
        reply[0] = 3;
        reply[1] = 0b100;    // input 3 violated
        reply[8] = (byte) 0x80;    // input 32 blocked
        reply[10] = 7;    // SIM 1 trouble code 7
        // The trouble index is (13 − 9) × 8 + 1 = 33, which the last assert expects.
        reply[9 + 4] = 0b10;    // trouble 33
        new ArmHandler(bus).handle(reply);

        NoArmPrivilegesMessage refusal = refusals.list.get(0);
        assertEquals(3, refusal.getMode());
        assertEquals(Boolean.TRUE, refusal.getViolatedInputs().get(2));
        // Only one violated flag may be set, so no other bit of the reply leaks into the violated
        // inputs.
        assertEquals(1, refusal.getViolatedInputs().stream().filter(v -> v).count());
        assertEquals(Boolean.TRUE, refusal.getBlockedInputs().get(31));
        assertEquals(2, refusal.getTroubles().size());
        assertEquals(7, refusal.getTroubles().get(0).getTrouble());
        // The SIM trouble with code 7 comes first in the list, ahead of the bit-flag trouble 33.
        assertEquals(33, refusal.getTroubles().get(1).getIndex());
    }

    public static class Refusals {
        final List<NoArmPrivilegesMessage> list = new ArrayList<>();

        @Subscribe
        public void on(NoArmPrivilegesMessage message) {
            list.add(message);
        }
    }

    @Test
    public void everyEventRecordKeepsItsIndexAnEmptyOneToo() {
        Reads reads = new Reads();
        // The default bus is used because EventReadHandler is built without one; it is
        // unregistered before the asserts so later tests do not feed this list.
        EventBus.getDefault().register(reads);
        // Events 10 to 12, oldest first; 11 is an empty record.
        byte[] reply = {0, 10, 3, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 3, 4, 5, 6};
        new EventReadHandler().handle(reply);
        EventBus.getDefault().unregister(reads);

        List<Event> events = reads.list.get(0).getEventList();
        assertEquals(List.of(12, 11, 10), List.of(events.get(0).getIndex(), events.get(1).getIndex(), events.get(2).getIndex()));
        // The all-zero record still yields an Event with its index, but with a null code.
        assertNull(events.get(1).getCode());
        assertEquals(1, (int) events.get(2).getCode());
    }

    public static class Reads {
        final List<EventsStateMessage> list = new ArrayList<>();

        @Subscribe
        public void on(EventsStateMessage message) {
            list.add(message);
        }
    }
}
