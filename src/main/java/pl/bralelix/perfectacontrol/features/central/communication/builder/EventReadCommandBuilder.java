package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Builds EVENT_READ with 3 data bytes: index high, index low, count. The central answers with
 * the count events just below the index (index - count to index - 1, in the ring of 4096), so a
 * read at the first empty index gives the newest events.
 */
public class EventReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private int index;
    private int count;

    public EventReadCommandBuilder readEvents(int index, Integer count) {
        this.index = index;
        this.count = count;
        return this;
    }

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.EVENT_READ.getType());
        byte[] indexBytes = ByteUtils.intToByteArray(index, 2);
        centralCommand.setData(new byte[]{indexBytes[0], indexBytes[1], (byte) count});
        return centralCommand;
    }
}
