/*
 * Persisted copy of one entry in a central's event buffer, identified by its buffer index within
 * the central. EventDao gives an incoming event the id of the row already stored at the same
 * index. As long as events are written through it, each index holds at most one row per central.
 * Each row carries the code, restore flag, two monitoring states, zone state, source, source
 * number and a timestamp split into fields. getTextCode combines code and restore into the key for
 * the event's EventText.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import pl.bralelix.perfectacontrol.database.dao.EventDao;

/**
 * One record of the central's event buffer. An empty record has a null code.
 */
@DatabaseTable(tableName = "events", daoClass = EventDao.class)
public class Event implements Serializable {

    /**
     * Column names EventDao filters and sorts on for lookups by buffer index and central.
     */
    public static final String INDEX = "eventIndex";
    public static final String CENTRAL = "central_id";

    /** The restore flag sits right above the 10 code bits in the record. */
    private static final int RESTORE_TEXT_CODE_BIT = 0x400;

    @DatabaseField(generatedId = true)
    private Long id;

    /** Position in the central's event buffer. */
    @DatabaseField(columnName = INDEX)
    private Integer index;

    /**
     * Boxed, so an empty buffer record is stored with a null code.
     */
    @DatabaseField
    private Integer code;

    @DatabaseField
    private int monitoringStateS1;

    @DatabaseField
    private int monitoringStateS2;

    /**
     * Boxed, so it may be null.
     */
    @DatabaseField
    private Integer zoneState;

    @DatabaseField
    private int eventSource;

    /**
     * Has no getter; it is read only through getTextCode.
     */
    @DatabaseField
    private boolean restore;

    @DatabaseField
    private int sourceNumber;

    /**
     * Timestamp parts are separate columns with no range checks here.
     */
    @DatabaseField
    private int year;

    @DatabaseField
    private int month;

    @DatabaseField
    private int day;

    @DatabaseField
    private int hour;

    @DatabaseField
    private int minutes;

    @DatabaseField
    private int seconds;

    /**
     * Only the central's id is filled in when an event is read back.
     */
    @DatabaseField(foreign = true, columnName = CENTRAL)
    private Central central;

    public Event() {
    }

    /**
     * Code of the text that describes this event: the event code with the restore flag as bit 10,
     * the way both sit in the record. An empty record asks for text code 0.
     */
    public Integer getTextCode() {
        // Example: code 0x15 with restore set gives 0x15 | 0x400 = 0x415; without restore it stays
        // 0x15.
        return (code == null ? 0 : code) | (restore ? RESTORE_TEXT_CODE_BIT : 0);
    }

    public Long getId() {
        return id;
    }

    /**
     * EventDao sets this to the id of the row stored at the same index, or to null so that
     * createOrUpdate inserts a new row.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public int getMonitoringStateS1() {
        return monitoringStateS1;
    }

    public void setMonitoringStateS1(int monitoringStateS1) {
        this.monitoringStateS1 = monitoringStateS1;
    }

    public int getMonitoringStateS2() {
        return monitoringStateS2;
    }

    public void setMonitoringStateS2(int monitoringStateS2) {
        this.monitoringStateS2 = monitoringStateS2;
    }

    public Integer getZoneState() {
        return zoneState;
    }

    public void setZoneState(Integer zoneState) {
        this.zoneState = zoneState;
    }

    public int getEventSource() {
        return eventSource;
    }

    public void setEventSource(int eventSource) {
        this.eventSource = eventSource;
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    public int getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(int sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
