package pl.bralelix.perfectacontrol.features.central.model;

import pl.bralelix.perfectacontrol.database.domain.Name;
import pl.bralelix.perfectacontrol.features.central.fragment.model.ZoneState;
import pl.bralelix.perfectacontrol.features.central.model.abs.CentralComponent;

/** Zone model */
public class Zone extends CentralComponent<ZoneState> {

    /** Any part of zone is armed */
    public boolean armed;
    /** Whole zone is armed */
    public boolean fullyArmed;
    /**
     * Copied from the state together with the other flags.
     */
    public boolean activeNight;
    public boolean activeDay;
    /** Zone triggered fire alarm */
    public boolean fireAlarm;
    /** Zone triggered burglar alarm */
    public boolean burglarAlarm;
    /** Zone triggered warning alarm */
    public boolean warningAlarm;
    /** Zone has sabotage alarm */
    public boolean sabotageAlarm;
    /** Zone fire alarm memory */
    public boolean fireAlarmMemory;
    /** Zone burglar alarm memory */
    public boolean burglarAlarmMemory;
    /** Zone warning alarm memory */
    public boolean warningAlarmMemory;
    /** Zone sabotage alarm memory */
    public boolean sabotageAlarmMemory;
    /** Input that caused the zone alarm */
    public int inputAlarmCause;
    /**
     * Copied from the state as is.
     */
    public boolean addedEvent;
    public int timeToExit;
    public int timeToEnter;
    /** Whether user has access to this zone */
    public boolean hasAccess;

    /**
     * Sets current zone state
     * @param state
     */
    @Override
    public void updateFromState(ZoneState state) {
        armed = state.getArmed();
        fullyArmed = state.getFullyArmed();
        activeNight = state.getActiveNight();
        activeDay = state.getActiveDay();
        fireAlarm = state.getFireAlarm();
        burglarAlarm = state.getBurglarAlarm();
        warningAlarm = state.getWarningAlarm();
        sabotageAlarm = state.getSabotageAlarm();
        fireAlarmMemory = state.getFireAlarmMemory();
        burglarAlarmMemory = state.getBurglarAlarmMemory();
        warningAlarmMemory = state.getWarningAlarmMemory();
        sabotageAlarmMemory = state.getSabotageAlarmMemory();
        // Cause of the zone alarm, copied as is from the state.
        inputAlarmCause = state.getInputAlarmCause();
        addedEvent = state.getAddedEvent();
        timeToExit = state.getTimeToExit();
        timeToEnter = state.getTimeToEnter();

        // A zone that no longer exists is deselected. This keeps actions from targeting it, while
        // the selection of an existing zone survives state updates.
        exists = state.getExists();
        if(!exists){
            selected = false;
        }
    }

    /**
     * Sets current zone name
     * @param name
     */
    public void updateFromName(Name name) {
        // Reloading the name always clears the selection, whether or not the zone exists.
        this.selected = false;
        this.name = name.getName();
    }

    /**
     * Constructor.
     * @param index sets Zone unique index
     * */
    public Zone(int index){
        super(index);
    }
}
