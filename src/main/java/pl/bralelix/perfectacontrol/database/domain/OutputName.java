/*
 * Maps one row of the output_names table through ORMLite. The public constructor fills every
 * column except exists, which stays false until setExists is called; exists is also the only
 * column with a setter. When ORMLite reads a row it builds the object with the no-argument
 * constructor and fills the fields itself.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Name and settings of a central's output.
 */
@DatabaseTable(tableName = "output_names")
public class OutputName implements Serializable {

    /**
     * Null until the database assigns the id when the row is created.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int number;

    /** The output belongs to the first zone. */
    @DatabaseField
    private Boolean firstZone;

    /** The output belongs to the second zone. */
    @DatabaseField
    private Boolean secondZone;

    @DatabaseField
    private Integer type;

    /**
     * The public constructor leaves this false, so a new output counts as absent until
     * setExists(true).
     */
    @DatabaseField
    private boolean exists;

    /**
     * ORMLite stores only the central's id in this row, so a loaded output holds a Central with
     * just its id filled unless it is refreshed.
     */
    @DatabaseField(foreign = true)
    private Central central;

    /**
     * Package-private, for ORMLite, which needs a no-argument constructor to build rows it reads.
     */
    OutputName() {
    }

    public OutputName(Long id, String name, int number, Boolean firstZone, Boolean secondZone, Integer type, Central central) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.firstZone = firstZone;
        this.secondZone = secondZone;
        this.type = type;
        this.central = central;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public Boolean getFirstZone() {
        return firstZone;
    }

    public Boolean getSecondZone() {
        return secondZone;
    }

    public Integer getType() {
        return type;
    }

    public boolean getExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
