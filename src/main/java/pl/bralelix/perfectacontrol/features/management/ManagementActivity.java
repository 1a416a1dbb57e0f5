/*
 * Abstract base for screens that edit a Central, built on a Nucleus presenter
 * (ManagementPresenter) and a fragment pager whose layout subclasses supply. Fields marked
 * @InstanceState hold the Central and entry state across recreation, and every dialog show or
 * close method runs on the UI thread. QR import runs in order: the scanner result is stored in the
 * presenter, a password dialog opens, and the password it returns goes back to the presenter.
 * Subclasses provide field focus, paging and the per-field validation callbacks the presenter
 * triggers.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;

import io.noties.debug.Debug;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.SecuredActivity;
import pl.bralelix.perfectacontrol.features.management.adapter.CentralManagePagerAdapter;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog_;
import pl.bralelix.perfectacontrol.widget.ProgressDialogBuilder;

@EActivity
@RequiresPresenter(ManagementPresenter.class)
public abstract class ManagementActivity extends SecuredActivity<ManagementPresenter> implements
    CentralDataProvider, QrCodePasswordDialog.QrCodePasswordObtained, VideoFragment.CentralIpCallback {

    public static final int QRCODE_SCANNER = 1;
    /**
     * Request code attached to the password dialog in showQrCodePasswordDialog.
     */
    public static final int QRCODE_PASSWORD = 2;

    @InstanceState
    public boolean areFiltersSetup;
    /**
     * Served to CentralDataProvider callers through getCentral, and null until assigned.
     */
    @InstanceState
    protected Central central;
    @InstanceState
    protected String defCode = "";
    @InstanceState
    protected String defUser = "";
    @InstanceState
    protected Integer latestRequest = null;
    @InstanceState
    protected String qrEncodedData = null;

    /**
     * Not saved with instance state; onCreate builds a new adapter each time.
     */
    protected CentralManagePagerAdapter pagerAdapter;
    /**
     * Each show method overwrites its field, so the matching close method reaches only the most
     * recent dialog of that kind.
     */
    private AlertDialog waitingDialog;
    private AlertDialog errorDialog;
    private AlertDialog pushDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop saved view and fragment state so the pages are rebuilt from scratch
        if (savedInstanceState != null) {
            // Both keys must be removed before super.onCreate, which restores views and fragments
            // from this bundle.
            savedInstanceState.remove("android:viewHierarchyState");
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);

        // Built after super.onCreate so the support fragment manager is ready.
        pagerAdapter = new CentralManagePagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before the window goes away; the push dialog is not closed
        // here.
        closeWaitingDialog();
        closeErrorDialog();
        super.onDestroy();
    }

    @Override
    public Central getCentral() {
        return central;
    }

    @UiThread
    public void showWaitingDialog() {
        // @UiThread posts the call to the main thread, so the presenter may call it from
        // background work.
        waitingDialog = new ProgressDialogBuilder(this)
            .setTitle(R.string.waiting_title)
            .setMessage(R.string.waiting)
            .setCancelable(false)
            .setPositiveButton(R.string.abort_connecting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the presenter's waiting flag and then cancels the push task;
                    // setCancelable(false) leaves this button as the only way to close the dialog.
                    getPresenter().waitingForVerifyResponse = false;
                    getPresenter().cancelPushAT();
                }
            }).create();

        waitingDialog.show();
    }

    @UiThread
    public void showErrorDialog(int messageId, int titleId,
        DialogInterface.OnDismissListener onDismissListener) {
        // The dismiss listener runs however the dialog closes, including the Close button, whose
        // null listener just dismisses.
        errorDialog = new AlertDialog.Builder(this)
            .setPositiveButton(R.string.close, null)
            .setTitle(titleId)
            .setMessage(messageId)
            .setOnDismissListener(onDismissListener)
            .show();
    }

    @UiThread
    public void showPushDialog(int messageId) {
        // The dialog runs finish() whenever it is dismissed, so the activity closes after either
        // button, including the one that opens push settings.
        pushDialog = new AlertDialog.Builder(this)
            .setPositiveButton(R.string.navigation_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getPresenter().goToPushSettings();
                }
            })
            .setNegativeButton(R.string.close, null)
            .setMessage(messageId)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    closePushDialog();
                    finish();
                }
            })
            .show();
    }

    @UiThread
    public void closeWaitingDialog() {
        // The null check covers a dialog never shown, and isShowing makes repeated calls, such as
        // from onDestroy after the user closed it, do nothing.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    @UiThread
    public void closeErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @UiThread
    public void closePushDialog() {
        if (pushDialog != null && pushDialog.isShowing()) {
            pushDialog.dismiss();
        }
    }

    /**
     * The presenter calls these after checking each field; the failed variants receive a string
     * resource id for the message.
     */
    public abstract void onImeiOrMacValidationSuccess();

    public abstract void onCodeValidationSuccess();

    public abstract void onUserValidationSuccess();

    public abstract void onNameValidationSuccess();

    public abstract void onImeiOrMacValidationFailed(Integer messageId);

    public abstract void onCodeValidationFailed(Integer messageId);

    public abstract void onUserValidationFailed(Integer messageId);

    public abstract void onNameValidationFailed(Integer messageId);

    public abstract View getSkipView();

    public abstract View getBlockingView();

    public abstract View getStepperNextView();

    /**
     * Pager accessors let the presenter step through pages without knowing the subclass layout.
     */
    public abstract int getPagerItemCount();

    public abstract int getPagerCurrentItem();

    public abstract void goToPage(int page);

    public abstract Fragment getCurrentFragment();

    public abstract Fragment getFragmentAtPosition(int position);

    public abstract void setupView();

    public abstract void focusNameField();

    public abstract void focusCodeField();

    public abstract void focusImeiOrMacField();

    public abstract void focusUserField();

    public abstract void setupCentralData();

    public abstract void showQrCodeData(QrCentralData data);

    /**
     * The data page offers the scanner or an image; the presenter reports a ClassCastException
     * when another page is current.
     */
    public void onQrCodeButtonClicked() {
        ((CentralDataFragment) getCurrentFragment()).qrCodeButtonClicked();
    }

    @Override
    public void onQrCodePasswordObtained(String password) {
        // The presenter already holds the scanned data set in onQrCodeScanningResult, since that
        // step runs before this dialog opens.
        getPresenter().onQrCodePasswordObtained(password);
    }

    @OnActivityResult(QRCODE_SCANNER)
    protected void onQrCodeScanningResult(int result, @OnActivityResult.Extra("central data") String data) {
        // RESULT_OK carries the scanned text under the "central data" extra, RESULT_FIRST_USER
        // counts as a failed scan, and any other result, such as RESULT_CANCELED, is ignored.
        if (result == Activity.RESULT_OK) {
            // Stored before the dialog opens so the later password callback can work on this data.
            getPresenter().qrcodeData = data;
            showQrCodePasswordDialog();
        } else if (result == Activity.RESULT_FIRST_USER) {
            showQrCodeScanningFailedDialog();
        }
    }

    public void showQrCodePasswordDialog() {
        DialogFragment dialogFragment =
            QrCodePasswordDialog_.builder().titleRes(R.string.qr_export_protection).build();
        // No target fragment is set, only the request code QRCODE_PASSWORD.
        dialogFragment.setTargetFragment(null, QRCODE_PASSWORD);
        // Shown through the activity's fragment manager under the tag "dialog".
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    public abstract void showQrCodeScanningFailedDialog();

    // A stream preview (VideoFragment) needs its host to be a CentralIpCallback. Previewed streams
    // are reached at their own address and the preview takes no pictures, so neither is asked.
    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback onIpOneTimeCallback) {
        // Only logs a warning, so the given callback is never invoked.
        Debug.w("MethodException", "This method should not be called.");
    }

    @Override
    public void requestPermission() {
        Debug.w("MethodException", "This method should not be called.");
    }
}
