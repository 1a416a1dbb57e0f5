/*
 * Shows the user's saved centrals in a reorderable list with a navigation drawer, and passes most
 * user actions to MainPresenter, which calls back into the show/hide methods here. onCreate
 * registers a receiver that refreshes the list on a notification broadcast. onStart binds
 * ServerCommunicationService, and once it connects a sticky ServerConnectionMessage is posted on
 * the default EventBus. onDestroy undoes both. Launch and new intents carrying the connect or
 * system-notification action either set flags or trigger presenter calls. The nested item view
 * draws one central, and the nested adapter keeps the rows, their click callbacks and their drag
 * order in step with each central's number.
 */
package pl.bralelix.perfectacontrol.features.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import io.noties.debug.Debug;

import java.util.Collections;
import java.util.List;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.SecuredActivity;
import pl.bralelix.perfectacontrol.features.camera.VideoActivity_;
import pl.bralelix.perfectacontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.perfectacontrol.features.main.service.message.ServerConnectionMessage;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog_;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.DividerItemDecoration;
import pl.bralelix.perfectacontrol.widget.ProgressDialogBuilder;
import pl.bralelix.perfectacontrol.widget.RaisedButton;
import pl.bralelix.perfectacontrol.widget.ReorderItemTouchHelperCallback;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

@EActivity(R.layout.a_main)
@RequiresPresenter(MainPresenter.class)
public class MainActivity extends SecuredActivity<MainPresenter> implements NavigationView.OnNavigationItemSelectedListener, QrCodePasswordDialog.QrCodePasswordObtained {

    /**
     * Request code given to the QR password dialog. Its target fragment is null; the password
     * comes back through the QrCodePasswordObtained callback this activity implements.
     */
    public static final int QRCODE_PASSWORD = 2;
    @Bean
    protected CentralViewAdapter adapter;
    @Extra
    protected boolean exitApp;
    /**
     * Set only when the launching intent carries the connect-to-central action.
     */
    protected boolean startConnection = false;
    @Extra
    protected boolean initialNavigationRequired;
    protected boolean initialNavigation = true;
    protected boolean openSystemNotifications = false;
    /**
     * Read from the same "device_id" key that onNewIntent reads from a later intent.
     */
    @Extra("device_id")
    protected String deviceId;
    /**
     * Null until onServiceConnected runs after bindService.
     */
    protected ServerCommunicationService serverCommunicationService;
    /**
     * Guards bindService and unbindService so they pair up, and so repeated onStart calls do not
     * bind twice.
     */
    private boolean bound;
    private AlertDialog waitingDialog;
    private BroadcastReceiver notifReceiver;

    @ViewById(R.id.navigation_view)
    NavigationView navigationView;
    @ViewById(R.id.drawer)
    DrawerLayout drawer;
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.recycler_view)
    protected RecyclerView recyclerView;
    @ViewById(R.id.new_central_button)
    protected Button newCentralBtn;
    @ViewById
    protected RaisedButton synchronize;

    /**
     * Central whose popup QR export item was chosen, kept so it can be fetched through
     * getCentralFromMenu once the password dialog returns.
     */
    Central centralFromMenu;

    @Click(R.id.synchronize)
    void onSynchronizeClick() {
        getPresenter().synchronizeNotifications();
    }

    @AfterExtras
    protected void executeConnectToCentralAfterExtra() {
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            startConnection = true;
        }
        else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(getIntent().getAction())) {
            openSystemNotifications = true;
        }
        // Consumes the action, so later reads of getIntent() no longer match either branch above.
        getIntent().setAction(null);
    }

    @AfterViews
    protected void setupViews() {
        setUpDrawerLayout();
        setupRecyclerView();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                getPresenter().startCentralConnection(intent.getStringExtra("device_id"));
                // Clears the action on the delivered intent only after the connection has been
                // started.
                intent.setAction(null);
            });
        }
        else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(() -> getPresenter().goToSystemNotifications());
        }
    }

    protected void setUpDrawerLayout() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toggle links the toolbar icon to the drawer. syncState makes the icon match whether
        // the drawer is open now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
    }

    protected void setupSynchronizeButton(boolean show) {
        // GONE also removes the button's space from the layout, unlike INVISIBLE.
        synchronize.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, getResources().getDimensionPixelSize(R.dimen.list_item_divider_margin), 0));
        recyclerView.setAdapter(adapter);
        // Tapping a row connects to that central. The "more" and video icons inside a row have
        // their own listeners below.
        adapter.setOnItemClickListener((data, view, position) -> getPresenter().startCentralConnection(data));
        adapter.setOnActionButtonClickListener(new CentralViewAdapter.OnActionButtonClickListener() {
            @Override
            public void onMoreButtonClick(View view, int position) {
                Central item = adapter.getItems().get(position);
                showCentralPopupMenu(view, item);
            }

            @Override
            public void onVideoButtonClick(View view, int position) {
                Central item = adapter.getItems().get(position);
                // The video button starts VideoActivity directly with the central's id and does
                // not go through the presenter.
                VideoActivity_.intent(MainActivity.this).centralId(item.getId()).start();
            }
        });

        // The touch helper calls the adapter's ReorderingAdapter methods during a drag, so
        // dragging rows changes the adapter's list in place.
        ReorderItemTouchHelperCallback callback = new ReorderItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Click(R.id.new_central_button)
    protected void onNewCentralBtnClick() {
        getPresenter().goToCreateCentral();
    }

    private void showCentralPopupMenu(View view, Central central) {

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.main_item_menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_centrals_edit:
                    getPresenter().goToEditCentral(central);
                    return true;
                case R.id.menu_centrals_remove:
                    getPresenter().prepareRemoveCentralPopup(central);
                    return true;
                case R.id.menu_centrals_qr_export:
                    getPresenter().prepareQRCodePasswordEntryPopup();
                    // Stored after the password popup is requested, so the presenter can read it
                    // through getCentralFromMenu when the password arrives.
                    this.centralFromMenu = central;
                    return true;

                default:
                    return false;
            }
        });

        popupMenu.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each broadcast with the notification action reloads the centrals through the presenter,
        // for example to update the counts on the badges.
        notifReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().refreshCentrals();
            }
        };
        // Registered in onCreate and unregistered only in onDestroy, so it also receives
        // broadcasts while the activity is stopped.
        registerNotifReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. If this activity is the task root with an empty
        // framework fragment back stack, the presenter decides what to do. Otherwise the default
        // back behaviour runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() == 0 && isTaskRoot()) {
            getPresenter().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();
        // Set again on every start, including returns from other screens.
        getPresenter().initialNavigationRequired = true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the waiting dialog before the activity's window goes away, then releases the
        // service binding and the receiver.
        hideWaitingDialog();
        unbindService();
        unregisterNotifReceiver();
        super.onDestroy();
    }

    public void unregisterNotifReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is only logged.
            unregisterReceiver(notifReceiver);
        } catch (Exception e) {
            Debug.d("Broadcast receiver is already unregister");
        }
    }

    public void registerNotifReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pl.bralelix.perfectacontrol.NOTIFICATION_INTENT");
        registerReceiver(notifReceiver, intentFilter);
    }

    protected void unbindService() {
        if (bound) {
            unbindService(this.serviceConnection);
            bound = false;
        }
    }

    protected void bindService() {
        if (!bound) {
            Intent intent = new Intent(this, ServerCommunicationService.class);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // Marked bound as soon as the bind is requested, before the connection exists, so an
            // unbind in onDestroy still runs if the service has not connected yet.
            bound = true;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServerCommunicationService.ServerServiceBinder binder = (ServerCommunicationService.ServerServiceBinder) iBinder;
            serverCommunicationService = binder.getService();
            // Sticky, so subscribers that register after this post still receive the message.
            EventBus.getDefault().postSticky(new ServerConnectionMessage());
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, unbindService() skips the call because bound is false.
            bound = false;
        }
    };

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_add_central:
                getPresenter().goToCreateCentral();
                break;
            case R.id.action_notifications:
                getPresenter().goToSystemNotifications();
                break;
            case R.id.action_settings:
                getPresenter().goToSettings();
                break;
            case R.id.action_about:
                getPresenter().prepareAboutAppPopup();
                break;
            case R.id.action_exit:
                getPresenter().closeApplication();
                break;
        }

        // close the drawer
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped item as the selected one in the navigation view.
        return true;
    }

    public void showAboutDialog(String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with the builder's context so the dialog theme applies. The parent is null
        // because the dialog takes the view through setView.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(R.layout.d_about_app, null);
        TextView tvVersion = viewGroup.findViewById(R.id.tv_version);
        tvVersion.setText(version);
        viewGroup.findViewById(R.id.bt_rate).setOnClickListener(v -> getPresenter().goToRateApp());
        viewGroup.findViewById(R.id.bt_website).setOnClickListener(v -> getPresenter().goToBralelixWebsite());
        builder.setTitle(R.string.navigation_about_app)
                .setView(viewGroup)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The adapter is always cleared first. A null or empty list leaves the rows empty and shows
     * the new-central button instead.
     */
    public void showCentrals(List<Central> centrals) {
        this.adapter.clear();
        if (centrals != null && centrals.size() > 0) {
            newCentralBtn.setVisibility(View.GONE);
            this.adapter.addAll(centrals);
        } else {
            newCentralBtn.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public void showRemoveCentralDialog(final Central central, String finalName) {

        new AlertDialog.Builder(this)
                .setTitle(finalName)
                .setMessage(R.string.confirm_remove_device)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> getPresenter().removeCentral(central))
                .show();
    }

    public void showQrCodePasswordDialog() {
        DialogFragment dialog = QrCodePasswordDialog_.builder()
                .titleRes(R.string.qr_export_protection)
                .build();
        dialog.setTargetFragment(null, QRCODE_PASSWORD);
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    public Central getCentralFromMenu(){
        return centralFromMenu;
    }

    public void showQrCodeDialog(QrExportDialog qrExportDialog) {
        qrExportDialog.show(getSupportFragmentManager(), "dialog");
    }

    public void showWaitingDialog() {
        // Not cancelable, so the abort button is the only way to close it, and that button also
        // tells the presenter.
        waitingDialog = new ProgressDialogBuilder(this)
                .setTitle(R.string.waiting_title)
                .setMessage(R.string.waiting)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, (dialog, which) -> getPresenter().onWaitingDialogCancel())
                .create();
        waitingDialog.show();
    }

    /**
     * Dismisses but keeps the reference, and does nothing if showWaitingDialog was never called.
     */
    public void hideWaitingDialog() {
        if (waitingDialog != null)
            waitingDialog.dismiss();
    }

    protected AlertDialog buildErrorDialog(String msg) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setPositiveButton(R.string.close, null)
                .setMessage(msg)
                .create();
    }

    public void showErrorDialog(String msg) {
        buildErrorDialog(msg).show();
    }

    public void showErrorDialog(@StringRes int msgRes) {
        showErrorDialog(getString(msgRes));
    }

    public void updateWaitingDialog(@StringRes int message) {
        // Does nothing until showWaitingDialog has created a dialog. Otherwise it changes the
        // message view of the dialog that was shown last.
        if (waitingDialog == null)
            return;

        TextView messageView = waitingDialog.findViewById(android.R.id.text1);
        messageView.setText(message);
    }

    @Override
    public void onQrCodePasswordObtained(String password) {
        getPresenter().onQrCodePasswordObtained(password);
    }


    @EViewGroup(R.layout.li_central)
    public static class CentralItemView extends RelativeLayout implements Bindable<Central> {
        @ViewById(R.id.icon)
        protected ImageView iconIV;
        @ViewById(R.id.name)
        protected TextView nameTV;
        @ViewById(R.id.notifications)
        protected TextView notifCountTV;
        @ViewById(R.id.actions)
        protected ImageView actionsIV;
        @ViewById(R.id.video)
        protected ImageView videoIV;

        public CentralItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Central central) {
            // central.getIcon() is used as an index into the typed icon array. Recycling releases
            // the array after one drawable has been read.
            TypedArray iconArray = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
            iconIV.setImageDrawable(iconArray.getDrawable(central.getIcon()));
            iconArray.recycle();

            nameTV.setText(central.getName());
            videoIV.setVisibility(isVideoVisible(central) ? View.VISIBLE : View.GONE);

            // Caps the badge value: 150 shows "99", 99 shows "99", 5 shows "5", and 0 hides the
            // badge.
            int count = central.getNotificationsCount();
            if (count >= 99) {
                count = 99;
            }
            notifCountTV.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

            notifCountTV.setText(Integer.toString(count));
        }

        private boolean isVideoVisible(Central central) {
            // The video icon appears only for a central with at least one camera, on API 19
            // (KitKat) or later.
            return central.getCameras().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        }
    }

    @EBean
    public static class CentralViewAdapter extends ClickableRecyclerViewAdapter<Central, CentralItemView> implements ReorderItemTouchHelperCallback.ReorderingAdapter {
        @RootContext
        protected MainActivity_ context;
        private OnActionButtonClickListener onActionButtonClickListener;

        public CentralViewAdapter() {
            // Stable ids come from getItemId, which returns each central's id, so rows keep their
            // identity when the list changes.
            setHasStableIds(true);
        }

        @Override
        protected CentralItemView onCreateItemView(ViewGroup parent, int viewType) {
            return MainActivity_.CentralItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<CentralItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
            // Listeners are set again on every bind. The position is read from the holder when the
            // icon is clicked, so it reflects moves made after binding.
            holder.getView().actionsIV.setOnClickListener(v -> {
                if (onActionButtonClickListener != null) {
                    onActionButtonClickListener.onMoreButtonClick(v, holder.getAdapterPosition());
                }
            });
            holder.getView().videoIV.setOnClickListener(v -> {
                if (onActionButtonClickListener != null) {
                    onActionButtonClickListener.onVideoButtonClick(v, holder.getAdapterPosition());
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return getItems().get(position).getId();
        }

        /**
         * Private, but still callable from the enclosing activity because the adapter is a nested
         * class.
         */
        private void setOnActionButtonClickListener(OnActionButtonClickListener onActionButtonClickListener) {
            this.onActionButtonClickListener = onActionButtonClickListener;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            // A swap only matches a move when each call covers one step. With [A,B,C], moving A by
            // 0→1 and then 1→2 gives [B,C,A], but a single swap of 0 and 2 would give [C,B,A].
            Collections.swap(getItems(), from, to);
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onItemMoveStart() {

        }

        @Override
        public void onItemMoveEnd() {
            // Once a drag ends, each central's number becomes its list index. For example, [B,C,A]
            // gets numbers 0, 1 and 2. The presenter then saves the collection, and all rows are
            // redrawn.
            for (int i = 0; i < getItems().size(); i++) {
                getItems().get(i).setNumber(i);
            }
            context.getPresenter().updateCentralCollection();
            notifyDataSetChanged();
        }

        /**
         * Callbacks for the two icons inside a row. The position is the holder's adapter position
         * at the moment of the click.
         */
        private interface OnActionButtonClickListener {
            void onMoreButtonClick(View view, int position);

            void onVideoButtonClick(View view, int position);
        }
    }
}
