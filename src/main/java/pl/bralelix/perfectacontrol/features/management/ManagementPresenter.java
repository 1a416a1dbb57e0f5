/*
 * Drives a multi-page wizard that creates or edits a stored alarm central, from field validation
 * through push-notification registration to saving the central and its cameras. The view holds the
 * edited Central, and this presenter reads and changes it. Validation ends in a server lookup
 * whose reply comes back through the FindPushHandler callbacks, because the presenter passes
 * itself as the handler. Saving first checks whether the push server needs a register or
 * unregister call. If it does, it returns and waits, and the Register/Unregister callbacks set
 * notificationsManaged and call saveCentral again to finish the write. Error dialogs resume the
 * flow on dismissal, either by saving or by moving to the next page, depending on the flags given
 * to getOnDismissErrorListener.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.noties.debug.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Version;
import pl.bralelix.perfectacontrol.features.SecuredPresenter;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.management.fragment.NotificationsFragment;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeDecryptor;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeScannerActivity_;
import pl.bralelix.perfectacontrol.widget.Validator;
import pl.bralelix.perfectacontrol.widget.WrongCentralTypeDialog;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerFindAT;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.FindPushHandler;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

public class ManagementPresenter extends SecuredPresenter<ManagementActivity> implements FindPushHandler, RegisterPushHandler, UnregisterPushHandler {

    /**
     * Taken from OpenHelperManager on first use and released in onDestroy; every DAO call below
     * goes through it.
     */
    private DatabaseHelper databaseHelper;

    /**
     * True from the moment a find request is built until a find reply arrives;
     * PushFindUnexpectedFail acts only while it is set.
     */
    public boolean waitingForVerifyResponse;

    /**
     * Scanned QR payload, still encrypted; onQrCodePasswordObtained decrypts it with the password
     * the user enters.
     */
    public String qrcodeData = "";

    /**
     * IMEI/MAC plus code that the server last answered for, so centralDataVerified can skip a
     * repeat lookup when neither has changed.
     */
    private String lastValidatedImeiAndCodeConcat;

    /**
     * True while the find request started by loading an existing central is pending; that reply
     * only refreshes state and must not advance the pager.
     */
    private boolean initialNotificationCheck = false;
    /**
     * Set once the push server step is finished or given up on, so that saveCentral goes straight
     * to the database write.
     */
    private boolean notificationsManaged = false;

    /**
     * Notification state and filter as loaded from the database, used as the baseline for deciding
     * between a register and an unregister call.
     */
    private boolean initialNotificationState = false;
    private String initialNotificationFilters = null;

    private AlertDialog wrongCentral;
    private boolean isDataSetup = false;

    /**
     * Gets the database helper when there is none. Runs the view's central and view setup only on
     * this presenter's first attach, so later attaches keep the central being edited.
     */
    @Override
    protected void onTakeView(ManagementActivity view) {
        super.onTakeView(view);
        if (databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(view, DatabaseHelper.class);

        if (!isDataSetup) {
            getView().setupCentralData();
            getView().setupView();
            isDataSetup = true;
        }
    }

    /**
     * Releases the helper obtained in onTakeView or setupCentralData and clears the field, so a
     * later call fetches a fresh one.
     */
    @Override
    protected void onDestroy() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * With an id, loads the stored central, records its notification baseline and existing code
     * and user, then starts a server lookup flagged as the initial check. Without an id, gives the
     * view a blank central.
     */
    public void setupCentralData(Long centralId) {
        if (databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(getView(), DatabaseHelper.class);

        if (centralId != null) {
            getView().central = getCentralFromDb(centralId);
            initialNotificationState = getView().getCentral().isNotificationServiceEnabled() && getView().getCentral().areNotificationsOn();
            initialNotificationFilters = getView().getCentral().getNotificationsFilter();
            getView().defCode = getView().getCentral().getCode();
            getView().defUser = getView().getCentral().getUser();
            initialNotificationCheck = true;
            verifyDataOnServer();
        } else {
            getView().central = createInitialCentral();
        }
    }

    /**
     * Does nothing when no view is attached; otherwise fills the fragment from the view's central
     * and stored user and code.
     */
    public void setupCentralDataFragment(CentralDataFragment fragment) {
        if (getView() != null) {
            fragment.setupView(getView().central, getView().defUser, getView().defCode);
        }
    }

    public void goToQrScan() {
        getView().startActivityForResult(QrCodeScannerActivity_.intent(getView()).get(), ManagementActivity.QRCODE_SCANNER);
    }

    /**
     * The tapped icon's tag must hold an integer, which becomes the central's icon; a non-numeric
     * tag throws NumberFormatException.
     */
    public void iconClicked(View view) {
        getView().getCentral().setIcon(Integer.parseInt(view.getTag().toString()));
    }

    /**
     * Pending push server requests, kept so cancelPushAT can cancel them.
     */
    private PushServerFindAT pushServerFindAT;

    private PushServerRegistrationAT pushServerRegisterAT;

    private PushServerUnregistrationAT pushServerUnregisterAT;

    /**
     * True only when notifications were on at load and are now off.
     */
    private boolean isNotificationUnregisterRequired() {
        return initialNotificationState &&
                initialNotificationState != getView().central.areNotificationsOn();
    }

    /**
     * True whenever notifications started off, or when they started on and the filter now differs
     * from the loaded one. For example, a baseline that is on with filter "110" and a current
     * filter of "111" gives true.
     */
    private boolean isNotificationRegisterRequired() {
        return (!initialNotificationState && getView().central.getNotificationsFilter() != null) ||
                (!initialNotificationState || !initialNotificationFilters.equals(getView().central.getNotificationsFilter()));
    }


    /**
     * Identifiers of every other stored central, fed to the IMEI and MAC validators so that a
     * device cannot be added twice. Leaving out the current central lets an edit keep its own
     * value.
     */
    private ArrayList<String> getTakenMacsOrImeis() {
        ArrayList<String> macsOrImeis = new ArrayList<>();
        for (Central central : getOtherCentrals()) {
            macsOrImeis.add(central.getImeiOrMac());
        }

        return macsOrImeis;
    }

    /**
     * An unsaved central (no id) is compared against all stored centrals, and a saved one against
     * all except itself. On a database error it returns an empty list, so no identifier counts as
     * taken.
     */
    private List<Central> getOtherCentrals() {
        try {
            if (getView().getCentral() == null || getView().getCentral().getId() == null)
                return databaseHelper.getCentralsDao().queryForAll();
            else
                return databaseHelper.getCentralsDao().queryBuilder()
                        .where()
                        .ne(Central.ID, getView().getCentral().getId())
                        .query();
        } catch (Exception ex) {
            Debug.e(ex, "Loading centrals from DB exception.");
            return new ArrayList<>();
        }
    }
    public void onQrCodePasswordObtained(String password) {
        String decryptedQRCode = QrCodeDecryptor.decryptQRCode(qrcodeData, password);
        if (decryptedQRCode != null && !decryptedQRCode.isEmpty()) {
            // Every "=" is turned into ":" before the text is parsed as JSON with Gson.
            decryptedQRCode = decryptedQRCode.replaceAll("=", ":");
            Gson gson = new Gson();
            QrCentralData qrCentralData;
            try {
                qrCentralData = gson.fromJson(decryptedQRCode, QrCentralData.class);
                // Reject incomplete data or data for another device type
                if (qrCentralData.getImeiOrMac().isEmpty()
                        || qrCentralData.getId().isEmpty()
                        || (!TextUtils.isEmpty(qrCentralData.getDevice())
                        && !qrCentralData.getDevice().equalsIgnoreCase(QrCentralData.Device.PERFECTA.name()))) {
                    getView().showQrCodeScanningFailedDialog();
                    return;
                }
                getView().showQrCodeData(qrCentralData);
            } catch (JsonSyntaxException e) {
                getView().showQrCodeScanningFailedDialog();
            }
        } else {
            getView().showQrCodeScanningFailedDialog();
        }
    }

    /**
     * The view's handler casts the current fragment; if it is not a CentralDataFragment, the click
     * is only logged.
     */
    void qrCodeAction() {
        try {
            getView().onQrCodeButtonClicked();
        } catch (ClassCastException classCastException) {
            Debug.e("Expected current fragment to be a " + CentralDataFragment.class +
                    " instance to handle QR Code button click", classCastException);
        }
    }

    /**
     * Page 0 runs field validation, which advances only after the server check. The index equal to
     * the page count runs the notification step. Any other page just advances.
     */
    void stepperNext() {
        if (getView() == null)
            return;

        if (getView().getPagerCurrentItem() == 0) {
            validateCentralData();
        } else if (getView().getPagerCurrentItem() ==
                getView().getPagerItemCount()) {
            verifyPushFilters();
            if (getView().getCentral().areNotificationsOn()) {
                registerNotifsOnServer();
            } else if (isNotificationUnregisterRequired()) {
                unregisterNotifsOnServer();
            } else {
                notificationsManaged = true;
                saveCentral();
            }
        }
        else
            goToNextPage();
    }

    /**
     * Unless notificationsManaged is set, this first normalises the filter and may start a
     * register or unregister request and return; those replies set the flag and call back here. A
     * new central gets a number one past the current count and is created before the update. When
     * notifications are on but the system blocks them for the app, a dialog is shown instead of
     * closing the screen. Any exception is only logged, and the screen stays open.
     */
    private void saveCentral() {
        try {
            if (!notificationsManaged) {
                verifyPushFilters();

                if (getView().getCentral().areNotificationsOn() && isNotificationRegisterRequired()) {
                    registerNotifsOnServer();
                    return;
                } else if (isNotificationUnregisterRequired()) {
                    unregisterNotifsOnServer();
                    return;
                }
            }

            if (getView().getCentral().getId() == null) {
                // Example: with three centrals stored, the new one gets number 4.
                getView().getCentral().setNumber(databaseHelper.getCentralsDao().getCentralsCount() + 1L);
                databaseHelper.getCentralsDao().create(getView().getCentral());
            }

            databaseHelper.getCentralsDao().update(getView().getCentral());

            saveCameras();

            if(getView().central.areNotificationsOn() && !NotificationManagerCompat.from(getView()).areNotificationsEnabled())
            {
                getView().showPushDialog(R.string.pn_access);
            }
            else
            {
                getView().finish();
            }
        } catch (Exception ex) {
            Debug.e(ex, "Cannot create or update central");
        }
    }

    /**
     * Copies the central's cameras into a fresh list, deletes the stored cameras for this central,
     * then writes the copy back. A null camera collection skips both steps and leaves the stored
     * cameras alone.
     */
    private void saveCameras() {
        try {
            if (getView().getCentral().getCameras() == null)
                return;

            List<Camera> cameras = new ArrayList<>(getView().getCentral().getCameras());
            databaseHelper.getCameraDao().removeAllCamerasForCentral(getView().getCentral());
            databaseHelper.getCameraDao().createOrUpdateCamerasForCentral(cameras, getView().getCentral());
        } catch (Exception ex) {
            Debug.e(ex, "Update cameras for central in DB exception.");
        }
    }


    /**
     * The blank central starts with the notification service enabled and marked synchronized.
     * Clearing initialNotificationCheck lets the first successful lookup advance the pager.
     */
    private Central createInitialCentral() {
        Central central = new Central(null,
                0L,
                "",
                "",
                "",
                "", 0);
        central.setNotificationList(new ArrayList<>());
        central.setCrcList(new ArrayList<>());
        central.setVersion(new Version());
        central.setNotificationServiceEnabled(true);
        central.setSynchronizedWithNotificationsServer(true);

        initialNotificationCheck = false;

        return central;
    }


    /**
     * A null filter turns notifications off. Expects a filter of at least three characters, since
     * it reads index 0 and cuts at index 3.
     */
    private void verifyPushFilters() {
        if (getView().getCentral().getNotificationsFilter() == null) {
            getView().getCentral().setNotificationsOn(false);
        } else {
            // When the first flag is '0', flags 1 and 2 are forced to '0' as well. For example,
            // "0110" becomes "0" + "00" + "0" = "0000".
            if (getView().getCentral().getNotificationsFilter().charAt(0) == '0') {
                String filter = getView().getCentral().getNotificationsFilter().substring(0, 1)
                        + "00" + getView().getCentral().getNotificationsFilter().substring(3);

                getView().getCentral().setNotificationsFilter(filter);
            }

            // A filter with no '1' left, such as "0000" above, turns notifications off.
            if (!getView().getCentral().getNotificationsFilter().contains("1")) {
                getView().getCentral().setNotificationsOn(false);
            }
        }
    }


    /**
     * Opens the waiting dialog and marks a find as pending. The reply reaches the PushFind*
     * methods through this presenter, which is passed as the handler.
     */
    private void verifyDataOnServer() {
        getView().showWaitingDialog();

        waitingForVerifyResponse = true;

        pushServerFindAT = new PushServerFindAT(
                getView(),
                getView().getCentral().getDeviceId(),
                getView().getCentral().getCode(),
                this,
                PushConfig.CentralType.PERFECTA.toString());
    }

    /**
     * Sends the current filter with the device id and code; the reply arrives in the PushRegister*
     * methods.
     */
    private void registerNotifsOnServer() {
        getView().showWaitingDialog();

        pushServerRegisterAT = new PushServerRegistrationAT(
                getView(),
                getView().getCentral().getDeviceId(),
                getView().getCentral().getCode(),
                this,
                getView().getCentral().getNotificationsFilter(),
                PushConfig.CentralType.PERFECTA.toString());
    }

    /**
     * The reply to this request arrives in PushUnregisterSuccess or PushUnregisterFail.
     */
    private void unregisterNotifsOnServer() {
        getView().showWaitingDialog();

        pushServerUnregisterAT = new PushServerUnregistrationAT(
                getView(),
                getView().getCentral().getDeviceId(),
                getView().getCentral().getCode(),
                this,
                PushConfig.CentralType.PERFECTA.toString());
    }

    private void centralDataVerified() {
        // The comparison ignores case. Since the field starts as null, the first validation always
        // goes to the server.
        if ((getView().getCentral().getImeiOrMac() + getView().getCentral().getCode()).
                equalsIgnoreCase(lastValidatedImeiAndCodeConcat)) {
            goToNextPage();
        } else {
            verifyDataOnServer();
        }
    }

    /**
     * Records whether the server offers push for this central and refreshes the notifications page
     * at index 1. It also stores the validated identifier and code pair. On the initial load
     * check, it only closes the dialog.
     */
    @Override
    public void PushFindSuccess(boolean pushEnabled, String body) {
        waitingForVerifyResponse = false;

        getView().getCentral().setNotificationServiceEnabled(pushEnabled);

        ((NotificationsFragment) getView().getFragmentAtPosition(1)).setupNotifications();

        lastValidatedImeiAndCodeConcat = getView().getCentral().getImeiOrMac() +
                getView().getCentral().getCode();

        getView().closeWaitingDialog();
        // For a user-entered central, stored events are deleted before advancing, because the
        // lookup has confirmed the device identity.
        if (!initialNotificationCheck) {
            resetEvents();

            goToNextPage();
        }

        initialNotificationCheck = false;
    }

    /**
     * The dismiss listener only closes the dialog, so the user stays on the current page to
     * correct the data.
     */
    @Override
    public void PushFindFail() {
        Debug.i("Central Not Found");

        getView().closeWaitingDialog();

        getView().showErrorDialog(R.string.error_auth_device, R.string.error_data,
                getOnDismissErrorListener(false, false));

        initialNotificationCheck = false;
    }

    /**
     * Register and find share the wrong-central-type handling.
     */
    @Override
    public void PushRegisterWrongCentralType(String centralType) {
        PushFindWrongCentralType(centralType);
    }

    /**
     * Keeps the dialog in wrongCentral after showing it.
     */
    @Override
    public void PushFindWrongCentralType(String centralType) {
        waitingForVerifyResponse = false;
        Debug.i("Wrong central type.");
        getView().closeWaitingDialog();
        wrongCentral = new WrongCentralTypeDialog(getView())
                .setCentralType(centralType)
                .create();
        wrongCentral.show();
    }
    /**
     * Each field is cleared whether or not a request was pending.
     */
    public void cancelPushAT() {
        // A cancelled request answers no handler.
        if (pushServerFindAT != null)
            pushServerFindAT.cancel(true);
        pushServerFindAT = null;

        if (pushServerRegisterAT != null)
            pushServerRegisterAT.cancel(true);
        pushServerRegisterAT = null;

        if (pushServerUnregisterAT != null)
            pushServerUnregisterAT.cancel(true);
        pushServerUnregisterAT = null;
    }
    /**
     * Replies that arrive when no find is pending are ignored.
     */
    @Override
    public void PushFindUnexpectedFail() {
        if (waitingForVerifyResponse) {
            Debug.i("Unexpected find failure.");


            // Storing the pair means a retry with the same data skips the lookup. Dismissing the
            // dialog advances the pager unless this was the initial load check.
            lastValidatedImeiAndCodeConcat = getView().getCentral().getImeiOrMac() +
                    getView().getCentral().getCode();

            getView().closeWaitingDialog();

            getView().showErrorDialog(R.string.failed_check_device, R.string.error_title,
                    getOnDismissErrorListener(false, !initialNotificationCheck));

            initialNotificationCheck = false;
            waitingForVerifyResponse = false;
        }
    }

    /**
     * Marks the central unsynchronized and lets dismissal save it anyway. The flag keeps
     * saveCentral from trying the server again.
     */
    @Override
    public void PushRegisterUnexpectedFail(String cause) {
        Debug.i("Unexpected register failure.");

        getView().getCentral().setSynchronizedWithNotificationsServer(false);

        getView().closeWaitingDialog();

        getView().showErrorDialog(R.string.failed_register, R.string.error_title,
                getOnDismissErrorListener(true, false));

        notificationsManaged = true;
    }

    /**
     * Marks the central synchronized and repeats the save, which now skips the server step.
     */
    @Override
    public void PushRegisterSuccess(String deviceId) {
        Debug.i("Register successful.");

        getView().getCentral().setSynchronizedWithNotificationsServer(true);

        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }

    /**
     * The server refused push for this device, so the service flag is turned off, the central is
     * marked synchronized and the save continues.
     */
    @Override
    public void PushRegisterDisabled(String deviceId) {
        Debug.i("Push disabled.");

        getView().getCentral().setNotificationServiceEnabled(false);

        getView().getCentral().setSynchronizedWithNotificationsServer(true);

        notificationsManaged = true;

        getView().closeWaitingDialog();

        saveCentral();
    }

    /**
     * notificationsManaged stays as it is, so the next attempt contacts the server again.
     */
    @Override
    public void PushRegisterFail(String deviceId) {
        Debug.i("Wrong Push data.");

        getView().closeWaitingDialog();

        getView().showErrorDialog(R.string.error_auth_device, R.string.error_data,
                getOnDismissErrorListener(false, false));
    }

    @Override
    public void PushUnregisterSuccess(String deviceId) {
        Debug.i("Unregister successful.");

        getView().getCentral().setSynchronizedWithNotificationsServer(true);

        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }

    /**
     * The save still goes ahead, with the central marked unsynchronized.
     */
    @Override
    public void PushUnregisterFail(String deviceId) {
        Debug.i("Unregister failed");

        getView().getCentral().setSynchronizedWithNotificationsServer(false);

        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }


    /**
     * Only a central that already has an id can have stored events; errors are logged and ignored.
     */
    private void resetEvents() {
        try {
            if (getView().getCentral().getId() != null)
                databaseHelper.getEventsDao().removeAllEventsForCentral(getView().getCentral());
        } catch (Exception ex) {
            Debug.e(ex, "Loading central data from DB exception.");
        }
    }

    /**
     * Returns null if the query throws.
     */
    private Central getCentralFromDb(long centralId) {
        try {
            return databaseHelper.getCentralsDao().queryForId(centralId);
        } catch (Exception ex) {
            Debug.e(ex, "Loading central data from DB exception.");
            return null;
        }
    }

    /**
     * False when there is no view or no central; true as soon as any of name, identifier, code or
     * user is non-empty.
     */
    public boolean wasCentralModificationStarted() {
        return Optional.ofNullable(getView())
                .map(ManagementActivity::getCentral)
                .map(currentState -> !currentState.getName().isEmpty() ||
                        !currentState.getImeiOrMac().isEmpty() ||
                        !currentState.getCode().isEmpty() ||
                        !currentState.getUser().isEmpty())
                .orElse(false);
    }

    /**
     * Meant for a central with an id, since the id is unboxed for the lookup. Compares the edited
     * central field by field with a freshly loaded copy, cameras first.
     */
    public boolean wasCentralModified() {
        Central currentState = getView().central;
        Central savedState = getCentralFromDb(currentState.getId());

        return wasCamerasModify(currentState, savedState) ||
                !currentState.getName().equals(savedState.getName()) ||
                !currentState.getImeiOrMac().equals(savedState.getImeiOrMac()) ||
                !currentState.getCode().equals(savedState.getCode()) ||
                !currentState.getUser().equals(savedState.getUser()) ||
                currentState.getIcon() != savedState.getIcon() ||
                currentState.areNotificationsOn() != savedState.areNotificationsOn() ||
                !Objects.equals(currentState.getNotificationsFilter(), savedState.getNotificationsFilter());
    }

    /**
     * A null list on both sides counts as unchanged, and a null list on one side as changed.
     * Cameras are paired by position in each collection's iteration order.
     */
    private boolean wasCamerasModify(Central currentState, Central savedState) {
        if (currentState.getCameras() == null) {
            return savedState.getCameras() != null;
        } else if (savedState.getCameras() == null) {
            return currentState.getCameras() != null;
        }

        if (currentState.getCameras().size() != savedState.getCameras().size())
            return true;

        for (int i = 0; i < currentState.getCameras().size(); i++) {
            // toArray is called for each index; only the element at i is used.
            Camera currentCamera = (Camera) currentState.getCameras().toArray()[i];
            Camera savedCamera = (Camera) savedState.getCameras().toArray()[i];

            if (!currentCamera.getName().equals(savedCamera.getName()) ||
                    currentCamera.getUseCentralAddress() != savedCamera.getUseCentralAddress() ||
                    ObjectUtils.notEqual(currentCamera.getPort(), savedCamera.getPort()) ||
                    ObjectUtils.notEqual(currentCamera.getPath(), savedCamera.getPath()) ||
                    ObjectUtils.notEqual(currentCamera.getLogin(), savedCamera.getLogin()) ||
                    ObjectUtils.notEqual(currentCamera.getPassword(), savedCamera.getPassword()) ||
                    ObjectUtils.notEqual(currentCamera.getNumber(), savedCamera.getNumber()))
                return true;

            // The address only matters when the camera does not use the central's address. For
            // example, two cameras that both use the central's address but store different
            // addresses count as equal.
            if (!currentCamera.getUseCentralAddress() &&
                    !currentCamera.getAddress().equals(savedCamera.getAddress()))
                return true;
        }

        return false;
    }

    /**
     * Shows the first page, then asks its fragment to validate.
     */
    public void validateCentralData() {
        getView().goToPage(0);
        ((CentralDataFragment) getView().getFragmentAtPosition(0)).validate();
    }

    /**
     * Does nothing on the first page; exceptions from a missing view or pager are logged.
     */
    public void goToPrevPage() {
        try {
            if (getView().getPagerCurrentItem() > 0)
                getView().goToPage(getView().getPagerCurrentItem() - 1);
        } catch (Exception e) {
            Debug.e(e, "View was empty and no Pager is available");
        }
    }

    /**
     * The modify screen saves at once instead of paging. Otherwise the pager moves forward until
     * the index reaches the page count, and the central is saved after that.
     */
    private void goToNextPage() {
        if (getView() instanceof ModifyCentralActivity)
            saveCentral();
        else if (getView().getPagerCurrentItem() < getView().getPagerItemCount())
            getView().goToPage(getView().getPagerCurrentItem() + 1);
        else
            saveCentral();
    }

    /**
     * Opens the system notification settings for this app, passing the package name and uid as
     * extras.
     */
    void goToPushSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        intent.putExtra("app_package", getView().getPackageName());
        intent.putExtra("app_uid", getView().getApplicationInfo().uid);

        getView().startActivity(intent);
    }


    /**
     * All four checks run before any early return, so every field shows its result. Focus then
     * goes to the first invalid field in the order name, identifier, code, user. When all pass,
     * the server check follows.
     */
    public void validate(String name, String imeiOrMac, String code, String user) {
        boolean nameValid = verifyCentralName(name);
        // If the IMEI check fails, the MAC check runs afterwards, and its callback sets the final
        // field state. For example, "AABBCCDDEEFF" fails the 15-character IMEI length, then passes
        // as a 12-character MAC and is shown as valid.
        boolean imeiOrMacValid = (verifyCentralImei(imeiOrMac) || verifyCentralMac(imeiOrMac));
        boolean codeValid = verifyCentralCode(code);
        boolean userValid = verifyCentralUser(user);

        if (!nameValid) {
            getView().focusNameField();
            return;
        }

        if (!imeiOrMacValid) {
            getView().focusImeiOrMacField();
            return;
        }

        if (!codeValid) {
            getView().focusCodeField();
            return;
        }

        if (!userValid) {
            getView().focusUserField();
            return;
        }


        centralDataVerified();
    }

    /**
     * With no view it returns true. Otherwise the Validator chain yields null when all rules pass,
     * or a string resource id that the view displays.
     */
    public boolean verifyCentralName(String name) {
        if (getView() == null)
            return true;

        Integer nameValidationResultId = new Validator(name)
                .notEmpty()
                .length(null, 24)
                .getErrorStringId();

        if (nameValidationResultId != null) {
            getView().onNameValidationFailed(nameValidationResultId);
            return false;
        } else {
            getView().onNameValidationSuccess();
            return true;
        }
    }
    /**
     * Requires exactly 12 characters, not already used by another central.
     */
    public boolean verifyCentralMac(String mac) {
        if (getView() == null)
            return true;

        Validator macValidator = new Validator(mac)
                .notEmpty()
                .length(12, 12)
                .notIn(getTakenMacsOrImeis(), R.string.error_taken_device);

        Integer macValidationResultId = macValidator.getErrorStringId();

        if (macValidationResultId != null) {
            getView().onImeiOrMacValidationFailed(macValidationResultId);
            return false;
        } else {
            getView().onImeiOrMacValidationSuccess();
            return true;
        }
    }

    /**
     * Requires exactly 15 characters, not already used by another central.
     */
    public boolean verifyCentralImei(String imei) {
        if (getView() == null)
            return true;

        Validator imeiValidator = new Validator(imei)
                .notEmpty()
                .length(15, 15)
                .notIn(getTakenMacsOrImeis(), R.string.error_taken_device);

        Integer imeiValidationResultId = imeiValidator.getErrorStringId();

        if (imeiValidationResultId != null) {
            getView().onImeiOrMacValidationFailed(imeiValidationResultId);
            return false;
        } else {
            getView().onImeiOrMacValidationSuccess();
            return true;
        }
    }
    public boolean verifyCentralCode(String code) {
        if (getView() == null)
            return true;

        // An empty entry is accepted when a stored code exists, so editing need not re-enter it.
        if (code.isEmpty() && !getView().defCode.isEmpty())
            return true;

        Integer codeValidationResultId = new Validator(code)
                .notEmpty()
                .length(23, 23)
                .getErrorStringId();

        if (codeValidationResultId != null) {
            getView().onCodeValidationFailed(codeValidationResultId);
            return false;
        } else {
            getView().onCodeValidationSuccess();
            return true;
        }
    }

    public boolean verifyCentralUser(String user) {
        if (getView() == null)
            return true;

        // As with the code, an empty user is accepted when a stored user exists; otherwise 4 to 8
        // characters are required.
        if (user.isEmpty() && !getView().defUser.isEmpty())
            return true;

        Integer userValidationResultId = new Validator(user)
                .notEmpty()
                .length(4, 8)
                .getErrorStringId();

        if (userValidationResultId != null) {
            getView().onUserValidationFailed(userValidationResultId);
            return false;
        } else {
            getView().onUserValidationSuccess();
            return true;
        }
    }

    /**
     * Closes the error dialog and then saves, or advances a page, or just stays put. Saving takes
     * precedence when both flags are set.
     */
    private DialogInterface.OnDismissListener getOnDismissErrorListener(boolean saveOnDismiss,
                                                                        boolean nextPageOnDismiss) {
        return dialogInterface -> {
            getView().closeErrorDialog();

            if (saveOnDismiss)
                saveCentral();
            else if (nextPageOnDismiss)
                goToNextPage();
        };
    }
}
