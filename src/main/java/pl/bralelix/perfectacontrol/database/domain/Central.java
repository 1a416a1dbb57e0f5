/*
 * Persisted record of one alarm central, holding its identity (name, IMEI or MAC, code, user
 * password), notification settings and cached state. That state includes the reported language,
 * the unread count and the newest event index. Its version and the two SIM trouble records are
 * separate rows, refreshed whenever the central is read. Cameras, notifications and checksums are
 * loaded eagerly as child collections. The device id used with the push server is built from the
 * stored IMEI or MAC.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import pl.bralelix.perfectacontrol.database.dao.CentralDao;

/**
 * Stored alarm central: the data entered by the user plus what the app caches for it.
 */
@DatabaseTable(tableName = "centrals", daoClass = CentralDao.class)
public class Central implements Serializable {

    /**
     * Column names referenced by queries and updates; each must stay equal to the columnName in
     * its field annotation.
     */
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String IMEI_OR_MAC = "imeiOrMac";
    public static final String NOTIFICATIONS_ON = "notificationsOn";
    public static final String NOTIFICATION_SERVICE_ENABLED = "notificationServiceEnabled";

    /** How the central is identified: a 15-digit IMEI or a 12-digit MAC address. */
    public enum DeviceIdType {
        /**
         * Chosen only by the length of imeiOrMac in getDeviceIdType, not by checking its digits.
         */
        IMEI, MAC
    }

    @DatabaseField(generatedId = true, columnName = ID)
    private Long id;

    /** Position in the list of centrals. */
    @DatabaseField(columnName = NUMBER)
    private long number;

    @DatabaseField(columnName = NAME)
    private String name;

    /** Upper-case hex digits: 12 for a MAC address, 15 for an IMEI. */
    @DatabaseField(columnName = IMEI_OR_MAC)
    private String imeiOrMac;

    /** Upper-case hex digits of the central's code. */
    @DatabaseField
    private String code;

    /** User password (digits). */
    @DatabaseField
    private String user;

    /** Index into the central icon arrays. */
    @DatabaseField
    private int icon;

    @DatabaseField(columnName = NOTIFICATIONS_ON)
    private boolean notificationsOn;

    /** One '0' or '1' per notification type. */
    @DatabaseField
    private String notificationsFilter;

    @DatabaseField(columnName = NOTIFICATION_SERVICE_ENABLED)
    private boolean notificationServiceEnabled;

    @DatabaseField
    private boolean synchronizedWithNotificationsServer;

    /** Country number reported by the central. */
    @DatabaseField
    private Integer language;

    /**
     * Boxed, so it is null until a count has been stored.
     */
    @DatabaseField
    private Integer unreadEventsCount;

    /** Index of the newest event known. */
    @DatabaseField
    private Integer firstEventAddress;

    /**
     * foreignAutoRefresh makes ORMLite load the full version row when the central is read, so
     * getVersion() returns filled fields, not just an id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Version version;

    /**
     * Each SIM has its own trouble row, also refreshed together with the central.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private CmeTrouble cmeSim1;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private CmeTrouble cmeSim2;

    /**
     * Eager collections are read along with the central; cameras come sorted by their number
     * column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = Camera.NUMBER)
    private Collection<Camera> cameras;

    /**
     * Loaded once with the central; getNotificationsCount counts over this in-memory list.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Notification> notificationList;

    @ForeignCollectionField(eager = true)
    private Collection<Crc> crcList;

    /**
     * Package-private no-argument constructor for ORMLite to build objects when reading rows.
     */
    Central() {
    }

    public Central(Long id, Long number, String name, String imeiOrMac, String code, String user, int icon) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.imeiOrMac = imeiOrMac;
        this.code = code;
        this.user = user;
        this.icon = icon;
    }

    /**
     * The id the central and the push server know it by: 16 hex digits, the IMEI followed by "1",
     * or the MAC address followed by "000" and "0".
     */
    public String getDeviceId() {
        // Throws NullPointerException when imeiOrMac is null. Example: IMEI "123456789012345"
        // gives "1234567890123451"; MAC "a1b2c3d4e5f6" gives "A1B2C3D4E5F60000".
        String value = imeiOrMac.toUpperCase(Locale.ROOT);
        return getDeviceIdType() == DeviceIdType.IMEI ? value + "1" : value + "000" + "0";
    }

    /** Anything longer than a MAC address (12 digits) is an IMEI. */
    public DeviceIdType getDeviceIdType() {
        // A null value yields MAC. Any length of 13 or more yields IMEI, so 13 and 14 digits count
        // as IMEI too.
        return imeiOrMac != null && imeiOrMac.length() > 12 ? DeviceIdType.IMEI : DeviceIdType.MAC;
    }

    /** Notifications received for this central and not seen yet. */
    public int getNotificationsCount() {
        // Counts over the list loaded with the central and returns 0 when it was never set or
        // loaded. Marking notifications seen in the database does not change this count until the
        // central is read again.
        int count = 0;
        if (notificationList != null) {
            for (Notification notification : notificationList) {
                if (!notification.isSeen()) count++;
            }
        }
        return count;
    }

    public Long getId() {
        return id;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImeiOrMac() {
        return imeiOrMac;
    }

    public void setImeiOrMac(String imeiOrMac) {
        this.imeiOrMac = imeiOrMac;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean areNotificationsOn() {
        return notificationsOn;
    }

    public void setNotificationsOn(boolean notificationsOn) {
        this.notificationsOn = notificationsOn;
    }

    public String getNotificationsFilter() {
        return notificationsFilter;
    }

    public void setNotificationsFilter(String notificationsFilter) {
        this.notificationsFilter = notificationsFilter;
    }

    public boolean isNotificationServiceEnabled() {
        return notificationServiceEnabled;
    }

    public void setNotificationServiceEnabled(boolean notificationServiceEnabled) {
        this.notificationServiceEnabled = notificationServiceEnabled;
    }

    public boolean isSynchronizedWithNotificationsServer() {
        return synchronizedWithNotificationsServer;
    }

    public void setSynchronizedWithNotificationsServer(boolean synchronizedWithNotificationsServer) {
        this.synchronizedWithNotificationsServer = synchronizedWithNotificationsServer;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getUnreadEventsCount() {
        return unreadEventsCount;
    }

    public void setUnreadEventsCount(Integer unreadEventsCount) {
        this.unreadEventsCount = unreadEventsCount;
    }

    /**
     * Null while no newest index is known; EventDao's wrap-around query then returns an empty
     * list, and otherwise it reads only indexes above this one.
     */
    public Integer getFirstEventAddress() {
        return firstEventAddress;
    }

    public void setFirstEventAddress(Integer firstEventAddress) {
        this.firstEventAddress = firstEventAddress;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public CmeTrouble getCmeSim1() {
        return cmeSim1;
    }

    public void setCmeSim1(CmeTrouble cmeSim1) {
        this.cmeSim1 = cmeSim1;
    }

    public CmeTrouble getCmeSim2() {
        return cmeSim2;
    }

    public void setCmeSim2(CmeTrouble cmeSim2) {
        this.cmeSim2 = cmeSim2;
    }

    public Collection<Camera> getCameras() {
        return cameras;
    }

    /**
     * Accepts a List but stores the reference itself in the Collection field, without a copy.
     */
    public void setCameras(List<Camera> cameras) {
        this.cameras = cameras;
    }

    public void setNotificationList(List<Notification> notificationList) {
        this.notificationList = notificationList;
    }

    public void setCrcList(List<Crc> crcList) {
        this.crcList = crcList;
    }
}
