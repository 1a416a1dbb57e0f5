/*
 * A plain holder of eleven boolean flags for one input, each with a getter and setter, all false
 * until set.
 */
package pl.bralelix.perfectacontrol.features.central.fragment.model;

/**
 * State of one input as the system state reports it.
 */
public class InputsState {

    /**
     * The current condition flags come first, then the alarm memory flags, which are stored
     * separately from the live alarm flags.
     */
    private boolean violated;
    private boolean armed;
    private boolean sabotage;
    private boolean alarm;
    private boolean fireAlarm;
    private boolean tamperAlarm;
    private boolean alarmMemory;
    private boolean fireAlarmMemory;
    private boolean sabotageMemory;
    /**
     * The two lock flags are independent fields; nothing here stops both from being true at once.
     */
    private boolean lockedTemporary;
    private boolean lockedPermanently;

    /**
     * Getters use the get prefix rather than is for booleans, and this pattern holds for every
     * field of the class.
     */
    public boolean getViolated() {
        return violated;
    }

    public void setViolated(boolean violated) {
        this.violated = violated;
    }

    public boolean getArmed() {
        return armed;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public boolean getSabotage() {
        return sabotage;
    }

    public void setSabotage(boolean sabotage) {
        this.sabotage = sabotage;
    }

    public boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean getFireAlarm() {
        return fireAlarm;
    }

    public void setFireAlarm(boolean fireAlarm) {
        this.fireAlarm = fireAlarm;
    }

    public boolean getTamperAlarm() {
        return tamperAlarm;
    }

    public void setTamperAlarm(boolean tamperAlarm) {
        this.tamperAlarm = tamperAlarm;
    }

    public boolean getAlarmMemory() {
        return alarmMemory;
    }

    public void setAlarmMemory(boolean alarmMemory) {
        this.alarmMemory = alarmMemory;
    }

    public boolean getFireAlarmMemory() {
        return fireAlarmMemory;
    }

    public void setFireAlarmMemory(boolean fireAlarmMemory) {
        this.fireAlarmMemory = fireAlarmMemory;
    }

    public boolean getSabotageMemory() {
        return sabotageMemory;
    }

    public void setSabotageMemory(boolean sabotageMemory) {
        this.sabotageMemory = sabotageMemory;
    }

    public boolean getLockedTemporary() {
        return lockedTemporary;
    }

    public void setLockedTemporary(boolean lockedTemporary) {
        this.lockedTemporary = lockedTemporary;
    }

    public boolean getLockedPermanently() {
        return lockedPermanently;
    }

    public void setLockedPermanently(boolean lockedPermanently) {
        this.lockedPermanently = lockedPermanently;
    }
}
