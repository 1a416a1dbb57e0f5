/*
 * Bundles a list of trouble states with two CmeTrouble values, one per SIM card, into one message.
 * All three are fixed at construction and returned unchanged by the getters; the list is kept as
 * given, not copied.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.CmeTrouble;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;

/**
 * The trouble list with its memory and the two SIM card (CME) troubles.
 */
public class TroubleStateMessage {

    private final List<TroubleState> troubleStates;
    /**
     * cmeSim1 and cmeSim2 may each be null, since nothing here checks them.
     */
    private final CmeTrouble cmeSim1;
    private final CmeTrouble cmeSim2;

    public TroubleStateMessage(List<TroubleState> troubleStates, CmeTrouble cmeSim1, CmeTrouble cmeSim2) {
        this.troubleStates = troubleStates;
        this.cmeSim1 = cmeSim1;
        this.cmeSim2 = cmeSim2;
    }

    public List<TroubleState> getTroubleStates() {
        return troubleStates;
    }

    public CmeTrouble getCmeSim1() {
        return cmeSim1;
    }

    public CmeTrouble getCmeSim2() {
        return cmeSim2;
    }
}
