package pl.bralelix.perfectacontrol.features.central.fragment.model;

/**
 * State of one output as the system state reports it.
 */
public class OutputsState {

    private boolean active;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
