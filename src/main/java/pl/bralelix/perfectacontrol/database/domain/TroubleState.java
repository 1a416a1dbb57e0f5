/*
 * Maps one row of the trouble_states table through ORMLite, with TroubleStateDao as its DAO. Each
 * row joins a trouble index and a central to the trouble and memory values. INDEX and CENTRAL give
 * the column names for building queries on this table.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import pl.bralelix.perfectacontrol.database.dao.TroubleStateDao;

/**
 * State of one trouble of a central: the trouble and its memory.
 */
@DatabaseTable(tableName = "trouble_states", daoClass = TroubleStateDao.class)
public class TroubleState implements Serializable {

    public static final String INDEX = "troubleIndex";
    /**
     * Matches ORMLite's default column name for a foreign field named central (field name plus
     * "_id"), which is the same as the column used by the tables that leave the name unset.
     */
    public static final String CENTRAL = "central_id";

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Uses the same troubleIndex column name as TroubleName, so rows of both tables can be matched
     * by index.
     */
    @DatabaseField(columnName = INDEX)
    private int index;

    @DatabaseField
    private int trouble;

    @DatabaseField
    private int memory;

    /**
     * Only the central's id is stored here; a loaded row holds a Central with only its id filled
     * unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = CENTRAL)
    private Central central;

    public TroubleState() {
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

    public int getTrouble() {
        return trouble;
    }

    public void setTrouble(int trouble) {
        this.trouble = trouble;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
