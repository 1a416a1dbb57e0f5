/*
 * Maps one row of the trouble_names table through ORMLite: the text that goes with one trouble
 * index. It is filled through its setters after the no-argument constructor.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Text the central gives for a trouble index.
 */
@DatabaseTable(tableName = "trouble_names")
public class TroubleName implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * The column is troubleIndex, the same name that TroubleState.INDEX uses for its index column.
     */
    @DatabaseField(columnName = "troubleIndex")
    private int index;

    @DatabaseField
    private String text;

    /**
     * There is no getter or setter, so this is set only when ORMLite loads a row.
     */
    @DatabaseField(foreign = true)
    private Central central;

    public TroubleName() {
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
