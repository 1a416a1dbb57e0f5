/*
 * Holds one panel user's permissions as Serializable data. It keeps zone availability, the arm,
 * disarm, clear, bypass, isolate and tests flags, and boolean lists indexed by output or input for
 * control, locking and unlocking. EventDetail.hasAccess and Output.hasAccess read the zone flags
 * to decide what this user may see.
 */
package pl.bralelix.perfectacontrol.features.central.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** User model */
public class User implements Serializable {
    /** User assigned to controlling outputs */
    private List<Boolean> controllableOutputs = new ArrayList<>();
    /** User assigned to blocking input */
    private List<Boolean> lockInputs = new ArrayList<>();
    /** User assigned to block permanently */
    private List<Boolean> lockInputsPermanently = new ArrayList<>();
    /** User assigned to unblock input */
    private List<Boolean> unlockInputs = new ArrayList<>();
    private boolean isFirstZoneAvailable;
    private boolean isSecondZoneAvailable;
    /**
     * Stored as given; the getter translates it on read.
     */
    private int userNameNumber;
    private boolean arm;
    private boolean disarm;
    private boolean clear;
    private boolean bypass;
    private boolean isolate;
    private boolean tests;

    public void setUserNameNumber(final int userNameNumber) { this.userNameNumber = userNameNumber;}
    public int getUserNameNumber() {

        // Number 31 is reported as 16, matching the user-name lookup in EventDetail; every other
        // value passes through unchanged, so 5 stays 5.
        return userNameNumber == 31 ? 16 : userNameNumber;
    }

    public void setFirstZoneAvailable(final boolean firstZoneAvailable) {isFirstZoneAvailable = firstZoneAvailable;}
    public boolean getIsFirstZoneAvailable() { return isFirstZoneAvailable; }

    public void setSecondZoneAvailable(final boolean secondZoneAvailable) {isSecondZoneAvailable = secondZoneAvailable;}
    public boolean getIsSecondZoneAvailable() { return isSecondZoneAvailable; }

    public void setArm(final boolean arm) {this.arm = arm;}
    public boolean getArm() {return arm;}

    public void setDisarm(final boolean disarm) {this.disarm = disarm;}
    public boolean getDisarm() {return disarm;}

    public void setClear(final boolean clear) {this.clear = clear;}
    public boolean getClear() {return clear;}

    public void setBypass(final boolean bypass) {this.bypass = bypass;}
    public boolean getBypass() {return bypass;}

    public void setIsolate(final boolean isolate) {this.isolate = isolate;}
    public boolean getIsolate() {return isolate;}

    /**
     * The list reference is kept as given, not copied, so later changes by the caller show here.
     * For serialization to succeed, the list passed in must itself be serializable. The same holds
     * for the three input-list setters below.
     */
    public void setControllableOutputs(final List<Boolean> controllableOutputs) { this.controllableOutputs = controllableOutputs; }
    public List<Boolean> getControllableOutputs(){ return this.controllableOutputs; }

    public void setLockInputs(final List<Boolean> lockInputs) { this.lockInputs = lockInputs; }
    public List<Boolean> getLockInputs(){ return this.lockInputs; }

    public void setLockInputsPermanently(final List<Boolean> lockInputsPermanently) { this.lockInputsPermanently = lockInputsPermanently; }
    public List<Boolean> getLockInputsPermanently(){ return this.lockInputsPermanently; }

    public void setUnlockInputs(final List<Boolean> unlockInputs) { this.unlockInputs = unlockInputs; }
    public List<Boolean> getUnlockInputs(){ return this.unlockInputs; }

    public void setTests(final boolean tests) {this.tests = tests;}
    public boolean getTests() {return tests;}


}
