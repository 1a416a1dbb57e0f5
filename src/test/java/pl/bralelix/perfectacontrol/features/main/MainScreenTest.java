/*
 * Robolectric tests of the main screen against the test database from AppTest. Centrals are
 * inserted through store before an activity is built, and the assertions read the RecyclerView
 * rows, badges and button visibility. Each start() builds a fresh MainActivity_ that loads from
 * the database. Restarting is therefore how the tests check what was persisted, such as drag order
 * or sync state. Other tests drive the row popup menu, the confirm dialog and the navigation
 * drawer.
 */
package pl.bralelix.perfectacontrol.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Notification;
import pl.bralelix.perfectacontrol.widget.ReorderItemTouchHelperCallback;

public class MainScreenTest extends AppTest {

    private Central store(String name, long number, String imei, boolean synchronizedWithServer) throws Exception {
        // The number argument decides list position: the first test stores Garage with 1 and Home
        // with 0 and expects Home first.
        Central central = new Central(null, number, name, imei, "1234567890ABCDEF", "1234", 1);
        central.setSynchronizedWithNotificationsServer(synchronizedWithServer);
        db.getCentralsDao().create(central);
        return central;
    }

    private static MainActivity_ start() {
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * Reads only attached child views, so only rows laid out on screen are listed.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsStoredCentralsInStoredOrderWithTheirBadges() throws Exception {
        Central second = store("Garage", 1, "111111111111111", true);
        store("Home", 0, "222222222222222", true);
        // One notification on Garage gives its row a badge of "1", while Home, with none, has its
        // badge GONE.
        db.getNotifsDao().create(new Notification(null, "Alarm", 0, new Date(), second));

        MainActivity_ activity = start();

        assertEquals(List.of("Home", "Garage"), names(activity));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TextView badge = list.getChildAt(1).findViewById(R.id.notifications);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notifications).getVisibility());
        // The new-central button is hidden while at least one central exists.
        assertEquals(View.GONE, activity.findViewById(R.id.new_central_button).getVisibility());
    }

    @Test
    public void withoutCentralsOffersTheNewCentralButton() {
        assertEquals(View.VISIBLE, start().findViewById(R.id.new_central_button).getVisibility());
    }

    @Test
    public void draggedOrderIsStoredAndSurvivesARestart() throws Exception {
        store("Home", 0, "111111111111111", true);
        store("Garage", 1, "222222222222222", true);
        MainActivity_ activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The callback is called directly, as ItemTouchHelper would call it. onMove moves row 0
        // onto row 1 and clearView ends the drag. The check uses a fresh activity, so the new
        // order must reach the database by the end of these two calls.
        ReorderItemTouchHelperCallback drag = new ReorderItemTouchHelperCallback(activity.adapter);

        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, list.findViewHolderForAdapterPosition(1));

        assertEquals(List.of("Garage", "Home"), names(start()));
    }

    @Test
    public void removeAsksAndDeletesTheCentral() throws Exception {
        store("Home", 0, "111111111111111", true);
        MainActivity_ activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        list.getChildAt(0).findViewById(R.id.actions).performClick();
        // Robolectric does not show the popup, so its listener is invoked directly with the remove
        // item, and then the confirm dialog's positive button is pressed.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_centrals_remove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before the database and the button are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(0L, db.getCentralsDao().countOf());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_central_button).getVisibility());
    }

    @Test
    public void drawerAboutShowsTheVersionAndExitEndsTheApp() {
        MainActivity_ activity = start();

        // The drawer listener is called directly, without opening the drawer; the about dialog
        // shows the version name from the build.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.action_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.action_exit));
        Intent exit = shadowOf(activity).getNextStartedActivity();
        // Exit starts MainActivity_ with an intent; building the activity from that intent shows
        // it finishing itself.
        ActivityController<MainActivity_> closing = Robolectric.buildActivity(MainActivity_.class, exit).setup();
        assertTrue(closing.get().isFinishing());
    }

    @Test
    public void synchronizeButtonShowsOnlyWhileACentralIsNotSynchronized() throws Exception {
        Central central = store("Home", 0, "111111111111111", false);
        assertEquals(View.VISIBLE, start().findViewById(R.id.synchronize).getVisibility());

        central.setSynchronizedWithNotificationsServer(true);
        db.getCentralsDao().update(central);
        // A fresh activity reads the updated flag, and the button is hidden once no central is
        // unsynchronized.
        assertEquals(View.GONE, start().findViewById(R.id.synchronize).getVisibility());
        // Updating the flag keeps the central's row in the database.
        assertFalse(db.getCentralsDao().queryForAll().isEmpty());
    }
}
