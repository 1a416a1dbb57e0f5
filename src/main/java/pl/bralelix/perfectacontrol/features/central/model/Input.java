package pl.bralelix.perfectacontrol.features.central.model;

import pl.bralelix.perfectacontrol.database.domain.InputName;
import pl.bralelix.perfectacontrol.features.central.fragment.model.InputsState;
import pl.bralelix.perfectacontrol.features.central.model.abs.CentralComponent;

/**
 * Model of {@link pl.bralelix.perfectacontrol.database.domain.InputName}
 */
public class Input extends CentralComponent<InputsState> {

    /** Input is violated */
    public boolean violated;
    /** Input is sabotaged */
    public boolean sabotage;
    /** Input sabotage memory */
    public boolean sabotageMemory;
    /** Input is locked temporary */
    public boolean lockedTemporary;
    /** Input is locked permanently */
    public boolean lockedPermanently;
    /** Input alarm memory */
    public boolean alarmMemory;
    /** Input triggered burglar alarm */
    public boolean alarm;
    /** Input triggered fire alarm */
    public boolean fireAlarm;
    /**
     * Input triggered tamper alarm.
     */
    public boolean tamperAlarm;
    /** Input fire alarm memory */
    public boolean fireAlarmMemory;
    /** Input belongs to the first zone */
    public boolean firstZone;
    /** Input belongs to the second zone */
    public boolean secondZone;
    public boolean activeDay;
    public boolean activeNight;
    /** Prevent arming if input is violated */
    public boolean preventArmWhenViolated;
    /** User can block input */
    public boolean userCanBlock;
    /** Any part of facility this input is in is armed */
    public boolean armed;
    private int type;

    /**
     * These capability flags are not set by either update method and default to false. isEnabled
     * depends only on them.
     */
    public boolean canUnlock;
    public boolean canLockTemporary;
    public boolean canLockPermanently;

    /**
     * Constructor.
     * @param index sets Input unique index
     */
    public Input(int index){
        super(index);
    }

    @Override
    public void updateFromState(InputsState data) {
        // Copies runtime state only. Zone membership, day/night activity, exists and selection
        // come from updateFromName.
        sabotage = data.getSabotage();
        sabotageMemory = data.getSabotageMemory();
        lockedPermanently = data.getLockedPermanently();
        violated = data.getViolated();
        alarmMemory = data.getAlarmMemory();
        armed = data.getArmed();
        alarm = data.getAlarm();
        fireAlarm = data.getFireAlarm();
        tamperAlarm = data.getTamperAlarm();
        fireAlarmMemory = data.getFireAlarmMemory();
        lockedTemporary = data.getLockedTemporary();
    }

    /**
     * Sets Input name
     * @param name
     */
    public void updateFromName(InputName name) {
        // Reloading the name always clears the selection.
        this.selected = false;
        this.name = name.getName();
        this.firstZone = name.getFirstZone();
        this.secondZone = name.getSecondZone();
        this.activeDay = name.getActiveDay();
        this.activeNight = name.getActiveNight();
        this.preventArmWhenViolated = name.getPreventArmWhenViolated();
        this.userCanBlock = name.getUserCanBlock();
        this.exists = name.exists();
    }

    /**
     * True when the user may perform at least one lock or unlock action on this input.
     */
    public boolean isEnabled() {
        return (canLockPermanently) || (canLockTemporary) || (canUnlock);
    }
}
