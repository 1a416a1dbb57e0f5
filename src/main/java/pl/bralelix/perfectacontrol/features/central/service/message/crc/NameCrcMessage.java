package pl.bralelix.perfectacontrol.features.central.service.message.crc;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Crc;

/**
 * Checksums of the central's names, one per kind.
 */
public class NameCrcMessage {

    private final List<Crc> crcList;

    public NameCrcMessage(List<Crc> crcList) {
        this.crcList = crcList;
    }

    public List<Crc> getCrcList() {
        return crcList;
    }
}
