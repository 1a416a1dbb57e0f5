package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Checksum the central reports for one kind of its data (names, troubles).
 */
@DatabaseTable(tableName = "crcs")
public class Crc implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;

    /** Kind of data, e.g. "user" or "trouble". */
    @DatabaseField
    private String name;

    @DatabaseField
    private int checksum;

    @DatabaseField(foreign = true)
    private Central central;

    Crc() {
    }

    public Crc(Long id, String name, int checksum, Central central) {
        this.id = id;
        this.name = name;
        this.checksum = checksum;
        this.central = central;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getChecksum() {
        return checksum;
    }

    public Central getCentral() {
        return central;
    }
}
