/*
 * Maps one row of the versions table through ORMLite, with VersionDao as its DAO. The central type
 * is kept as a raw number, and PanelType.fromInt turns it into a panel type for display. Major,
 * minor and compilation hold the rest of what the central reports, and every column has a setter
 * so a row can be filled field by field.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import pl.bralelix.perfectacontrol.database.dao.VersionDao;

/**
 * Firmware version of a central, as the central reports it.
 */
@DatabaseTable(tableName = "versions", daoClass = VersionDao.class)
public class Version implements Serializable {

    /** Panel types by the central type number the central reports. */
    public enum PanelType {
        /**
         * Each constant carries the type number it matches; fromInt depends on these numbers being
         * distinct.
         */
        PERFECTA_16(0),
        PERFECTA_16_WRL(1),
        PERFECTA_32(2),
        PERFECTA_32_WRL(3),
        PERFECTA_LTE_16(4),
        PERFECTA_LTE_16_WRL(5),
        PERFECTA_LTE_32(6),
        PERFECTA_LTE_32_WRL(7),
        PERFECTA_IP_32(8),
        PERFECTA_IP_32_WRL(9),
        /**
         * The fallback for any number not listed above. fromInt(-1) also gives UNKNOWN.
         */
        UNKNOWN(-1);

        private final int value;

        PanelType(int value) {
            this.value = value;
        }

        /** Never null: a number not listed gives UNKNOWN. */
        public static PanelType fromInt(int value) {
            // A linear search over the ten listed types plus UNKNOWN. For example, fromInt(3)
            // gives PERFECTA_32_WRL and fromInt(12) finds no match and falls through to UNKNOWN.
            for (PanelType type : values()) {
                if (type.value == value) return type;
            }
            return UNKNOWN;
        }

        /** Name shown to the user, e.g. "PERFECTA 16 WRL". */
        public String getName() {
            // For example, PERFECTA_LTE_32_WRL becomes "PERFECTA LTE 32 WRL", and UNKNOWN stays
            // "UNKNOWN".
            return name().replace('_', ' ');
        }
    }

    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * The raw type number; read it through PanelType.fromInt, which maps any number not listed to
     * UNKNOWN.
     */
    @DatabaseField
    private int centralType;

    @DatabaseField
    private int major;

    @DatabaseField
    private int minor;

    @DatabaseField
    private Date compilation;

    /**
     * Stored as the central's id only, as with the other domain classes.
     */
    @DatabaseField(foreign = true)
    private Central central;

    public Version() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCentralType() {
        return centralType;
    }

    public void setCentralType(int centralType) {
        this.centralType = centralType;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public Date getCompilation() {
        return compilation;
    }

    public void setCompilation(Date compilation) {
        this.compilation = compilation;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }
}
