/*
 * Tests the synchronize button end to end against the push server that PushTest provides. Centrals
 * are stored with their notification and sync flags, the main screen is built and the button
 * clicked, and waitFor polls until the background work is done. The asserts then check which
 * device ids reached the server's registrations, the stored sync flags, and whether the button and
 * SynchronizationFragment remain.
 */
package pl.bralelix.perfectacontrol.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;
import java.util.stream.Collectors;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.notification.PushTest;

public class SynchronizationTest extends PushTest {

    @Test
    public void synchronizeRegistersTheUnsynchronizedCentralsAndHidesTheButton() throws Exception {
        Central home = store("Home", "352099001234567", true, false);
        Central garage = store("Garage", "0A1B2C3D4E5F", true, false);
        // Shop is stored already synchronized, so only the device ids of Home and Garage are
        // expected among the registrations.
        store("Shop", "352099009999999", true, true);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        View synchronize = main.findViewById(R.id.synchronize);
        assertEquals(View.VISIBLE, synchronize.getVisibility());

        synchronize.performClick();

        // Registration runs off the main thread; the button turning GONE marks that it has
        // finished.
        waitFor(() -> synchronize.getVisibility() == View.GONE);
        assertEquals(Set.of(home.getDeviceId(), garage.getDeviceId()),
                pushServer.registrations().values().stream().map(r -> r.deviceId).collect(Collectors.toSet()));
        assertTrue(db.getCentralsDao().queryForId(home.getId()).isSynchronizedWithNotificationsServer());
        // The SynchronizationFragment is removed once synchronization ends.
        assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SynchronizationFragment));
    }

    @Test
    public void centralWithNotificationsOffIsUnregisteredAndARefusedOneStaysUnsynchronized() throws Exception {
        Central off = store("Home", "352099001234567", true, true);
        // A new token registers Home first, so the later synchronize has a registration to remove.
        pushService().onNewToken("t");
        waitFor(() -> pushServer.registrations().size() == 1);
        off.setNotificationsOn(false);
        off.setSynchronizedWithNotificationsServer(false);
        db.getCentralsDao().update(off);
        Central refused = store("Garage", "0A1B2C3D4E5F", true, false);
        // Garage gets a different code, and the test expects its registration to be refused,
        // leaving it unsynchronized.
        refused.setCode("FFFFFFFFFFFFFFFF");
        db.getCentralsDao().update(refused);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();

        main.findViewById(R.id.synchronize).performClick();
        // Adds SYNC_FRAGMENT at once. Without this, the wait below could pass before the fragment
        // was even added.
        main.getSupportFragmentManager().executePendingTransactions();

        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SYNC_FRAGMENT") == null);
        assertTrue(pushServer.registrations().isEmpty());
        // Removing the registration of a central with notifications off counts as synchronizing
        // it.
        assertTrue(db.getCentralsDao().queryForId(off.getId()).isSynchronizedWithNotificationsServer());
        assertFalse(db.getCentralsDao().queryForId(refused.getId()).isSynchronizedWithNotificationsServer());
        // The button stays because Garage is still unsynchronized.
        assertEquals(View.VISIBLE, main.findViewById(R.id.synchronize).getVisibility());
    }
}
