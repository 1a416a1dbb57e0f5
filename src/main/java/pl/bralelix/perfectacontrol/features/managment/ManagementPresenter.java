/*
 * Drives the screens that add or edit a central: it loads or creates the Central held by a
 * ManagementActivity, validates its name, IMEI, code and user, checks IMEI and code with the push
 * server, registers or unregisters notifications there and writes the central through
 * DatabaseHelper. Server calls run as tasks whose answers arrive in the Push* callbacks, which
 * continue the flow or show an error dialog. saveCentral first sends a register or unregister
 * request when one is needed and returns; the callback sets notificationsManaged and calls
 * saveCentral again, which then writes. Flags such as initialNotificationCheck,
 * waitingForVerifyResponse and lastValidatedImeiAndCodeConcat carry state between these steps.
 */
package pl.bralelix.perfectacontrol.features.managment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Version;
import pl.bralelix.perfectacontrol.features.SecuredPresenter;
import pl.bralelix.perfectacontrol.features.managment.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.managment.fragment.NotificationsFragment;
import pl.bralelix.perfectacontrol.features.managment.qr.QrCentralData;
import pl.bralelix.perfectacontrol.features.managment.qr.QrCodeDecryptor;
import pl.bralelix.perfectacontrol.features.managment.qr.QrCodeScannerActivity_;
import pl.bralelix.perfectacontrol.widget.Validator;
import pl.bralelix.perfectacontrol.widget.WrongCentralTypeDialog;
import pl.bralelix.push_client_android.at.PushServerFindAT;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.FindPushHandler;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

import ru.noties.debug.Debug;

@SuppressWarnings("unchecked")
public class ManagementPresenter extends SecuredPresenter<ManagementActivity> implements FindPushHandler, RegisterPushHandler, UnregisterPushHandler {

    /**
     * Obtained from OpenHelperManager in onTakeView or setupCentralData, whichever runs first, and
     * released in onDestroy.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Scanned QR content, decrypted with the user's password in onQrCodePasswordObtained.
     */
    public String qrcodeData = "";
    /**
     * Set while a find request started by verifyDataOnServer is pending; PushFindUnexpectedFail
     * acts only while it is true.
     */
    public boolean waitingForVerifyResponse;
    /**
     * IMEI and code as last checked with the server; centralDataVerified skips a new check when
     * they are unchanged.
     */
    private String lastValidatedImeiAndCodeConcat;
    private AlertDialog wrongCentral;

    /**
     * True while the find request sent on loading an existing central is pending, so its success
     * only refreshes state instead of clearing events and moving to the next page.
     */
    private boolean initialNotificationCheck = false;

    private PushServerFindAT pushServerFindAT;
    private PushServerRegistrationAT pushServerRegisterAT;
    private PushServerUnregistrationAT pushServerUnregisterAT;

    /**
     * Once true, saveCentral stops deciding about register or unregister and writes the central
     * directly.
     */
    private boolean notificationsManaged = false;

    /**
     * Notification state and filter as loaded from the database, compared with the edited values
     * to decide whether the server needs a register or unregister.
     */
    private boolean initialNotificationState = false;
    private String initialNotificationFilters = null;

    /**
     * Makes setupCentralData and setupView run on the first onTakeView only, so a later view
     * attach keeps the data already being edited.
     */
    private boolean isDataSetup = false;

    @Override
    protected void onTakeView(ManagementActivity view) {
        super.onTakeView(view);
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(view, DatabaseHelper.class);
        }
        if (!isDataSetup) {
            getView().setupCentralData();
            getView().setupView();
            isDataSetup = true;
        }
    }

    /**
     * Balances the getHelper call; nulling the field lets a later call obtain a helper again.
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
     * A non-null id loads that central, records its initial notification state, copies its code
     * and user into defCode and defUser, and starts a server check; a null id starts a new, empty
     * central.
     */
    public void setupCentralData(Long centralId) {
        if (databaseHelper == null) databaseHelper = OpenHelperManager.getHelper(getView(), DatabaseHelper.class);

        if (centralId != null) {
            getView().central = getCentralFromDb(centralId);
            // Counts as initially on only when the service is enabled and notifications are
            // switched on.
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

    public void setupCentralDataFragment(CentralDataFragment centralDataFragment) {
        if (getView() != null) {
            centralDataFragment.setupView(getView().central, getView().defUser, getView().defCode);
        }
    }

    public void goToQrScan() {
        // Request code 1 identifies the QR scan result when it returns to the activity.
        getView().startActivityForResult(QrCodeScannerActivity_.intent(getView()).get(), 1);
    }

    public void goBack() {
        getView().onBackPressed();
    }

    public void iconClicked(android.view.View icon) {
        // The clicked view's tag holds the icon number as text; a tag that is not an integer
        // throws NumberFormatException.
        getView().getCentral().setIcon(Integer.parseInt(icon.getTag().toString()));
    }

    /**
     * True only when notifications were on at load and are now off, e.g. loaded on and switched
     * off gives true, loaded off gives false.
     */
    private boolean isNotificationUnregisterRequired() {
        return initialNotificationState && (initialNotificationState != getView().central.areNotificationsOn());
    }

    /**
     * Reduces to: true whenever notifications were off at load, whatever the filter; otherwise
     * true only when the current filter string differs from the loaded one.
     */
    private boolean isNotificationRegisterRequired() {
        return ((!initialNotificationState && (getView().central.getNotificationsFilter() != null)) ||
                !initialNotificationState ||
                !initialNotificationFilters.equals(getView().central.getNotificationsFilter()));
    }

    /**
     * Names of every other stored central, used to reject a duplicate name; the edited central is
     * excluded so it may keep its own.
     */
    private ArrayList<String> getTakenNames() {
        ArrayList<String> takenNames = new ArrayList<>();
        List<Central> all = getOtherCentrals();
        for (Central central : all) {
            takenNames.add(central.getName());
        }
        return takenNames;
    }

    /**
     * IMEIs of every other stored central, used to reject an IMEI that is already registered.
     */
    private ArrayList<String> getTakenImeis() {
        ArrayList<String> takenImeis = new ArrayList<>();
        List<Central> all = getOtherCentrals();
        for (Central central : all) {
            takenImeis.add(central.getImei());
        }
        return takenImeis;
    }

    /**
     * An unsaved central (no id) is compared against all rows, a saved one against every row but
     * its own; on a database error the list is empty, so the uniqueness checks pass.
     */
    private List<Central> getOtherCentrals() {
        List<Central> otherCentrals;
        try {
            if ((getView().getCentral() == null) || (getView().getCentral().getId() == null)) {
                otherCentrals = databaseHelper.getCentralsDao().queryForAll();
            } else {
                otherCentrals = databaseHelper.getCentralsDao().queryBuilder()
                        .where()
                        .ne("id", getView().getCentral().getId())
                        .query();
            }
        } catch (Exception ex) {
            Debug.e(ex, "Loading centrals from DB exception.");
            otherCentrals = new ArrayList<>();
        }
        return otherCentrals;
    }

    public void onQrCodePasswordObtained(String qrCodePassword) {
        String decrypted = QrCodeDecryptor.decryptQRCode(qrcodeData, qrCodePassword);
        if (decrypted != null && !decrypted.isEmpty()) {
            // Every '=' in the decrypted text becomes ':' before the text is parsed as JSON into
            // QrCentralData.
            decrypted = decrypted.replaceAll("=", ":");
            final Gson centralFromJsonParser = new Gson();
            try {
                final QrCentralData centralData = centralFromJsonParser.fromJson(decrypted, QrCentralData.class);
                // Data without an IMEI or id counts as a failed scan, just like undecryptable or
                // malformed text.
                if (centralData.getImei().isEmpty() || centralData.getId().isEmpty())
                    getView().showQrCodeScanningFailedDialog();
                else
                    getView().showQrCodeData(centralData);
            } catch (JsonSyntaxException jse) {
                getView().showQrCodeScanningFailedDialog();
            }
        } else {
            getView().showQrCodeScanningFailedDialog();
        }
    }

    void qrCodeAction() {
        try {
            getView().onQrCodeButtonClicked();
        } catch (ClassCastException cce) {
            Debug.e("Expected current fragment to be a " + CentralDataFragment.class + " instance to handle QR Code button click", cce);
        }
    }

    /**
     * Page 0 starts validation, which continues asynchronously through validate and the server
     * check. When the current index equals the item count, filters are normalised and the
     * notification state decides between register, unregister or a direct save. Any other page
     * just advances.
     */
    void stepperNext() {
        if (getView() != null) {
            if (getView().getPagerCurrentItem() == 0) {
                validateCentralData();
            } else if (getView().getPagerCurrentItem() == getView().getPagerItemCount()) {
                verifyPushFilters();
                if (getView().getCentral().areNotificationsOn()) {
                    registerNotifsOnServer();
                } else {
                    if (isNotificationUnregisterRequired()) {
                        unregisterNotifsOnServer();
                    } else {
                        // No server call is needed, so the save is marked as already handled and
                        // writes at once.
                        notificationsManaged = true;
                        saveCentral();
                    }
                }
            } else {
                goToNextPage();
            }
        }
    }

    /**
     * When notificationsManaged is false, a needed register or unregister is sent first and the
     * method returns; the matching callback calls it again. A new central gets a number and is
     * created, then every central is updated. With notifications on but blocked by the system, a
     * dialog asks for access instead of closing the screen. Database errors are only logged and
     * the screen stays open.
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
                // Numbers follow the stored count, e.g. three stored centrals give the new one
                // number 4.
                getView().getCentral().setNumber(databaseHelper.getCentralsDao().getCentralsCount() + 1L);
                databaseHelper.getCentralsDao().create(getView().getCentral());
            }
            databaseHelper.getCentralsDao().update(getView().getCentral());
            if (getView().central.areNotificationsOn() && !NotificationManagerCompat.from(getView()).areNotificationsEnabled()) {
                getView().showPushDialog(R.string.pn_access);
            } else {
                getView().finish();
            }
        } catch (Exception ex) {
            Debug.e(ex, "Cannot create or update central");
        }
    }

    /**
     * Empty strings keep the isEmpty checks in wasCentralModificationStarted from failing on null,
     * and the null id makes saveCentral create the row.
     */
    private Central createInitialCentral() {
        Central central = new Central(null, 0L, "", "", "", "", 0);
        central.setNotificationList(new ArrayList<>());
        central.setCrcList(new ArrayList<>());
        central.setVersion(new Version());
        central.setNotificationServiceEnabled(true);

        // A new central has no load-time check, so a later successful find clears events and moves
        // to the next page.
        initialNotificationCheck = false;

        return central;
    }

    /**
     * A null filter turns notifications off. A filter starting with '0' has its second and third
     * characters forced to '0', e.g. "0110101" becomes "0000101". A filter with no '1' left turns
     * notifications off, e.g. "0110" becomes "0000" and is switched off. A non-null filter needs
     * at least three characters or substring throws.
     */
    private void verifyPushFilters() {
        if (getView().getCentral().getNotificationsFilter() == null) {
            getView().getCentral().setNotificationsOn(false);
        } else {
            if (getView().getCentral().getNotificationsFilter().charAt(0) == '0') {
                String push = getView().getCentral().getNotificationsFilter().substring(0, 1) + "00" + getView().getCentral().getNotificationsFilter().substring(3);
                getView().getCentral().setNotificationsFilter(push);
            }
            if (!getView().getCentral().getNotificationsFilter().contains("1")) {
                getView().getCentral().setNotificationsOn(false);
            }
        }
    }

    /**
     * The answer arrives in PushFindSuccess, PushFindFail, PushFindWrongCentralType or
     * PushFindUnexpectedFail.
     */
    private void verifyDataOnServer() {
        getView().showWaitingDialog();
        waitingForVerifyResponse = true;

        pushServerFindAT = new PushServerFindAT(getView(), prepareKey(), getView().getCentral().getCode(), this);
        pushServerFindAT.execute();
    }

    private void registerNotifsOnServer() {
        getView().showWaitingDialog();

        pushServerRegisterAT = new PushServerRegistrationAT(getView(), prepareKey(), getView().getCentral().getCode(), this, getView().getCentral().getNotificationsFilter());
        pushServerRegisterAT.execute();
    }

    private void unregisterNotifsOnServer() {
        getView().showWaitingDialog();

        pushServerUnregisterAT = new PushServerUnregistrationAT(getView(), prepareKey(), getView().getCentral().getCode(), this);
        pushServerUnregisterAT.execute();
    }

    /**
     * The key is the IMEI with "1" appended, e.g. "123456789012345" gives "1234567890123451".
     */
    private String prepareKey() {
        return getView().getCentral().getImei() + "1";
    }

    /**
     * Compares ignoring case; before the first check the stored value is null, so the comparison
     * fails and the server is always asked.
     */
    private void centralDataVerified() {
        String imeiAndCodeConcat = getView().getCentral().getImei() + getView().getCentral().getCode();
        if (!imeiAndCodeConcat.equalsIgnoreCase(lastValidatedImeiAndCodeConcat)) {
            verifyDataOnServer();
        } else {
            goToNextPage();
        }
    }

    /**
     * Cancels any request still running and drops the references so none is cancelled twice.
     */
    public void cancelPushAT() {

        if (pushServerFindAT != null) {
            pushServerFindAT.cancel(true);
            pushServerFindAT = null;
        }
        if (pushServerRegisterAT != null) {
            pushServerRegisterAT.cancel(true);
            pushServerRegisterAT = null;
        }
        if (pushServerUnregisterAT != null) {
            pushServerUnregisterAT.cancel(true);
            pushServerUnregisterAT = null;
        }
    }

    /**
     * Deletes stored events only for a central that already has an id; called after new data
     * passed the server check.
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
     * Returns null on a database error, so callers get null both for a missing row and for a
     * failure.
     */
    private Central getCentralFromDb(long id) {
        Central central;
        try {
            central = databaseHelper.getCentralsDao().queryForId(id);
        } catch (Exception ex) {
            Debug.e(ex, "Loading central data from DB exception.");
            central = null;
        }
        return central;
    }

    /**
     * True as soon as any of the four text fields is non-empty.
     */
    public boolean wasCentralModificationStarted() {
        return !getView().getCentral().getName().isEmpty() ||
                !getView().getCentral().getImei().isEmpty() ||
                !getView().getCentral().getCode().isEmpty() ||
                !getView().getCentral().getUser().isEmpty();
    }

    /**
     * Returns true when name, IMEI, code, user, icon or notification switch differ from the stored
     * row, or when both filters are non-null and differ. When name, IMEI and code match, the first
     * three terms inside are false, so only the later ones decide. Needs a central that is already
     * stored.
     */
    public boolean wasCentralModified() {
        Central newCentral = getView().central;
        Central oldCentral = getCentralFromDb(newCentral.getId());

        return newCentral.getName().equals(oldCentral.getName()) &&
                newCentral.getImei().equals(oldCentral.getImei()) &&
                newCentral.getCode().equals(oldCentral.getCode()) ? (
                !newCentral.getName().equals(oldCentral.getName()) ||
                        !newCentral.getImei().equals(oldCentral.getImei()) ||
                        !newCentral.getCode().equals(oldCentral.getCode()) ||
                        !newCentral.getUser().equals(oldCentral.getUser()) ||
                        (newCentral.getIcon() != oldCentral.getIcon()) ||
                        (newCentral.areNotificationsOn() != oldCentral.areNotificationsOn()) ||
                        ((newCentral.getNotificationsFilter() != null) && (oldCentral.getNotificationsFilter() != null) && (!newCentral.getNotificationsFilter().equals(oldCentral.getNotificationsFilter())))
        ) : true;
    }

    public void validateCentralData() {
        // Page 0 must be a CentralDataFragment or the cast throws.
        CentralDataFragment centralDataFragment = (CentralDataFragment) getView().getFragmentAtPosition(0);
        centralDataFragment.validate();
    }

    public void goToPrevPage() {
        try {
            // Does nothing on page 0; a failure such as a missing view is only logged.
            if (getView().getPagerCurrentItem() > 0) {
                getView().goToPage(getView().getPagerCurrentItem() - 1);
            }
        } catch (Exception ex) {
            Debug.e(ex, "View was empty and no Pager is available");
        }
    }

    private void goToNextPage() {
        // A ModifyCentralActivity saves at once, with no further pages; otherwise the pager
        // advances until it reaches the item count and then saves.
        if (getView() instanceof ModifyCentralActivity) {
            saveCentral();
        } else if (getView().getPagerCurrentItem() < getView().getPagerItemCount()) {
            getView().goToPage(getView().getPagerCurrentItem() + 1);
        } else {
            saveCentral();
        }
    }

    void goToPushSettings() {
        Intent intent = new Intent();
        // Opens the system notification settings for this app; the package and uid extras identify
        // it.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", getView().getPackageName());
        intent.putExtra("app_uid", getView().getApplicationInfo().uid);
        getView().startActivity(intent);
    }

    /**
     * All four checks run, so every field shows its own result, and focus goes to the first
     * failing one in the order name, IMEI, code, user.
     */
    public void validate(String name, String imei, String code, String user) {
        boolean nameVerified = verifyCentralName(name);
        boolean imeiVerified = verifyCentralImei(imei);
        boolean codeVerified = verifyCentralCode(code);
        boolean userVerified = verifyCentralUser(user);

        // Focus the first field that failed validation
        if (!nameVerified) getView().focusNameField();
        else if (!imeiVerified) getView().focusImeiField();
        else if (!codeVerified) getView().focusCodeField();
        else if (!userVerified) getView().focusUserField();
            // All fields are valid
        else centralDataVerified();
    }

    public boolean verifyCentralName(String name) {
        // The Validator yields the error string id of the first failing check, or null when all
        // passed.
        Integer nameErrorStringId = new Validator(name)
                .notEmpty()
                .length(null, 24)
                .notIn(getTakenNames(), R.string.error_taken_name_device)
                .getErrorStringId();

        if (nameErrorStringId != null) {
            getView().onNameValidationFailed(nameErrorStringId);
            return false;
        } else {
            getView().onNameValidationSuccess();
            return true;
        }
    }

    public boolean verifyCentralImei(String imei) {
        // A 15-character IMEI that no other stored central uses is required.
        Integer imeiErrorStringId = new Validator(imei)
                .notEmpty()
                .length(15, 15)
                .notIn(getTakenImeis(), R.string.error_taken_device)
                .getErrorStringId();

        if (imeiErrorStringId != null) {
            getView().onImeiValidationFailed(imeiErrorStringId);
            return false;
        } else {
            getView().onImeiValidationSuccess();
            return true;
        }
    }

    public boolean verifyCentralCode(String code) {
        // An empty code is accepted when a stored code exists, so editing a central does not force
        // the code to be typed again.
        if (code.isEmpty() && !getView().defCode.isEmpty()) {
            return true;
        }
        Integer codeErrorStringId = new Validator(code)
                .notEmpty()
                .length(23, 23)
                .getErrorStringId();

        if (codeErrorStringId != null) {
            getView().onCodeValidationFailed(codeErrorStringId);
            return false;
        } else {
            getView().onCodeValidationSuccess();
            return true;
        }
    }

    public boolean verifyCentralUser(String user) {
        // An empty user is accepted when a stored user exists, as for the code above.
        if (user.isEmpty() && !getView().defUser.isEmpty()) {
            return true;
        }
        Integer userErrorStringId = new Validator(user)
                .notEmpty()
                .length(4, 8)
                .getErrorStringId();

        if (userErrorStringId != null) {
            getView().onUserValidationFailed(userErrorStringId);
            return false;
        } else {
            getView().onUserValidationSuccess();
            return true;
        }

    }

    /**
     * Records the server's service state, fills the notifications page, and marks this IMEI and
     * code as verified. Only a check started by the user clears old events and moves on; the
     * load-time check stops here.
     */
    @Override
    public void PushFindSuccess(boolean pushEnable, String ip) {
        waitingForVerifyResponse = false;
        getView().getCentral().setNotificationServiceEnabled(pushEnable);
        // Set up notifications fragment
        NotificationsFragment notificationsFragment = (NotificationsFragment) getView().getFragmentAtPosition(1);
        notificationsFragment.setupNotifications();

        lastValidatedImeiAndCodeConcat = getView().getCentral().getImei() + getView().getCentral().getCode();
        getView().closeWaitingDialog();
        if (!initialNotificationCheck) {
            resetEvents();
            goToNextPage();
        }

        initialNotificationCheck = false;
    }

    @Override
    public void PushFindFail() {
        Debug.i("Central Not Found");
        getView().closeWaitingDialog();
        // Dismissing the error neither saves nor moves on, so the user stays on the data page to
        // correct the values.
        getView().showErrorDialog(R.string.error_auth_device, R.string.error_data, getOnDismissErrorListener(false, false));

        initialNotificationCheck = false;
    }

    @Override
    public void PushRegisterWrongCentralType(String pushFilter) {
        // The register answer passes its argument on as the server name for the same dialog.
        PushFindWrongCentralType(pushFilter);
    }

    @Override
    public void PushFindWrongCentralType(String serverName) {
        waitingForVerifyResponse = false;
        Debug.i("Wrong central type.");
        getView().closeWaitingDialog();
        this.wrongCentral = new WrongCentralTypeDialog(getView())
                .setCentralType(serverName)
                .create();
        this.wrongCentral.show();
    }

    @Override
    public void PushFindUnexpectedFail() {
        if (waitingForVerifyResponse) {
            Debug.i("Unexpected find failure.");
            // The values are marked as verified despite the failure, so the next step does not
            // query the server again; dismissing moves on unless this was the load-time check.
            lastValidatedImeiAndCodeConcat = getView().getCentral().getImei() + getView().getCentral().getCode();
            getView().closeWaitingDialog();
            getView().showErrorDialog(R.string.failed_check_device, R.string.error_title, getOnDismissErrorListener(false, !initialNotificationCheck));

            initialNotificationCheck = false;
            waitingForVerifyResponse = false;
        }
    }

    @Override
    public void PushRegisterUnexpectedFail(String pushFilter) {
        Debug.i("Unexpected register failure.");
        getView().getCentral().setSynchronizedWithNotificationsServer(false);
        getView().closeWaitingDialog();
        getView().showErrorDialog(R.string.failed_register, R.string.error_title, getOnDismissErrorListener(true, false));

        notificationsManaged = true;
    }

    /**
     * After a confirmed register the save writes directly because notificationsManaged is set.
     */
    @Override
    public void PushRegisterSuccess(String pushFilter) {
        Debug.i("Register successful.");
        getView().getCentral().setSynchronizedWithNotificationsServer(true);
        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }

    /**
     * The server reports the service off, so the central is saved with the service disabled but
     * marked as synchronised.
     */
    @Override
    public void PushRegisterDisabled(String pushFilter) {
        Debug.i("Push disabled.");
        getView().getCentral().setNotificationServiceEnabled(false);
        getView().getCentral().setSynchronizedWithNotificationsServer(true);

        notificationsManaged = true;

        getView().closeWaitingDialog();

        saveCentral();
    }

    /**
     * notificationsManaged stays unchanged, so the next save attempt sends the register request
     * again.
     */
    @Override
    public void PushRegisterFail(String pushFilter) {
        Debug.i("Wrong Push data.");
        getView().closeWaitingDialog();
        getView().showErrorDialog(R.string.error_auth_device, R.string.error_data, getOnDismissErrorListener(false, false));
    }

    @Override
    public void PushUnregisterSuccess(String pushFilter) {
        Debug.i("Unregister successful.");
        getView().getCentral().setSynchronizedWithNotificationsServer(true);
        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }

    /**
     * The central is saved anyway, marked as not synchronised with the server.
     */
    @Override
    public void PushUnregisterFail(String pushFilter) {
        Debug.i("Unregister failed");
        getView().getCentral().setSynchronizedWithNotificationsServer(false);
        getView().closeWaitingDialog();

        notificationsManaged = true;

        saveCentral();
    }

    /**
     * save takes precedence over goNext; with both false, dismissing only closes the dialog.
     */
    private DialogInterface.OnDismissListener getOnDismissErrorListener(final boolean save, final boolean goNext) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ManagementPresenter.this.getView().closeErrorDialog();
                if (save) {
                    saveCentral();
                } else if (goNext) {
                    goToNextPage();
                }
            }
        };
    }
}
