/*
 * Persisted text for one event text code of a central, with a type value stored beside it.
 * EventTextDao keeps one row per central and eventCode by updating an existing row instead of
 * inserting another. The code stored here is matched against the value Event.getTextCode builds.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import pl.bralelix.perfectacontrol.database.dao.EventTextDao;

/**
 * Text the central gives for an event text code, cached per central.
 */
@DatabaseTable(tableName = "event_texts", daoClass = EventTextDao.class)
public class EventText implements Serializable {

    /**
     * Column names EventTextDao filters on when looking up and deleting texts.
     */
    public static final String EVENT_CODE = "eventCode";
    public static final String CENTRAL = "central_id";

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Holds the combined value from Event.getTextCode, so the restore bit is part of the code.
     */
    @DatabaseField(columnName = EVENT_CODE)
    private Integer eventCode;

    /**
     * Overwritten along with the text when EventTextDao updates a stored row.
     */
    @DatabaseField
    private int eventType;

    @DatabaseField
    private String text;

    @DatabaseField(foreign = true, columnName = CENTRAL)
    private Central central;

    public EventText() {
    }

    public Long getId() {
        return id;
    }

    public Integer getEventCode() {
        return eventCode;
    }

    public void setEventCode(Integer eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
