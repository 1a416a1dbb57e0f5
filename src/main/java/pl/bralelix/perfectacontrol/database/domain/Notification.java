/*
 * Persisted push notification for a central, holding its text, the event time sent by the server,
 * the local receive time and a seen flag. NotificationDao queries the unseen rows and sets the
 * flag for all rows of a central in one update. Central counts unseen entries from its eagerly
 * loaded list.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import pl.bralelix.perfectacontrol.database.dao.NotificationDao;

/**
 * Push notification received for a central.
 */
@DatabaseTable(tableName = "notifications", daoClass = NotificationDao.class)
public class Notification implements Serializable {

    public static final String CENTRAL = "central_id";
    public static final String SEEN = "seen";

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String text;

    /** Event time sent by the server, in milliseconds. */
    @DatabaseField
    private long centralTime;

    /**
     * Local time of arrival, kept apart from the server's centralTime.
     */
    @DatabaseField
    private Date received;

    /**
     * With no setter, this changes through a database update such as NotificationDao's reset.
     */
    @DatabaseField(columnName = SEEN)
    private boolean seen;

    @DatabaseField(foreign = true, columnName = CENTRAL)
    private Central central;

    Notification() {
    }

    /**
     * Seen is left false, so a newly built notification counts as unseen.
     */
    public Notification(Long id, String text, long centralTime, Date received, Central central) {
        this.id = id;
        this.text = text;
        this.centralTime = centralTime;
        this.received = received;
        this.central = central;
    }

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Date getReceived() {
        return received;
    }

    public boolean isSeen() {
        return seen;
    }

    public Central getCentral() {
        return central;
    }
}
