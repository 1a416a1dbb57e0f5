/*
 * Lists the stored system notifications in a RecyclerView. showNotifications loads every row from
 * the system notification DAO in descending id order and gives the whole list to the adapter. It
 * runs once after the views are bound and again on each new intent. A new intent with the
 * connect-to-central action is instead forwarded to the main screen with its device id, once the
 * app is unlocked, and this screen then finishes. The nested item view binds one notification's
 * title, text and local date and time, and the nested adapter builds those views from its root
 * context.
 */
package pl.bralelix.perfectacontrol.features.systemNotification;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.Date;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.SystemNotification;
import pl.bralelix.perfectacontrol.features.SecuredActivity;
import pl.bralelix.perfectacontrol.features.SecuredPresenter;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.notification.HandleNotifClickService;
import pl.bralelix.perfectacontrol.widget.BaseRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.Bindable;

/**
 * The stored system notifications (messages of the push server itself), newest first.
 */
@EActivity(R.layout.a_system_notifications)
public class SystemNotificationsActivity extends SecuredActivity<SecuredPresenter> {

    /**
     * An injected bean whose root context is this activity, which it uses to build item views.
     */
    @Bean
    protected SystemNotificationAdapter adapter;
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.recycler_view)
    protected RecyclerView recyclerView;

    /**
     * Runs after view binding, so the toolbar and recycler view exist before the action bar and
     * adapter are set.
     */
    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        showNotifications();
    }

    protected void showNotifications() {
        try {
            // Passing false to orderBy makes the order descending, so the highest id is listed
            // first.
            adapter.setList(DatabaseHelper.getInstance(this).getSystemNotifsDao()
                    .queryBuilder().orderBy("id", false).query());
            // The whole list is replaced, so the whole view is refreshed rather than single items.
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            // On a query failure the adapter is left untouched, so the screen keeps whatever it
            // showed before.
            Debug.e(e, "Loading system notifications failed");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A central's notification is handed on to the main screen, as from the settings screen; a
        // system notification shows here.
        if (HandleNotifClickService.ACTION_CONNECT_TO_CENTRAL.equals(intent.getAction())) {
            // The hand-off runs only through whenAppUnlocked. finish() then removes this screen so
            // it does not stay behind the main screen.
            whenAppUnlocked(() -> {
                MainActivity_.intent(this)
                        .deviceId(intent.getStringExtra(HandleNotifClickService.EXTRA_DEVICE_ID))
                        .action(intent.getAction())
                        .initialNavigationRequired(true)
                        .start();
                finish();
            });
        } else {
            // Any other action, such as opening system notifications, reloads the list so that
            // newly stored entries appear.
            showNotifications();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as back, returning to whichever screen opened this one.
        onBackPressed();
        return true;
    }

    @EViewGroup(R.layout.li_system_notification)
    public static class SystemNotificationItemView extends LinearLayout implements Bindable<SystemNotification> {
        @ViewById(R.id.title)
        protected TextView titleTV;
        @ViewById(R.id.text)
        protected TextView textTV;
        @ViewById(R.id.time)
        protected TextView timeTV;

        public SystemNotificationItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        public void bind(SystemNotification notification) {
            titleTV.setText(notification.getTitle());
            textTV.setText(notification.getText());
            // getTime is taken as epoch milliseconds. The text joins the device's date format and
            // its time format, which follows the 12- or 24-hour setting, with one space.
            Date time = new Date(notification.getTime());
            timeTV.setText(DateFormat.getDateFormat(getContext()).format(time) + " "
                    + DateFormat.getTimeFormat(getContext()).format(time));
        }
    }

    @EBean
    public static class SystemNotificationAdapter extends BaseRecyclerViewAdapter<SystemNotification, SystemNotificationItemView> {
        @RootContext
        protected Context context;

        @Override
        protected SystemNotificationItemView onCreateItemView(ViewGroup parent, int viewType) {
            // The generated subclass's build inflates the layout and binds the views; a plain
            // constructor would leave the text views null.
            return SystemNotificationsActivity_.SystemNotificationItemView_.build(context);
        }
    }
}
