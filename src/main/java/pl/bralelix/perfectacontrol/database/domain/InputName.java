/*
 * Persisted settings of one input of a central: number, name, type and flags for zones, day and
 * night activity, user blocking and refusing to arm while violated. The type value also tells
 * whether the input exists. exists() treats two reserved type values as absent. Rows link to the
 * central by a foreign key that holds only its id.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Name and settings of a central's input.
 */
@DatabaseTable(tableName = "input_names")
public class InputName implements Serializable {

    /** Type values that mean the input is not there, as for outputs. */
    private static final int NO_TYPE = 0;
    /**
     * Both 0 and 0xFF (255) make exists() return false.
     */
    private static final int NO_TYPE_ERASED = 0xFF;

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private int number;

    @DatabaseField
    private String name;

    /**
     * Compared against the two reserved values in exists().
     */
    @DatabaseField
    private int type;

    @DatabaseField
    private boolean firstZone;

    @DatabaseField
    private boolean secondZone;

    @DatabaseField
    private boolean activeNight;

    @DatabaseField
    private boolean activeDay;

    @DatabaseField
    private boolean userCanBlock;

    @DatabaseField
    private boolean preventArmWhenViolated;

    @DatabaseField(foreign = true)
    private Central central;

    public InputName() {
    }

    /**
     * Example: type 0 or 255 gives false and type 1 gives true; any other value, even negative or
     * above 255, counts as present.
     */
    public boolean exists() {
        return type != NO_TYPE && type != NO_TYPE_ERASED;
    }

    public Long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getFirstZone() {
        return firstZone;
    }

    public void setFirstZone(boolean firstZone) {
        this.firstZone = firstZone;
    }

    public boolean getSecondZone() {
        return secondZone;
    }

    public void setSecondZone(boolean secondZone) {
        this.secondZone = secondZone;
    }

    public boolean getActiveNight() {
        return activeNight;
    }

    public void setActiveNight(boolean activeNight) {
        this.activeNight = activeNight;
    }

    public boolean getActiveDay() {
        return activeDay;
    }

    public void setActiveDay(boolean activeDay) {
        this.activeDay = activeDay;
    }

    public boolean getUserCanBlock() {
        return userCanBlock;
    }

    public void setUserCanBlock(boolean userCanBlock) {
        this.userCanBlock = userCanBlock;
    }

    public boolean getPreventArmWhenViolated() {
        return preventArmWhenViolated;
    }

    public void setPreventArmWhenViolated(boolean preventArmWhenViolated) {
        this.preventArmWhenViolated = preventArmWhenViolated;
    }
}
