/*
 * Builds the command that asks for event texts. readEventTexts stores a copy of the codes, and
 * build packs each code into two bytes in list order, using a new CentralCommand on every call, so
 * build can be called more than once.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Builds EVENT_TEXT_READ: each event text code as 2 bytes, high first. The central answers with
 * one 49-byte record per code.
 */
public class EventTextReadCommandBuilder extends CentralCommand implements CentralCommandBuilder {

    /**
     * Empty by default, so calling build without readEventTexts gives an EVENT_TEXT_READ with an
     * empty payload.
     */
    private List<Integer> codes = new ArrayList<>();

    public EventTextReadCommandBuilder readEventTexts(List<Integer> codes) {
        // A copy, so later changes to the caller's list do not change the command.
        this.codes = new ArrayList<>(codes);
        return this;
    }

    @Override
    public CentralCommand build() {
        CentralCommand centralCommand = new CentralCommand();
        centralCommand.setType(CentralCommandEnum.EVENT_TEXT_READ.getType());
        // Two bytes per code: codes [5, 300] give 00 05 01 2C, since 300 is 0x012C.
        byte[] data = new byte[codes.size() * 2];
        for (int i = 0; i < codes.size(); i++) {
            System.arraycopy(ByteUtils.intToByteArray(codes.get(i), 2), 0, data, i * 2, 2);
        }
        centralCommand.setData(data);
        return centralCommand;
    }
}
