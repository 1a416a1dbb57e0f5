package pl.bralelix.perfectacontrol.features.central.model;

/**
 * Protocol version the central reported in its first frame; every frame sent afterwards carries
 * it.
 */
public class Protocol {

    private final int major;
    private final int minor;

    public Protocol(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
