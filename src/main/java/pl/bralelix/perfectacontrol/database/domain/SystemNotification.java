/*
 * Maps one row of the system_notifications table through ORMLite. The public constructor sets
 * every column, and there are only getters, so a notification does not change once built. ORMLite
 * fills rows it reads through the package-private constructor.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * Message from the notification server itself, not tied to a central.
 */
@DatabaseTable(tableName = "system_notifications")
public class SystemNotification implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String text;

    @DatabaseField
    private String title;

    /** Server time, in milliseconds. */
    @DatabaseField
    private long time;

    @DatabaseField
    private Date received;

    /**
     * Package-private, for ORMLite when it reads rows.
     */
    SystemNotification() {
    }

    public SystemNotification(Long id, String text, String title, long time, Date received) {
        this.id = id;
        this.text = text;
        this.title = title;
        this.time = time;
        this.received = received;
    }

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }

    public Date getReceived() {
        return received;
    }
}
