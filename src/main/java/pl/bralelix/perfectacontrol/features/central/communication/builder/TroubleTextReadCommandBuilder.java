package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;

/**
 * Builds TROUBLE_TEXT_READ with 4 data bytes: trouble index high, index low, trouble code high,
 * code low (as ZonesFragment prepares them). The central answers with the same 4 bytes and the
 * text.
 */
public class TroubleTextReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    private byte[] troubleIndexBytes = new byte[4];

    public TroubleTextReadCommandBuilder readTroubleText(byte[] troubleIndexBytes) {
        this.troubleIndexBytes = troubleIndexBytes;
        return this;
    }

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.TROUBLE_TEXT_READ.getType());
        centralCommand.setData(troubleIndexBytes);
        return centralCommand;
    }
}
