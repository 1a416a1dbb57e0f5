/*
 * Persisted description of one camera attached to a central. It holds connection details, a flag
 * to use the central's address instead of its own, and a position number. Central loads its
 * cameras eagerly, ordered by the number column, through the foreign key named by CENTRAL.
 * Equality and hashing cover the id and the other stored values but leave out the central link.
 */
package pl.bralelix.perfectacontrol.database.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;

import pl.bralelix.perfectacontrol.database.dao.CameraDao;

/**
 * Camera stored with a central. Two cameras are equal when all their stored values are.
 */
@DatabaseTable(tableName = "cameras", daoClass = CameraDao.class)
public class Camera implements Serializable {

    /**
     * Column name that Central uses as the order column of its camera collection; changing it must
     * keep that annotation in step.
     */
    public static final String NUMBER = "number";
    /**
     * Foreign-key column linking the camera to its central.
     */
    public static final String CENTRAL = "central_id";

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String name;

    /** The camera is reached at the central's address instead of its own. */
    @DatabaseField
    private boolean useCentralAddress;

    @DatabaseField
    private String address;

    /**
     * Boxed, so a camera may be stored without a port.
     */
    @DatabaseField
    private Integer port;

    @DatabaseField
    private String path;

    @DatabaseField
    private String login;

    @DatabaseField
    private String password;

    /** Position in the central's camera list. */
    @DatabaseField(columnName = NUMBER)
    private int number;

    /**
     * Without auto-refresh, a camera read from the database holds a central with only its id
     * filled in.
     */
    @DatabaseField(foreign = true, columnName = CENTRAL)
    private Central central;

    public Camera() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getUseCentralAddress() {
        return useCentralAddress;
    }

    public void setUseCentralAddress(boolean useCentralAddress) {
        this.useCentralAddress = useCentralAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Central getCentral() {
        return central;
    }

    public void setCentral(Central central) {
        this.central = central;
    }

    /**
     * The central is not compared but the id is, so a saved camera (non-null id) never equals an
     * unsaved copy of itself (null id).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Camera)) return false;
        Camera camera = (Camera) o;
        return useCentralAddress == camera.useCentralAddress
                && number == camera.number
                && Objects.equals(id, camera.id)
                && Objects.equals(name, camera.name)
                && Objects.equals(address, camera.address)
                && Objects.equals(port, camera.port)
                && Objects.equals(path, camera.path)
                && Objects.equals(login, camera.login)
                && Objects.equals(password, camera.password);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal cameras give equal hash codes.
        return Objects.hash(id, name, useCentralAddress, address, port, path, login, password, number);
    }
}
