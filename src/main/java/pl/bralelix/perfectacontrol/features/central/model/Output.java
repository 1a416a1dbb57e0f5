package pl.bralelix.perfectacontrol.features.central.model;

import pl.bralelix.perfectacontrol.database.domain.OutputName;
import pl.bralelix.perfectacontrol.features.central.fragment.model.OutputsState;
import pl.bralelix.perfectacontrol.features.central.model.abs.CentralComponent;

/**
 * Model of {@link pl.bralelix.perfectacontrol.database.domain.OutputName}
 */
public class Output extends CentralComponent<OutputsState> {

    /** Output is activated */
    public boolean active;
    /** Output should be controlled manually */
    public boolean controllable;
    /** Output type */
    public int type;
    /** Output belongs to the first zone */
    public boolean firstZone;
    /** Output belongs to the second zone */
    public boolean secondZone;

    public Output(int index) {
        super(index);
    }

    /**
     * Sets current name of output (already fetched from database)
     * @param name model
     */
    public void updateFromName(OutputName name) {
        // Reloading the name always clears the selection.
        this.selected = false;
        this.name = name.getName();
        this.exists = name.getExists();
        this.type = name.getType();
        this.firstZone = name.getFirstZone();
        this.secondZone = name.getSecondZone();
    }

    /**
     * Sets current state for output
     * @param state model
     */
    @Override
    public void updateFromState(OutputsState state) {
        // Only the active flag comes from the state. Type, zones and exists come from
        // updateFromName.
        active = state.getActive();
    }

    /**
     * Accessible when the user has either of the output's zones. An output in no zone is
     * accessible to everyone.
     */
    public boolean hasAccess(User user) {
        return (this.firstZone && user.getIsFirstZoneAvailable()) || (this.secondZone && user.getIsSecondZoneAvailable()) || (!this.firstZone && !this.secondZone);
    }
}
