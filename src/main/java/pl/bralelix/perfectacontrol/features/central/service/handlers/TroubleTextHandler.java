package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.nio.charset.Charset;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Decodes the TROUBLE_TEXT_READ reply: the 4 request bytes (trouble index high and low, trouble
 * code high and low), then the text up to the end. Posts the TroubleName itself.
 */
public class TroubleTextHandler implements CentralCommandHandler {

    private static final int INDEX_BYTE = 0;
    private static final int TEXT_BYTE = 4;

    private final Charset handlerCharset;
    private final EventBus bus;

    public TroubleTextHandler(Charset handlerCharset, EventBus bus) {
        this.handlerCharset = handlerCharset;
        this.bus = bus;
    }

    @Override
    public void handle(byte[] data) {
        TroubleName troubleName = new TroubleName();
        troubleName.setIndex(ByteUtils.byteArrayToInt(data, INDEX_BYTE, 2));
        troubleName.setText(ByteUtils.toAscii(data, TEXT_BYTE, data.length - TEXT_BYTE, handlerCharset).trim());
        bus.post(troubleName);
    }
}
