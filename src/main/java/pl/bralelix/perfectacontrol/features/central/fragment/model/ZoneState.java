/*
 * A plain holder for one zone's arm mode, alarm flags, alarm memories, alarm cause, event flag,
 * exit and entry times and existence, each with a getter and setter. The arm mode is a single int.
 * Four derived getters read it, with no fields of their own, so setArmMode is the only way to
 * change what they report. Every field starts at 0 or false, so a new instance reads as disarmed
 * and not existing.
 */
package pl.bralelix.perfectacontrol.features.central.fragment.model;

/**
 * State of one zone as the system state reports it. The arm mode is 0 disarmed, 1 day, 2 night, 3 full.
 */
public class ZoneState {

    /**
     * The derived getters compare against 0 to 3; a value outside that range, such as 5, makes
     * getArmed true while day, night and full are all false.
     */
    private int armMode;
    private boolean fireAlarm;
    private boolean burglarAlarm;
    private boolean warningAlarm;
    private boolean sabotageAlarm;
    /**
     * Memory flags are kept apart from the live alarm flags above, so an alarm can be over while
     * its memory is still set.
     */
    private boolean fireAlarmMemory;
    private boolean burglarAlarmMemory;
    private boolean warningAlarmMemory;
    private boolean sabotageAlarmMemory;
    private int inputAlarmCause;
    private boolean addedEvent;
    private int timeToExit;
    private int timeToEnter;
    /**
     * False until set, so a zone that was never filled in reads as absent.
     */
    private boolean exists;

    public int getArmMode() {
        return armMode;
    }

    public void setArmMode(int armMode) {
        this.armMode = armMode;
    }

    public boolean getFireAlarm() {
        return fireAlarm;
    }

    public void setFireAlarm(boolean fireAlarm) {
        this.fireAlarm = fireAlarm;
    }

    public boolean getBurglarAlarm() {
        return burglarAlarm;
    }

    public void setBurglarAlarm(boolean burglarAlarm) {
        this.burglarAlarm = burglarAlarm;
    }

    public boolean getWarningAlarm() {
        return warningAlarm;
    }

    public void setWarningAlarm(boolean warningAlarm) {
        this.warningAlarm = warningAlarm;
    }

    public boolean getSabotageAlarm() {
        return sabotageAlarm;
    }

    public void setSabotageAlarm(boolean sabotageAlarm) {
        this.sabotageAlarm = sabotageAlarm;
    }

    public boolean getFireAlarmMemory() {
        return fireAlarmMemory;
    }

    public void setFireAlarmMemory(boolean fireAlarmMemory) {
        this.fireAlarmMemory = fireAlarmMemory;
    }

    public boolean getBurglarAlarmMemory() {
        return burglarAlarmMemory;
    }

    public void setBurglarAlarmMemory(boolean burglarAlarmMemory) {
        this.burglarAlarmMemory = burglarAlarmMemory;
    }

    public boolean getWarningAlarmMemory() {
        return warningAlarmMemory;
    }

    public void setWarningAlarmMemory(boolean warningAlarmMemory) {
        this.warningAlarmMemory = warningAlarmMemory;
    }

    public boolean getSabotageAlarmMemory() {
        return sabotageAlarmMemory;
    }

    public void setSabotageAlarmMemory(boolean sabotageAlarmMemory) {
        this.sabotageAlarmMemory = sabotageAlarmMemory;
    }

    public int getInputAlarmCause() {
        return inputAlarmCause;
    }

    public void setInputAlarmCause(int inputAlarmCause) {
        this.inputAlarmCause = inputAlarmCause;
    }

    public boolean getAddedEvent() {
        return addedEvent;
    }

    public void setAddedEvent(boolean addedEvent) {
        this.addedEvent = addedEvent;
    }

    public int getTimeToExit() {
        return timeToExit;
    }

    public void setTimeToExit(int timeToExit) {
        this.timeToExit = timeToExit;
    }

    public int getTimeToEnter() {
        return timeToEnter;
    }

    public void setTimeToEnter(int timeToEnter) {
        this.timeToEnter = timeToEnter;
    }

    public boolean getExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    /**
     * True for any non-zero mode, so day, night and full all count as armed.
     */
    public boolean getArmed() {
        return armMode != 0;
    }

    /**
     * Only mode 3 counts here; mode 2 gives getActiveNight true and this false.
     */
    public boolean getFullyArmed() {
        return armMode == 3;
    }

    public boolean getActiveNight() {
        return armMode == 2;
    }

    public boolean getActiveDay() {
        return armMode == 1;
    }
}
