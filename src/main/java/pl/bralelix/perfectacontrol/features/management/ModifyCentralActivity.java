/*
 * Edits an existing central on a tabbed ViewPager whose page 0 is the CentralDataFragment form,
 * with toolbar actions to scan a QR code and to save. Each user action goes to the presenter. The
 * presenter calls back into this class to set or clear validation errors, move focus to a field or
 * show scanned QR data, and all of these act on the page-0 form. setupCentralData loads the
 * central by centralId only when none is held yet, and setupToolbar needs that central to exist
 * already. Leaving with unsaved changes goes through a discard, cancel or save prompt, and two
 * incoming intent actions hand control to the main activity.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;

@EActivity(R.layout.a_modify_central)
@OptionsMenu(R.menu.modify_central_actions)
public class ModifyCentralActivity extends ManagementActivity {

    @SystemService
    protected InputMethodManager inputMethodManager;
    /**
     * Id of the central to edit, passed to the presenter by setupCentralData; it stays null when
     * the starting intent has no such extra.
     */
    @Extra
    protected Long centralId;
    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;
    @ViewById(R.id.tabs)
    protected TabLayout tabs;
    @ViewById(R.id.pager)
    protected ViewPager pager;
    /**
     * Assigned when the options menu is inflated; the page listener shows it only while page 0 is
     * selected.
     */
    @OptionsMenuItem(R.id.scan_qrcode)
    protected MenuItem qrcodeScan;

    /**
     * This screen has no blocking, stepper-next or skip view, so all three getters return null.
     */
    @Override
    public Button getBlockingView() {
        return null;
    }

    @Override
    public Button getStepperNextView() {
        return null;
    }

    @Override
    public View getSkipView() {
        return null;
    }

    @OptionsItem(R.id.scan_qrcode)
    protected void onQRCodeAction() {
        getPresenter().qrCodeAction();
    }

    @OptionsItem(R.id.action_save)
    protected void onFinishAction() {
        ((CentralDataFragment) pagerAdapter.getItem(0)).hideKeyboard();
        // The keyboard on the form page is hidden before validation; the outcome comes back
        // through the validation failure and success callbacks below.
        getPresenter().validateCentralData();
    }

    @Override
    public void setupView() {
        setupToolbar();
        setupViewPager();
    }

    @Override
    public void setupCentralData() {
        // Skips loading when central is already set, as after a restore where it was saved in the
        // bundle; otherwise the presenter fetches it by centralId.
        if(central == null) {
            getPresenter().setupCentralData(centralId);
        }
    }

    protected void setupToolbar() {
        // getCentral() is dereferenced directly, so the central must be available before setupView
        // runs.
        toolbar.setTitle(getCentral().getName());
        setSupportActionBar(toolbar);
    }

    protected void setupViewPager() {
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
        // Icons are set after setupWithViewPager has built the tabs from the adapter; tab i takes
        // the adapter's icon for page i.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setIcon(pagerAdapter.getPageIcon(i));
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The QR scan action only fits the form on page 0, so swiping to page 1 hides it
                // and returning to page 0 shows it again.
                if (position == 0) {
                    qrcodeScan.setVisible(true);
                } else {
                    qrcodeScan.setVisible(false);
                }
                // Hiding the keyboard and clearing focus on each page switch stops a field on the
                // previous page from keeping the input.
                inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
                pager.clearFocus();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks Up as handled; it goes back like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no presenter or no changes the screen finishes at once; otherwise a dialog offers
        // discard, cancel or save.
        if (getPresenter() != null && getPresenter().wasCentralModified()) {
            new AlertDialog.Builder(this).setTitle(R.string.prompt_save_changes)
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Save does not call finish itself, so whether the screen closes
                            // depends on what validation triggers; Cancel has a null listener and
                            // only dismisses the dialog.
                            getPresenter().validateCentralData();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void goToPage(int position) {
        // The move is skipped when the target page is already shown.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, true);
        }
    }

    @Override
    public Fragment getCurrentFragment() {
        return pagerAdapter.getCurrentFragment();
    }

    @Override
    public Fragment getFragmentAtPosition(int i) {
        return pagerAdapter.getItem(i);
    }

    @Override
    public int getPagerCurrentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public int getPagerItemCount() {
        // Reports one less than the adapter's page count, so an adapter of 3 pages gives 2.
        return pagerAdapter.getCount() - 1;
    }

    /**
     * The current page is cast here, not page 0, so this relies on the form page being shown when
     * QR results arrive.
     */
    @Override
    public void showQrCodeData(QrCentralData centralData) {
        ((CentralDataFragment) pagerAdapter.getCurrentFragment()).showQrCodeData(centralData);
    }

    @Override
    public void showQrCodeScanningFailedDialog() {
        ((CentralDataFragment) pagerAdapter.getCurrentFragment()).showQRCodeScanningFailedDialog();
    }

    /**
     * Each failure callback sets the message from the given string resource on the matching input
     * layout of the page-0 form, whatever page is showing.
     */
    @Override
    public void onNameValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) pagerAdapter.getItem(0)).nameTIL.setError(getString(errorStringId));
    }

    @Override
    public void onImeiOrMacValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) pagerAdapter.getItem(0)).imeiOrMacTIL.setError(getString(errorStringId));
    }

    @Override
    public void onCodeValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) pagerAdapter.getItem(0)).codeTIL.setError(getString(errorStringId));
    }

    @Override
    public void onUserValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) pagerAdapter.getItem(0)).userTIL.setError(getString(errorStringId));
    }

    /**
     * Disabling the error clears its text and reserved space, and re-enabling it at once keeps the
     * layout ready for a later setError; the other success callbacks repeat this for their own
     * fields.
     */
    @Override
    public void onNameValidationSuccess() {
        ((CentralDataFragment) pagerAdapter.getItem(0)).nameTIL.setErrorEnabled(false);
        ((CentralDataFragment) pagerAdapter.getItem(0)).nameTIL.setErrorEnabled(true);
    }

    @Override
    public void onImeiOrMacValidationSuccess() {
        ((CentralDataFragment) pagerAdapter.getItem(0)).imeiOrMacTIL.setErrorEnabled(false);
        ((CentralDataFragment) pagerAdapter.getItem(0)).imeiOrMacTIL.setErrorEnabled(true);
    }

    @Override
    public void onCodeValidationSuccess() {
        ((CentralDataFragment) pagerAdapter.getItem(0)).codeTIL.setErrorEnabled(false);
        ((CentralDataFragment) pagerAdapter.getItem(0)).codeTIL.setErrorEnabled(true);
    }

    @Override
    public void onUserValidationSuccess() {
        ((CentralDataFragment) pagerAdapter.getItem(0)).userTIL.setErrorEnabled(false);
        ((CentralDataFragment) pagerAdapter.getItem(0)).userTIL.setErrorEnabled(true);
    }

    @Override
    public void focusCodeField() {
        // Switching to page 0 first matters because getCurrentFragment is then cast to the form
        // type; the other focus methods keep the same order.
        goToPage(0);
        ((CentralDataFragment) getCurrentFragment()).codeET.requestFocus();
    }

    @Override
    public void focusImeiOrMacField() {
        goToPage(0);
        ((CentralDataFragment) getCurrentFragment()).imeiOrMacET.requestFocus();
    }

    @Override
    public void focusNameField() {
        goToPage(0);
        ((CentralDataFragment) getCurrentFragment()).nameET.requestFocus();
    }

    @Override
    public void focusUserField() {
        goToPage(0);
        ((CentralDataFragment) getCurrentFragment()).userET.requestFocus();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // an intent was delivered while this activity is running; hand it over to the main activity
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            // The runnable reads device_id from the captured intent and passes the action as a
            // literal, so clearing the action below does not change what it starts.
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    String deviceId = intent.getStringExtra("device_id");
                    // The main activity is started with the device id and initial navigation
                    // required, and this screen then finishes.
                    MainActivity_.intent(ModifyCentralActivity.this).deviceId(deviceId).action("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL").initialNavigationRequired(true).start();
                    finish();
                }
            });
            // Only this branch clears the action; the notification branch's runnable reads
            // intent.getAction() when it runs, so that action is left in place.
            intent.setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    MainActivity_.intent(ModifyCentralActivity.this).action(intent.getAction()).initialNavigationRequired(true).start();
                    finish();
                }
            });
        }
    }
}
