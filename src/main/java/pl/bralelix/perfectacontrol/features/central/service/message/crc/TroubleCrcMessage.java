/*
 * Carries one trouble list checksum; TroubleDataManager starts a new fetch when it differs from
 * the last one.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.crc;

/**
 * Checksum of the central's trouble list.
 */
public class TroubleCrcMessage {

    private final int checksum;

    public TroubleCrcMessage(int checksum) {
        this.checksum = checksum;
    }

    public int getChecksum() {
        return checksum;
    }
}
