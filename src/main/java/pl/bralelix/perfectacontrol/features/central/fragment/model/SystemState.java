/*
 * Holds one flag, whether the central is in service mode; it is false until set.
 */
package pl.bralelix.perfectacontrol.features.central.fragment.model;

/**
 * The central's own state.
 */
public class SystemState {

    private boolean serviceMode;

    public boolean getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(boolean serviceMode) {
        this.serviceMode = serviceMode;
    }
}
