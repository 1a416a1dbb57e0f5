/*
 * Persisted trouble record for one SIM card, holding an index, the current code and a remembered
 * code as plain integers. Central links to two of these rows, one per SIM, and loads both whenever
 * it is read.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * CME trouble of one SIM card: the current code and the remembered one.
 */
@DatabaseTable(tableName = "cme_troubles")
public class CmeTrouble implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Stored under the column troubleIndex rather than under the field name.
     */
    @DatabaseField(columnName = "troubleIndex")
    private int index;

    @DatabaseField
    private int cme;

    @DatabaseField
    private int cmeMemory;

    public CmeTrouble() {
    }

    public Long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCme() {
        return cme;
    }

    public void setCme(int cme) {
        this.cme = cme;
    }

    public int getCmeMemory() {
        return cmeMemory;
    }

    public void setCmeMemory(int cmeMemory) {
        this.cmeMemory = cmeMemory;
    }
}
