package pl.bralelix.perfectacontrol.features.central.service.message.action;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.TroubleState;

/**
 * The central refused to arm: mode 3 "try again" (arming may be forced) or 4 "cannot", with the
 * violated and blocked inputs (32 each) and the troubles it reported.
 */
public class NoArmPrivilegesMessage {

    private final int mode;
    private List<Boolean> violatedInputs = new ArrayList<>();
    private List<Boolean> blockedInputs = new ArrayList<>();
    private final List<TroubleState> troubles = new ArrayList<>();

    public NoArmPrivilegesMessage(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public List<Boolean> getViolatedInputs() {
        return violatedInputs;
    }

    public void setViolatedInputs(List<Boolean> violatedInputs) {
        this.violatedInputs = violatedInputs;
    }

    public List<Boolean> getBlockedInputs() {
        return blockedInputs;
    }

    public void setBlockedInputs(List<Boolean> blockedInputs) {
        this.blockedInputs = blockedInputs;
    }

    public List<TroubleState> getTroubles() {
        return troubles;
    }

    public void addTroubleToList(TroubleState troubleState) {
        troubles.add(troubleState);
    }
}
