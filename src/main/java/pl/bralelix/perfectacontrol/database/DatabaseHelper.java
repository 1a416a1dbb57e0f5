/*
 * ORMLite SQLite helper that creates, empties and serves the app's tables. The TABLES array drives
 * both creation and clearing, so an entity class added there gets both. getInstance goes through
 * OpenHelperManager, which counts its users, so each call should be matched by
 * OpenHelperManager.releaseHelper. The DAO getters rely on ORMLite's generic getDao; the DAO class
 * each one returns is decided by the entity's mapping.
 */
package pl.bralelix.perfectacontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import io.noties.debug.Debug;
import pl.bralelix.perfectacontrol.database.dao.CameraDao;
import pl.bralelix.perfectacontrol.database.dao.CentralDao;
import pl.bralelix.perfectacontrol.database.dao.EventDao;
import pl.bralelix.perfectacontrol.database.dao.EventTextDao;
import pl.bralelix.perfectacontrol.database.dao.NotificationDao;
import pl.bralelix.perfectacontrol.database.dao.TroubleStateDao;
import pl.bralelix.perfectacontrol.database.dao.VersionDao;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.CmeTrouble;
import pl.bralelix.perfectacontrol.database.domain.Crc;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.database.domain.EventText;
import pl.bralelix.perfectacontrol.database.domain.InputName;
import pl.bralelix.perfectacontrol.database.domain.Name;
import pl.bralelix.perfectacontrol.database.domain.Notification;
import pl.bralelix.perfectacontrol.database.domain.OutputName;
import pl.bralelix.perfectacontrol.database.domain.SystemNotification;
import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.database.domain.Version;

/**
 * The app's database. One helper exists per process; get it with {@link #getInstance(Context)} or
 * {@code OpenHelperManager.getHelper(context, DatabaseHelper.class)}.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The name of the SQLite file in the app's database directory.
     */
    private static final String DATABASE_NAME = "perfecta.db";

    /**
     * SQLite compares this with the stored version; a higher value makes existing databases call
     * onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Tables are created and cleared in this order.
     */
    private static final Class<?>[] TABLES = {
            Version.class, CmeTrouble.class, Central.class, Camera.class, Notification.class,
            SystemNotification.class, Event.class, EventText.class, Name.class, InputName.class,
            OutputName.class, Crc.class, TroubleState.class, TroubleName.class
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTable, not createTableIfNotExists, is enough because onCreate runs only when
            // the database file is new.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Debug.e(e, "Cannot create database tables.");
            // Rethrowing makes opening the database fail; SQLiteOpenHelper runs onCreate in a
            // transaction, so the tables already created are rolled back.
            throw new RuntimeException(e);
        }
    }

    /** Empties every table. */
    public void clearAllTables() throws SQLException {
        // Deletes every row but keeps the tables, the schema and the version.
        for (Class<?> table : TABLES) {
            TableUtils.clearTable(connectionSource, table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Each getter returns a DAO from ORMLite's cache, so repeated calls are cheap.
     */
    public CentralDao getCentralsDao() throws SQLException {
        return getDao(Central.class);
    }

    public CameraDao getCameraDao() throws SQLException {
        return getDao(Camera.class);
    }

    public NotificationDao getNotifsDao() throws SQLException {
        return getDao(Notification.class);
    }

    public Dao<SystemNotification, Long> getSystemNotifsDao() throws SQLException {
        return getDao(SystemNotification.class);
    }

    public EventDao getEventsDao() throws SQLException {
        return getDao(Event.class);
    }

    public EventTextDao getEventTextDao() throws SQLException {
        return getDao(EventText.class);
    }

    public TroubleStateDao getTroubleStatesDao() throws SQLException {
        return getDao(TroubleState.class);
    }

    public VersionDao getVersionDao() throws SQLException {
        return getDao(Version.class);
    }
}
