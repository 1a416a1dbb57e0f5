/*
 * Checks the DAO queries of the central, notification, camera and event tables against the
 * database Robolectric provides. Each test takes the helper from DatabaseHelper.getInstance,
 * creates centrals through central(), adds child rows tied to them, and reads them back through
 * the DAO methods under test. tearDown closes the helper and clears it from OpenHelperManager, so
 * the next test opens a fresh database.
 */
package pl.bralelix.perfectacontrol.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.database.domain.Notification;

/** The query rules the central list, push notifications and the events tab rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The helper is opened on the Robolectric application context; tearDown below undoes this.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The helper is static in OpenHelperManager; the next test gets a fresh one.
        db.close();
        OpenHelperManager.setHelper(null);
    }

    private Central central(long number, String name, String imeiOrMac) throws Exception {
        // Only the number, the name and the IMEI or MAC vary; the other arguments are the same for
        // every central, and create fills in the null id.
        Central central = new Central(null, number, name, imeiOrMac, "0011223344556677", "1234", 0);
        db.getCentralsDao().create(central);
        return central;
    }

    @Test
    public void centralsAreListedByNumberAndFoundByImeiOrMac() throws Exception {
        // The centrals are created out of number order, so the listing below matches only if it
        // sorts by number.
        central(2, "Garage", "0A1B2C3D4E5F");
        central(0, "Home", "356938035643809");
        central(1, "Shop", "AABBCCDDEEFF");

        List<String> names = new ArrayList<>();
        for (Central c : db.getCentralsDao().getOrderedList()) names.add(c.getName());
        assertEquals(Arrays.asList("Home", "Shop", "Garage"), names);
        // The count comes back as a Long.
        assertEquals(Long.valueOf(3), db.getCentralsDao().getCentralsCount());

        // A push message carries the device id; its MAC/IMEI part is looked up, case aside.
        Central byMac = db.getCentralsDao().getCentralForImeiOrMac("0a1b2c3d4e5f");
        assertEquals("Garage", byMac.getName());
        // The device id expected here is the twelve MAC characters followed by four zeros, sixteen
        // in all.
        assertEquals("0A1B2C3D4E5F0000", byMac.getDeviceId());
        Central byImei = db.getCentralsDao().getCentralForImeiOrMac("356938035643809");
        // For the fifteen-digit IMEI, the expected id is those digits with one more character
        // after them, again sixteen in all.
        assertEquals("3569380356438091", byImei.getDeviceId());
        // An unknown MAC gives null.
        assertNull(db.getCentralsDao().getCentralForImeiOrMac("FFFFFFFFFFFF"));
    }

    @Test
    public void unseenNotificationsAreCountedPerCentralUntilReset() throws Exception {
        Central home = central(0, "Home", "356938035643809");
        Central shop = central(1, "Shop", "AABBCCDDEEFF");
        // Home gets two unseen notifications and shop gets one, so counting per central can be
        // told apart from counting the whole table.
        for (String text : new String[]{"Alarm", "Armed"})
            db.getNotifsDao().create(new Notification(null, text, 0L, new Date(), home));
        db.getNotifsDao().create(new Notification(null, "Trouble", 0L, new Date(), shop));

        assertEquals(2, db.getNotifsDao().getUnseenNotifs(home).size());
        // The central is read again so that its notification count comes from the database, not
        // from the object created above.
        assertEquals(2, db.getCentralsDao().queryForId(home.getId()).getNotificationsCount());

        // Resetting works per central: home drops to zero.
        db.getNotifsDao().resetNotificationListForCentral(home);

        assertEquals(0, db.getNotifsDao().getUnseenNotifs(home).size());
        assertEquals(0, db.getCentralsDao().queryForId(home.getId()).getNotificationsCount());
        // Shop keeps its one notification after home's reset.
        assertEquals(1, db.getCentralsDao().queryForId(shop.getId()).getNotificationsCount());
    }

    @Test
    public void camerasAreStoredInListOrderAndReplaced() throws Exception {
        Central home = central(0, "Home", "AABBCCDDEEFF");
        List<Camera> cameras = new ArrayList<>();
        for (String name : new String[]{"Gate", "Yard"}) {
            Camera camera = new Camera();
            camera.setName(name);
            cameras.add(camera);
        }
        // The cameras have no id yet; they are created and linked to home in list order.
        db.getCameraDao().createOrUpdateCamerasForCentral(cameras, home);

        // Saving again after a reorder: the old rows go, the list order stays.
        List<Camera> reordered = new ArrayList<>(db.getCentralsDao().queryForId(home.getId()).getCameras());
        // Moves the first camera to the end, so Gate, Yard becomes Yard, Gate.
        reordered.add(reordered.remove(0));
        // All of home's camera rows are removed before the reordered list is saved; the count of
        // two afterwards shows that nothing was left behind or duplicated.
        db.getCameraDao().removeAllCamerasForCentral(home);
        db.getCameraDao().createOrUpdateCamerasForCentral(reordered, home);

        // Read back through the central, the cameras come in the order they were saved.
        List<Camera> stored = new ArrayList<>(db.getCentralsDao().queryForId(home.getId()).getCameras());
        assertEquals(reordered, stored);
        assertEquals("Yard", stored.get(0).getName());
        assertEquals(2, db.getCameraDao().countOf());
    }

    @Test
    public void eventsAreReplacedByIndexAndPagedDownwards() throws Exception {
        Central home = central(0, "Home", "AABBCCDDEEFF");
        Central shop = central(1, "Shop", "0A1B2C3D4E5F");
        List<Event> events = new ArrayList<>();
        // Ten events with indexes 0 to 9, each with a code equal to its index.
        for (int i = 0; i < 10; i++) {
            Event event = new Event();
            event.setIndex(i);
            event.setCode(i);
            events.add(event);
        }
        db.getEventsDao().createOrUpdateEventsForCentral(events, home);
        Event renewed = new Event();
        renewed.setIndex(4);
        renewed.setCode(99);
        // Saving an event with an index that already exists replaces that event: code 99 is read
        // back, and home still has ten events.
        db.getEventsDao().createOrUpdateEventsForCentral(Arrays.asList(renewed), home);
        // A shop event at index 5 shares an index with one of home's, so the queries below also
        // show that events are kept per central.
        db.getEventsDao().createOrUpdateEventsForCentral(Arrays.asList(new Event[]{eventAt(5)}), shop);

        assertEquals(Integer.valueOf(99), db.getEventsDao().getEvent(home, 4).getCode());
        List<Integer> part = new ArrayList<>();
        for (Event e : db.getEventsDao().getEventsPartFromDatabase(home, 3, 5)) part.add(e.getIndex());
        // The part asked for with 3 and 5 holds indexes 5, 4 and 3, in descending order, and none
        // of shop's events.
        assertEquals(Arrays.asList(5, 4, 3), part);
        // Counted straight through the query builder by central id, the replacement has kept home
        // at ten events.
        assertEquals(10, db.getEventsDao().queryBuilder().where().eq(Event.CENTRAL, home.getId()).countOf());

        db.getEventsDao().removeAllEventsForCentral(home);
        // After home's events are removed, index 4 is gone; the one row left is shop's.
        assertNull(db.getEventsDao().getEvent(home, 4));
        assertEquals(1, db.getEventsDao().countOf());
    }

    /**
     * Builds an event with only its index set.
     */
    private static Event eventAt(int index) {
        Event event = new Event();
        event.setIndex(index);
        return event;
    }
}
