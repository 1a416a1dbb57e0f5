/*
 * Drives the main screen's list of centrals: it loads, reorders and deletes centrals through the
 * database helper, starts push-server synchronization and routes to other screens. onTakeView
 * registers on the EventBus, obtains the helper once and replays a one-shot initial navigation;
 * onDropView unregisters and onDestroy releases the helper. Opening a central is a two-step
 * handshake: startCentralConnection records connectingCentral and shows a waiting dialog. The
 * address lookup then runs either at once, if the view already holds its service, or when the
 * sticky ServerConnectionMessage arrives. The lookup callback clears connectingCentral, so a
 * lookup triggered by both paths opens the central only once.
 */
package pl.bralelix.perfectacontrol.features.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.SecuredPresenter;
import pl.bralelix.perfectacontrol.features.central.CentralActivity_;
import pl.bralelix.perfectacontrol.features.main.service.message.ServerConnectionMessage;
import pl.bralelix.perfectacontrol.features.management.CreateCentralActivity_;
import pl.bralelix.perfectacontrol.features.management.ModifyCentralActivity_;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog_;
import pl.bralelix.perfectacontrol.features.settings.mainSettings.SettingsActivity_;
import pl.bralelix.perfectacontrol.features.systemNotification.SystemNotificationsActivity_;

public class MainPresenter extends SecuredPresenter<MainActivity> {

    /**
     * Tag under which synchronizeNotifications adds the headless synchronization fragment.
     */
    private static final String SYNC_TAG = "SYNC_FRAGMENT";

    /**
     * Must be true, together with the view's own flags, for onTakeView to perform the initial
     * navigation; onTakeView clears it on every call, so a later re-take of the view does not
     * repeat it.
     */
    public boolean initialNavigationRequired;

    private DatabaseHelper databaseHelper;

    /** The central whose screen is to open once its address is known. */
    private Central connectingCentral;

    /**
     * Order matters: the EventBus registration comes first so a pending sticky
     * ServerConnectionMessage is delivered to this presenter, and the helper is obtained before
     * refreshCentrals uses it.
     */
    @Override
    protected void onTakeView(MainActivity view) {
        super.onTakeView(view);
        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The helper is acquired once and kept across view re-takes; onDestroy releases it,
        // pairing this getHelper with one releaseHelper.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(view, DatabaseHelper.class);
        }
        // When the activity was relaunched only to exit (see closeApplication), it finishes at
        // once and skips loading and navigation; initialNavigationRequired is left unchanged on
        // this path.
        if (view.exitApp) {
            view.finish();
            return;
        }
        refreshCentrals();
        // All three flags must hold. Each request flag is cleared before acting so it is not acted
        // on twice, and startConnection takes precedence over openSystemNotifications.
        if (initialNavigationRequired && view.initialNavigationRequired && view.initialNavigation) {
            view.initialNavigation = false;
            if (view.startConnection) {
                view.startConnection = false;
                String deviceId = view.deviceId;
                // The device id is read into a local so the action given to whenAppUnlocked uses
                // the value read now rather than the view field later.
                view.whenAppUnlocked(() -> startCentralConnection(deviceId));
            } else if (view.openSystemNotifications) {
                view.openSystemNotifications = false;
                view.whenAppUnlocked(this::goToSystemNotifications);
            }
        }
        initialNavigationRequired = false;
    }

    @Override
    protected void onDropView() {
        EventBus.getDefault().unregister(this);
        super.onDropView();
    }

    @Override
    protected void onDestroy() {
        // The null check means a second onDestroy, or one without a prior onTakeView, leaves the
        // helper's reference count untouched.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Reloads the centrals in stored order and shows them, then enables the synchronize button
     * when at least one central is unsynchronized; e.g. three centrals with one unsynchronized
     * give true, and an empty list gives false. Without a view it does nothing, and a database
     * failure is only logged, leaving the shown list as it was.
     */
    void refreshCentrals() {
        if (getView() == null) {
            return;
        }
        try {
            List<Central> centrals = databaseHelper.getCentralsDao().getOrderedList();
            getView().showCentrals(centrals);
            boolean unsynchronized = false;
            for (Central central : centrals) {
                unsynchronized |= !central.isSynchronizedWithNotificationsServer();
            }
            getView().setupSynchronizeButton(unsynchronized);
        } catch (SQLException e) {
            Debug.e(e, "Loading centrals failed");
        }
    }

    /**
     * Stores the order the user gave the list by dragging.
     */
    void updateCentralCollection() {
        try {
            // Each central is written back one by one; an SQLException stops the loop at the
            // failing central, leaving later ones unsaved.
            for (Central central : getView().adapter.getItems()) {
                databaseHelper.getCentralsDao().update(central);
            }
        } catch (SQLException e) {
            Debug.e(e, "Saving the order of centrals failed");
        }
    }

    void prepareRemoveCentralPopup(Central central) {
        getView().showRemoveCentralDialog(central, central.getName());
    }

    /**
     * Cameras go first: if removing them fails, the exception skips the central's deletion. Either
     * way the list is refreshed, so the screen shows what the database holds.
     */
    void removeCentral(Central central) {
        try {
            databaseHelper.getCameraDao().removeAllCamerasForCentral(central);
            databaseHelper.getCentralsDao().delete(central);
        } catch (SQLException e) {
            Debug.e(e, "Removing the central failed");
        }
        refreshCentrals();
    }

    void prepareQRCodePasswordEntryPopup() {
        getView().showQrCodePasswordDialog();
    }

    /**
     * The export carries the name, code and IMEI/MAC of the central chosen in the context menu,
     * with device type PERFECTA, serialized to JSON by Gson; that JSON and the password are handed
     * to the export dialog.
     */
    void onQrCodePasswordObtained(String password) {
        Central central = getView().getCentralFromMenu();
        QrCentralData data = new QrCentralData(central.getName(), central.getCode(), central.getImeiOrMac(), QrCentralData.Device.PERFECTA);
        QrExportDialog dialog = QrExportDialog_.builder()
                .titleRes(R.string.qr_export_title)
                .messageRes(R.string.qr_export_message)
                .centralJson(new Gson().toJson(data))
                .password(password)
                .build();
        getView().showQrCodeDialog(dialog);
    }

    void prepareAboutAppPopup() {
        try {
            MainActivity view = getView();
            // The version comes from this app's own package info; on NameNotFoundException the
            // error is logged and no dialog is shown.
            String version = view.getPackageManager().getPackageInfo(view.getPackageName(), 0).versionName;
            view.showAboutDialog(version);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(e, "No package info");
        }
    }

    void goToRateApp() {
        // The market: URI opens the store listing for this package; when no app handles it,
        // openUri logs the error and nothing else happens.
        openUri(Uri.parse("market://details?id=" + getView().getPackageName()));
    }

    void goToBralelixWebsite() {
        openUri(Uri.parse(getView().getString(R.string.website_url)));
    }

    private void openUri(Uri uri) {
        try {
            getView().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Debug.e(e, "No app opens " + uri);
        }
    }

    /**
     * Relaunches MainActivity in a fresh task with every other activity cleared and exitApp set,
     * so onTakeView finishes it at once; this empties the whole back stack rather than closing
     * only the current screen.
     */
    void closeApplication() {
        MainActivity_
                .intent(getView())
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .initialNavigationRequired(false)
                .exitApp(true)
                .start();
    }

    void onBackPressed() {
        getView().finish();
    }

    void goToCreateCentral() {
        CreateCentralActivity_.intent(getView()).start();
    }

    void goToEditCentral(Central central) {
        ModifyCentralActivity_.intent(getView()).centralId(central.getId()).start();
    }

    void goToSettings() {
        SettingsActivity_.intent(getView()).start();
    }

    void goToSystemNotifications() {
        SystemNotificationsActivity_.intent(getView()).start();
    }

    void synchronizeNotifications() {
        // The callback is set before the commit because the fragment may finish during its own
        // onCreate when no central needs work; refreshing then updates the synchronize button from
        // the stored results.
        SynchronizationFragment synchronizationFragment = new SynchronizationFragment();
        synchronizationFragment.setCallback(this::refreshCentrals);
        getView().getSupportFragmentManager().beginTransaction().add(synchronizationFragment, SYNC_TAG).commit();
    }

    /**
     * Linear search over all centrals by device id; the first match is opened, while an unknown id
     * opens nothing and a database error is only logged.
     */
    void startCentralConnection(String deviceId) {
        try {
            for (Central central : databaseHelper.getCentralsDao().queryForAll()) {
                if (central.getDeviceId().equals(deviceId)) {
                    startCentralConnection(central);
                    return;
                }
            }
        } catch (SQLException e) {
            Debug.e(e, "Loading centrals failed");
        }
    }

    /**
     * Shows the waiting dialog until the server's address is known, then opens the central
     * screen. While the main screen is not yet bound to its service, the bind finishes the start.
     */
    void startCentralConnection(Central central) {
        connectingCentral = central;
        getView().showWaitingDialog();
        if (getView().serverCommunicationService != null) {
            findCentralAddress();
        }
    }

    /**
     * Sticky, so a bind announced before this presenter registered is still delivered on
     * registration. It acts only while a start is pending and the service is present; otherwise
     * the event is ignored.
     */
    @Subscribe(sticky = true)
    public void onServerConnectionMessage(ServerConnectionMessage message) {
        if (connectingCentral != null && getView() != null && getView().serverCommunicationService != null) {
            findCentralAddress();
        }
    }

    /**
     * The central is captured before the request so the callback can tell whether it still answers
     * the current start: cancelling clears connectingCentral and a new start replaces it, and
     * either makes the callback return without acting.
     */
    private void findCentralAddress() {
        Central central = connectingCentral;
        getView().serverCommunicationService.findCentralAddress(address -> {
            // An aborted start has no central left waiting for it.
            if (connectingCentral != central || getView() == null) {
                return;
            }
            // Cleared before any navigation, so a repeated trigger through
            // onServerConnectionMessage finds nothing pending.
            connectingCentral = null;
            getView().hideWaitingDialog();
            // A null address means the server setting could not be used; the user sees an error
            // and no screen opens.
            if (address == null) {
                getView().showErrorDialog(R.string.error_server_address);
                return;
            }
            CentralActivity_.intent(getView()).centralId(central.getId()).address(address).start();
        });
    }

    /**
     * Clearing connectingCentral makes a lookup that answers later drop its result.
     */
    void onWaitingDialogCancel() {
        connectingCentral = null;
        getView().hideWaitingDialog();
    }
}
