package pl.bralelix.perfectacontrol.features.central.dataHelper;

/**
 * Helpers for the central's event records.
 */
public final class EventHelper {

    /** Date and time of an event as the lists show it. */
    public static final String EVENT_DATE_FORMATTER = "yyyy-MM-dd HH:mm:ss";

    private EventHelper() {
    }

    /**
     * A record slot the central has never written holds zero bytes only. end is the offset just
     * after the record, so the record is data[end - length .. end - 1].
     */
    public static boolean checkIfEmptyEvent(byte[] data, int end, int length) {
        for (int i = end - length; i < end; i++) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
