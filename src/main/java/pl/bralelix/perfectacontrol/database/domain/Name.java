/*
 * Persisted name for a numbered element of a central. It is filled once through the constructor
 * and read back through getters, with no setters.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Name of a central's element (user, zone, expander, phone, timer) by its number.
 */
@DatabaseTable(tableName = "names")
public class Name implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int number;

    @DatabaseField(foreign = true)
    private Central central;

    /**
     * Package-private no-argument constructor for ORMLite to use when reading rows.
     */
    Name() {
    }

    /**
     * With a null id, ORMLite generates one when the row is created.
     */
    public Name(Long id, String name, int number, Central central) {
        this.id = id;
        this.name = name;
        this.number = number;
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

    public Central getCentral() {
        return central;
    }
}
