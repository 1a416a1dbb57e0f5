/*
 * Covers the central screen's secondary features: the trouble list and clearing it, the paged
 * event log with details, filter and e-mail, the tab badges, the drawer, help, the
 * first-connection intro tour and the inactivity timeout. Each test connects through helpers of
 * CentralScreenTestBase, changes the central's state either directly or through change, and then
 * waits on the UI with await. The small helpers read row texts, bound rows and tab badges, and
 * find visible texts in the window. FastTimer, swapped into the screen by reflection, shortens the
 * inactivity delays so that the timeout test runs in seconds.
 */
package pl.bralelix.perfectacontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.database.domain.Version;
import pl.bralelix.perfectacontrol.features.central.service.message.EventDetailsMessage;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import stubs.central.CentralState;

/**
 * Troubles, events, badges, drawer, help, intro and inactivity of the central screen, against the stand-in central.
 */
public class CentralScreenExtrasTest extends CentralScreenTestBase {

    private static List<String> texts(RecyclerView list, int view) {
        // Reads only the rows currently attached to the RecyclerView, in screen order; rows
        // scrolled out of view are not included.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    private static Menu toolbarMenu(CentralActivity screen) {
        // Idling first lets pending menu invalidations run, so item visibility reflects the latest
        // state before the menu is read.
        ShadowLooper.idleMainLooper();
        return screen.toolbar.getMenu();
    }

    @Test
    public void troublesShowTheirTextsAndClearingTheMemoryRemovesTheOnesThatAreOver() throws Exception {
        CentralActivity_ screen = connect();
        RecyclerView troubles = list(screen, 3);
        // Only the texts are compared, so the await ends once both troubles are listed in this
        // order, whatever their icons.
        await(() -> texts(troubles, android.R.id.text1).equals(List.of("AC power loss", "Battery low")));
        assertEquals(R.drawable.trouble_high_yellow_36dp, icon(troubles, 0, android.R.id.icon1));
        assertEquals(R.drawable.trouble_low_yellow_36dp, icon(troubles, 1, android.R.id.icon1));

        await(() -> toolbarMenu(screen).findItem(R.id.action_clear_troubles).isVisible());
        // Clearing the memory removes Battery low, which is over, and keeps AC power loss, which
        // is still active; the clear action then hides itself.
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_clear_troubles, 0));
        await(() -> texts(troubles, android.R.id.text1).equals(List.of("AC power loss")));
        assertFalse(toolbarMenu(screen).findItem(R.id.action_clear_troubles).isVisible());

        // The empty-list label sits two parents above the RecyclerView; it stays hidden while any
        // trouble is listed.
        TextView empty = ((View) troubles.getParent().getParent()).findViewById(R.id.tv_empty_list);
        assertEquals(View.GONE, empty.getVisibility());
        central.change(state -> state.troubles.clear());
        await(() -> troubles.getChildCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.empty_troubles), empty.getText().toString());
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns only holders that are laid out, so the scroll
        // and the idle must come first or the holder would be null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int view) {
        return ((TextView) row.findViewById(view)).getText().toString();
    }

    @Test
    public void eventsShowNewestFirstPageOlderOnesAndOpenDetailsFilterAndSend() throws Exception {
        for (int i = 0; i < 45; i++) {
            // Appends 45 events to the central's log before the screen connects.
            central.getState().log(1, 1, 4, 1);
        }
        // The two newest are not yet sent on (S1, S2 15); an earlier session stored events 5 to 2 and 0, not 1.
        central.getState().events.get(45).monitoring = 0xF0;
        // An earlier session is mimicked by storing events 5, 4, 3, 2 and 0 for the stored
        // central, without event 1.
        central.getState().events.get(44).monitoring = 0x0F;
        for (int index : new int[]{5, 4, 3, 2, 0}) {
            Event event = new Event();
            event.setIndex(index);
            event.setCode(1);
            event.setZoneState(1);
            db.getEventsDao().createOrUpdateEventsForCentral(List.of(event), stored);
        }
        CentralActivity_ screen = connect();
        RecyclerView events = list(screen, 4);
        // The first load shows 41 rows.
        await(() -> events.getAdapter().getItemCount() == 41);
        // Once sent on, both are read again after 30 s.
        central.change(state -> state.events.forEach(event -> event.monitoring = 0x11));
        // Setting 0x11 leaves neither monitoring state at 15, and advancing the looper by 30 s
        // triggers the re-read that the next await checks in the sticky EventDetailsMessage.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> EventBus.getDefault().getStickyEvent(EventDetailsMessage.class).getEventDetails().stream()
                .allMatch(detail -> detail.getEvent().getMonitoringStateS1() != 15 && detail.getEvent().getMonitoringStateS2() != 15));
        View newest = row(events, 0);
        // The newest row is the last event logged, read back with its title, user and zone.
        assertEquals(List.of("Armed", "Anna", "House"), List.of(text(newest, R.id.tv_title), text(newest, R.id.tv_name), text(newest, R.id.tv_zone)));
        assertEquals(new PorterDuffColorFilter(0xFF1E88E5, PorterDuff.Mode.SRC_ATOP), ((ImageView) newest.findViewById(R.id.iv_circle)).getColorFilter());

        // The end of the list reads the older events: 5 to 2 stored, the gap and 0 from the central.
        row(events, 40);
        // Reaching row 40 loads older events: 41 rows plus the four stored events (5 to 2), the
        // missing event 1 and event 0 gives 47.
        await(() -> events.getAdapter().getItemCount() == 47);
        View oldest = row(events, 45);
        // Row 45 is the oldest event, shown with its title, input, zone and date.
        assertEquals(List.of("Burglary alarm", "Garage door", "Garage", "2024-03-20 21:15:00"), List.of(text(oldest, R.id.tv_title),
                text(oldest, R.id.tv_name), text(oldest, R.id.tv_zone), text(oldest, R.id.tv_date)));
        assertEquals(new PorterDuffColorFilter(0xFFE53935, PorterDuff.Mode.SRC_ATOP), ((ImageView) oldest.findViewById(R.id.iv_circle)).getColorFilter());

        central.change(state -> state.log(2, 1, 4, 1));
        // One more logged event makes 48 rows, with the new one, Disarmed, at the top.
        await(() -> events.getAdapter().getItemCount() == 48 && text(row(events, 0), R.id.tv_title).equals("Disarmed"));
        row(events, 0).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking a row opens a dialog whose message names the event.
        assertTrue(dialogMessage().contains("Disarmed"));
        ShadowDialog.getLatestDialog().dismiss();

        // Only the alarms.
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_filter, 0));
        // Picking the first type in the filter dialog and confirming leaves one row, the burglary
        // alarm.
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = filter.getListView();
        shadowOf(types).populateItems();
        types.performItemClick(types.getChildAt(0), 0, 0);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.getAdapter().getItemCount());
        assertEquals("Burglary alarm", text(row(events, 0), R.id.tv_title));

        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_send, 0));
        // The send action starts a chooser whose EXTRA_INTENT is the mail. Its text lists the
        // filtered events as a date, then the title and zone.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Event log of \"Home\"", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2024-03-20 21:15:00 - Burglary alarm, Garage"));
        // Once Robolectric checks whether activities exist, no mail app is found, so the second
        // send shows the error toast instead.
        shadowOf(app).checkActivities(true);
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_send, 0));
        assertEquals(screen.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
    }

    private static String badge(CentralActivity screen, int tab) {
        TextView counter = screen.tabs.getTabAt(tab).getCustomView().findViewById(R.id.tabCounter);
        // A hidden counter reads as an empty string, so tests can compare all badges as one list.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void tabBadgesCountAlarmedZonesAndInputsTroublesAndUnreadEvents() throws Exception {
        CentralActivity_ screen = connect();
        // With tabs 0 zones, 1 inputs, 3 troubles and 4 events, the badges count one alarmed zone,
        // two inputs, two troubles and one unread event.
        await(() -> List.of(badge(screen, 0), badge(screen, 1), badge(screen, 3), badge(screen, 4)).equals(List.of("1", "2", "2", "1")));
        // The tab at index 2 has no custom view and so no badge.
        assertNull(screen.tabs.getTabAt(2).getCustomView());

        screen.pager.setCurrentItem(4);
        // Showing the events tab marks its events as read, which clears the badge.
        await(() -> badge(screen, 4).isEmpty());
        screen.pager.setCurrentItem(0);
        central.change(state -> state.log(2, 1, 4, 1));
        // An event logged while another tab is shown counts as unread again.
        await(() -> badge(screen, 4).equals("1"));
    }

    @Test
    public void noUnreadBadgeWhileTheEventsTabShowsWhereverTheTabIs() throws Exception {
        CentralState.User tester = central.getState().users.get(1);
        // With no zones and a single right, this user gets three tabs, so the events tab sits at
        // index 2 rather than 4.
        tester.zones.clear();
        tester.rights = List.of("tests");
        central.getState().log(6, 0, 3, 1);
        // Inserts an empty event at the front of the central's event list, before the screen
        // connects.
        central.getState().events.add(0, new CentralState.Event());
        stored.setUser(tester.code);
        db.getCentralsDao().update(stored);
        CentralActivity_ screen = connect();
        await(() -> screen.tabs.getTabCount() == 3);
        RecyclerView events = list(screen, 2);
        await(() -> events.getAdapter().getItemCount() == 3);

        central.change(state -> state.log(6, 0, 3, 1));
        await(() -> events.getAdapter().getItemCount() == 4);
        // The event arrived while the events tab was showing, so no unread count appears even at
        // index 2.
        assertEquals("", badge(screen, 2));
        // The log also sends the empty slot of the event memory (no date, no zone).
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_send, 0));
        // Sending must still start an activity, even with the empty event in the log.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void drawerGoesToTheTabsShowsAboutExitsAndLogsOut() {
        CentralActivity_ screen = connect();
        Menu drawer = screen.navigationView.getMenu();
        // Each drawer item selects its tab by index: troubles is 3 and inputs is 1.
        assertTrue(drawer.performIdentifierAction(R.id.central_troubles, 0));
        assertEquals(3, screen.pager.getCurrentItem());
        assertTrue(drawer.performIdentifierAction(R.id.central_inputs, 0));
        assertEquals(1, screen.pager.getCurrentItem());

        assertTrue(drawer.performIdentifierAction(R.id.central_about, 0));
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the panel type for code 2 and the central's version text.
        assertEquals(Version.PanelType.fromInt(2).getName(), text(about.findViewById(android.R.id.content), R.id.tv_central_type));
        assertEquals("v1.05 2024-03-15", text(about.findViewById(android.R.id.content), R.id.tv_central_version));
        about.dismiss();

        assertTrue(drawer.performIdentifierAction(R.id.central_exit, 0));
        Intent exit = shadowOf(screen).getNextStartedActivity();
        // The exit intent, when handed to the main screen, makes it finish at once.
        assertTrue(open(MainActivity_.class, exit).isFinishing());

        assertTrue(drawer.performIdentifierAction(R.id.central_logout, 0));
        assertEquals(MainActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Logging out starts the main screen and finishes the central screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpShowsTheCurrentTabsHelp() {
        CentralActivity_ screen = connect();
        screen.pager.setCurrentItem(1);
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_help, 0));
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog's title joins the help label with the name of the current tab, and the
        // inputs help fills zone 2 into its text.
        assertEquals(screen.getString(R.string.help) + ": " + screen.getString(R.string.navigation_inputs),
                text(help.findViewById(android.R.id.content), androidx.appcompat.R.id.alertTitle));
        assertEquals(screen.getString(R.string.first_alarm_source_zone, "2"), text(help.findViewById(android.R.id.content), R.id.first2));
        help.dismiss();

        screen.pager.setCurrentItem(3);
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_help, 0));
        assertEquals(screen.getString(R.string.help) + ": " + screen.getString(R.string.navigation_troubles),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), androidx.appcompat.R.id.alertTitle));
    }

    private static TextView shown(View view, int text) {
        // A depth-first search that returns the first shown TextView whose text equals the given
        // string resource, or null. Hidden views, and views under hidden parents, never match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(view.getContext().getString(text))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theFirstConnectionShowsTheIntroTourOnceAndSkipEndsIt() {
        // Clearing the flag makes this connection count as the first one, so the tour appears.
        new Prefs_(app).edit().centralConnectionIntroShown().put(false).apply();
        CentralActivity_ screen = connect();
        View window = screen.getWindow().getDecorView();
        await(() -> shown(window, R.string.intro_central_data_device) != null);

        // Clicking the blocking view advances the tour from the first step to the tabs step.
        screen.blockView.performClick();
        assertNull(shown(window, R.string.intro_central_data_device));
        assertNotNull(shown(window, R.string.intro_central_tabs));
        shown(window, R.string.intro_skip).performClick();
        assertNull(shown(window, R.string.intro_central_tabs));
        assertNull(shown(window, R.string.intro_skip));
        // Skip removes the tour and the blocking view, and stores the flag so the second
        // connection below shows no tour.
        assertEquals(View.GONE, screen.blockView.getVisibility());
        assertTrue(new Prefs_(app).centralConnectionIntroShown().get());

        CentralActivity_ again = connect();
        ShadowLooper.idleMainLooper();
        assertNull(shown(again.getWindow().getDecorView(), R.string.intro_central_data_device));
    }

    /** The screen's inactivity timer, fifty times faster. */
    private static class FastTimer extends ScheduledThreadPoolExecutor {

        FastTimer() {
            // A single thread is enough for the one inactivity task the screen schedules at a
            // time.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Converts the delay to milliseconds and divides it by 50: for example, 110 s becomes
            // 110000 / 50 = 2200 ms.
            return super.schedule(command, unit.toMillis(delay) / 50, TimeUnit.MILLISECONDS);
        }
    }

    private static void touch(Activity screen) {
        // A single ACTION_DOWN at 10, 10 sent through the activity, which counts as user activity
        // for the timer.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void inactivityWarnsWithACountdownThenDisconnectsAndATouchResetsIt() throws Exception {
        MainActivity_ main = tapCentral();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The controller is kept so the screen can be destroyed at the end of the test.
        ActivityController<CentralActivity_> controller = start(CentralActivity_.class, shadowOf(main).getNextStartedActivity());
        CentralActivity_ screen = controller.get();
        await(() -> screen.tabs.getTabCount() > 0);
        // Takes the shadow of a keyguard lock, so the test can see whether the screen disabled the
        // lock screen.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(""));
        Field timer = CentralActivity.class.getDeclaredField("inactivityTimeoutExecutor");
        timer.setAccessible(true);
        // The field is replaced after the screen has started, so the timer only runs on FastTimer
        // from the first touch below.
        timer.set(screen, new FastTimer());
        // 110 s are 2.2 s here: a touch after 1.4 s puts the warning off to 3.6 s.
        touch(screen);
        // The first touch schedules the warning for 2.2 s, and the second, at 1.4 s, moves it to
        // 3.6 s; at 2.8 s no toast may have appeared yet.
        Thread.sleep(1400);
        touch(screen);
        Thread.sleep(1400);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());

        // The countdown toasts run from 10 down to 1, then the screen finishes and a disconnection
        // toast follows.
        await(() -> screen.getString(R.string.inactivity_warn_device, "10").equals(ShadowToast.getTextOfLatestToast()));
        await(() -> screen.getString(R.string.inactivity_warn_device, "1").equals(ShadowToast.getTextOfLatestToast()));
        await(screen::isFinishing);
        await(() -> screen.getString(R.string.inactivity_disconnection_device).equals(ShadowToast.getTextOfLatestToast()));
        // The countdown showed over the lock screen; closing the screen brings the lock screen back.
        assertFalse(keyguard.isEnabled());
        // Destroying the screen must re-enable the keyguard it had disabled.
        controller.pause().stop().destroy();
        assertTrue(keyguard.isEnabled());
    }
}
