package pl.bralelix.perfectacontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.model.Trouble;

/**
 * The central's troubles and trouble memories with their names.
 */
public class TroubleMessage {

    private final List<Trouble> troubles;

    public TroubleMessage(List<Trouble> troubles) {
        this.troubles = troubles;
    }

    public List<Trouble> getTroubles() {
        return troubles;
    }
}
