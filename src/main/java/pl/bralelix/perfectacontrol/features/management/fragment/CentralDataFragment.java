/*
 * Edits one central's data: its name, IMEI or MAC device id, code and user, plus an icon choice.
 * setupView binds the fields to a Central. Text watchers clean each field's input and write it
 * into that Central, and losing focus sends the value to the activity's presenter for
 * verification. A QR code, either scanned or read from a chosen image, passes through a password
 * dialog and is then parsed as JSON to fill the fields. A click-driven intro walks through parts
 * of the screen, counted by introStep and stopped for good by a preference flag.
 */
package pl.bralelix.perfectacontrol.features.management.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import io.noties.debug.Debug;

import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.ManagementActivity;
import pl.bralelix.perfectacontrol.features.management.ManagementFragment;
import pl.bralelix.perfectacontrol.features.management.ManagementPresenter;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog_;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeScannerActivity_;
import pl.bralelix.perfectacontrol.util.IntroUtils;
import pl.bralelix.perfectacontrol.util.MaskedWatcher;
import pl.bralelix.perfectacontrol.util.NewValueWatcher;
import pl.bralelix.perfectacontrol.util.QrCodeUtils;
import pl.bralelix.perfectacontrol.util.RemovingToEndWatcher;
import pl.bralelix.perfectacontrol.util.SubmitHelper;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EFragment(R.layout.fragment_central_data)
public class CentralDataFragment extends ManagementFragment {

    private static final int QRCODE_SCANNER = 1;
    private static final int QRCODE_PASSWORD = 2;
    private static final int IMAGE_CHOOSER_ACTIVITY = 3;
    @ViewById
    public TextInputEditText nameET;

    @ViewById
    public TextInputEditText imeiOrMacET;

    @ViewById
    public TextInputEditText codeET;

    @ViewById
    public TextInputEditText userET;

    @ViewById
    public TextInputLayout nameTIL;

    @ViewById
    public TextInputLayout imeiOrMacTIL;

    @ViewById
    public TextInputLayout codeTIL;

    @ViewById
    public TextInputLayout userTIL;

    @ViewById
    public LinearLayout parentView;
    @ViewById
    protected ImageButton house;
    @ViewById
    protected ViewGroup centralData;

    @ViewById
    protected ViewGroup icons;

    @Pref
    protected Prefs_ prefs;

    private int introStep = 0;

    @InstanceState
    boolean codeEdited = false;
    /**
     * Works like codeEdited for the user field, which has no formatter to attach.
     */
    @InstanceState
    boolean userEdited = false;

    @SystemService
    protected InputMethodManager inputMethodManager;

    protected enum DeviceIdType {
        IMEI_DEVICE_ID,
        MAC_DEVICE_ID
    }

    /**
     * Chooses which mask watcher sits on imeiOrMacET and which verify call runs on focus loss.
     */
    @InstanceState
    protected DeviceIdType deviceIdType = DeviceIdType.IMEI_DEVICE_ID;

    /**
     * Each watcher is a single instance, so a remove/add pair always detaches the same object.
     * Adding it again without removing it first would run it twice on each edit.
     */
    protected final TextWatcher codeFormatTextWatcher = new MaskedWatcher("HH HH HH HH HH HH HH HH");
    protected final TextWatcher macFormatTextWatcher = new MaskedWatcher("HH:HH:HH:HH:HH:HH");
    protected final TextWatcher imeiFormatTextWatcher = new MaskedWatcher("##-######-######-#");

    /**
     * The central's imeiOrMac, defCode and defUser must not be null, and neither may the central's
     * code when it has an id, since methods are called on them. All watchers are attached before
     * the final setText calls, so the initial values also pass through them.
     */
    public void setupView(final Central central, String defUser, String defCode) {
        nameTIL.setErrorEnabled(true);
        imeiOrMacTIL.setErrorEnabled(true);
        codeTIL.setErrorEnabled(true);
        userTIL.setErrorEnabled(true);
        // Shown in place of the default code. In the code watcher below, "** ** ** ** ** ** ** **"
        // loses every character outside A-F and 0-9 and becomes "". That empty value stores
        // defCode, so showing the mask never overwrites the central's code.
        String maskedCode = "** ** ** ** ** ** ** **";
        // A central with an id already exists. Its code is shown masked when it equals the
        // default, and the formatter is attached only on first focus. Any other code is the
        // user's own entry: it counts as edited and keeps the formatter, so a tap does not wipe
        // it. A new central gets the formatter at once.
        if (central.getId() != null) {
            if (central.getCode().equals(defCode))
                codeET.setText(maskedCode);
            else {
                codeET.setText(central.getCode());
                codeEdited = true;
                codeET.removeTextChangedListener(codeFormatTextWatcher);
                codeET.addTextChangedListener(codeFormatTextWatcher);
            }
        } else {
            codeET.addTextChangedListener(codeFormatTextWatcher);
        }
        // Verifies the trimmed name only when focus leaves the field.
        nameET.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && nameET != null) {
                getActivityPresenter().verifyCentralName(nameET.getText().toString().trim());
            }
        });
        // The IMEI mask uses '-' and the MAC mask ':'. The separator for the current type is
        // stripped before verifying, so "AB:CD:EF:01:23:45" is sent as "ABCDEF012345".
        imeiOrMacET.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && imeiOrMacET != null) {
                switch (deviceIdType) {
                    case IMEI_DEVICE_ID:
                        getActivityPresenter().verifyCentralImei(imeiOrMacET.getText().toString().trim().replace("-", ""));
                        break;
                    case MAC_DEVICE_ID:
                        getActivityPresenter().verifyCentralMac(imeiOrMacET.getText().toString().trim().replace(":", ""));
                        break;
                }
            }
        });
        codeET.setOnFocusChangeListener((view, hasFocus) -> {
            // The first focus wipes the shown value and only then attaches the formatter (once: a
            // new central has it already). codeEdited survives recreation, so a restored edit is
            // not wiped a second time.
            if (hasFocus && !codeEdited) {
                codeEdited = true;
                codeET.setText("");
                codeET.removeTextChangedListener(codeFormatTextWatcher);
                codeET.addTextChangedListener(codeFormatTextWatcher);
            } else if (!hasFocus && codeET != null) {
                if (!defCode.isEmpty() && codeET.getText().toString().isEmpty()) {
                    codeEdited = false;
                    codeET.removeTextChangedListener(codeFormatTextWatcher);
                    codeET.setText(maskedCode);
                } else {
                    getActivityPresenter().verifyCentralCode(codeET.getText().toString().trim());
                }
            }
        });
        userET.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !userEdited) {
                userEdited = true;
                userET.setText("");
            } else if (!hasFocus && userET != null) {
                // The user mask is one '*' for each character of defUser. For example, a defUser
                // of "1234" shows "****".
                if (!defUser.isEmpty() && userET.getText().toString().isEmpty()) {
                    userEdited = false;
                    userET.setText(StringUtils.rightPad("", defUser.length(), "*"));
                } else {
                    getActivityPresenter().verifyCentralUser(userET.getText().toString().trim());
                }
            }
        });
        this.imeiOrMacET.addTextChangedListener(new RemovingToEndWatcher());
        this.imeiOrMacET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String value) {
                // A leading '0' means a MAC address, anything else an IMEI
                if (!TextUtils.isEmpty(value)) {
                    if (value.charAt(0) != '0') {
                        // The type changes only when it actually differs, so the mask watchers are
                        // not swapped on every keystroke.
                        if (deviceIdType != DeviceIdType.IMEI_DEVICE_ID) {
                            setDeviceIdType(DeviceIdType.IMEI_DEVICE_ID);
                        }
                    } else {
                        if (deviceIdType != DeviceIdType.MAC_DEVICE_ID) {
                            setDeviceIdType(DeviceIdType.MAC_DEVICE_ID);
                        }
                    }
                }
            }
        });
        this.codeET.addTextChangedListener(new RemovingToEndWatcher());
        this.nameET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String value) {
                central.setName(value.trim());
            }
        });
        // Stores only upper-case hex characters. For example, "ab:cd:ef:01:23:45" becomes
        // "AB:CD:EF:01:23:45" and then "ABCDEF012345". A dashed IMEI keeps its digits only.
        this.imeiOrMacET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String value) {
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^A-F0-9]", "");
                central.setImeiOrMac(value);

            }
        });
        this.codeET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String value) {
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^A-F0-9]", "");
                // When nothing hex remains, including the masked text, the central keeps defCode.
                central.setCode(value.isEmpty() ? defCode : value);

            }
        });
        this.userET.addTextChangedListener(new NewValueWatcher() {
            @Override
            public void onNewValue(String value) {
                // Keeps digits only; upper-casing has no effect on that result. For example, "12
                // 34" stores "1234", and an empty or all-'*' value stores defUser.
                value = value.toUpperCase(Locale.getDefault());
                value = value.replaceAll("[^0-9]", "");
                central.setUser(value.isEmpty() ? defUser : value);
            }
        });
        // Pressing Enter on the last field hides the keyboard and then sends all four fields for
        // validation.
        SubmitHelper.submitByEnter(userET, () -> {
            hideKeyboard();
            validate();
        });

        nameET.setText(central.getName());
        // More than 12 characters selects IMEI, 12 or fewer selects MAC. The type is set before
        // the text so the matching mask watcher is already attached when the value arrives.
        if (central.getImeiOrMac().length() > 12) {
            setDeviceIdType(DeviceIdType.IMEI_DEVICE_ID);
        } else {
            setDeviceIdType(DeviceIdType.MAC_DEVICE_ID);
        }
        imeiOrMacET.setText(central.getImeiOrMac());
        // A default value is shown masked only when the default is non-empty, so an empty default
        // is never hidden behind asterisks.
        codeET.setText(!defCode.isEmpty() && defCode.equals(central.getCode()) ? maskedCode : central.getCode());
        userET.setText(!defUser.isEmpty() && defUser.equals(central.getUser()) ? StringUtils.rightPad("", defUser.length(), "*") : central.getUser());
        // The central's icon index serves both as the index into the icon array and, as a string,
        // as the tag of its button inside icons. The TypedArray is recycled once the drawable has
        // been read.
        TypedArray blueIcons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
        ((ImageButton) icons.findViewWithTag(String.valueOf(central.getIcon()))).setImageDrawable(blueIcons.getDrawable(central.getIcon()));
        blueIcons.recycle();
    }

    /**
     * Both mask watchers are removed before one is added, so exactly one of them stays on the
     * field whatever the previous type was.
     */
    private void setDeviceIdType(DeviceIdType deviceIdType) {
        this.deviceIdType = deviceIdType;
        switch (this.deviceIdType) {
            case IMEI_DEVICE_ID:
                imeiOrMacET.removeTextChangedListener(imeiFormatTextWatcher);
                imeiOrMacET.removeTextChangedListener(macFormatTextWatcher);
                imeiOrMacET.addTextChangedListener(imeiFormatTextWatcher);
                break;
            case MAC_DEVICE_ID:
                imeiOrMacET.removeTextChangedListener(imeiFormatTextWatcher);
                imeiOrMacET.removeTextChangedListener(macFormatTextWatcher);
                imeiOrMacET.addTextChangedListener(macFormatTextWatcher);
                break;
        }
    }

    @Override
    public void setupFragment() {
        // Hands this fragment to the presenter so the presenter can configure it.
        getActivityPresenter().setupCentralDataFragment(this);
    }

    /**
     * The order matters here. The current icon is greyed using the index from before iconClicked,
     * and the clicked button is then painted blue with the index read after the presenter has
     * updated the central.
     */
    @Click({R.id.house, R.id.lakeHouse, R.id.factory, R.id.garage})
    protected void onIconClick(View view) {
        TypedArray greyIcons = getResources().obtainTypedArray(R.array.central_icons_lightgrey_36dp);
        TypedArray blueIcons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
        ((ImageButton) icons.findViewWithTag(String.valueOf(managementActivity.getCentral().getIcon()))).setImageDrawable(greyIcons.getDrawable(managementActivity.getCentral().getIcon()));
        getActivityPresenter().iconClicked(view);
        ((ImageButton) view).setImageDrawable(blueIcons.getDrawable(managementActivity.getCentral().getIcon()));
        greyIcons.recycle();
        blueIcons.recycle();
    }

    /**
     * getCurrentFocus can return null. The resulting exception is caught and logged, and focus is
     * then not cleared. Clearing focus fires the focus-loss listeners, which run their verify
     * calls.
     */
    @Click
    public void hideKeyboard() {
        try {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            nameET.clearFocus();
            imeiOrMacET.clearFocus();
            codeET.clearFocus();
            userET.clearFocus();
        } catch (Exception e) {
            Debug.i("No access to keyboard.");
        }
    }

    @Click
    public void qrCodeButtonClicked() {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{getString(R.string.scan_qr_code), getString(R.string.select_image)}, (dialog, which) -> {
                    // The indexes 0 and 1 follow the order of the item array above: scan first,
                    // then pick an image.
                    switch (which) {
                        case 0:
                            QrCodeScannerActivity_.intent(this).startForResult(QRCODE_SCANNER);
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Asks for content of any image type through a chooser; the result
                            // returns under IMAGE_CHOOSER_ACTIVITY.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), IMAGE_CHOOSER_ACTIVITY);
                            break;
                    }
                }).create()
                .show();
    }

    @UiThread
    public void showQRCodeScanningFailedDialog() {
        showDialog(R.string.qr_scan_failed);
    }

    @UiThread
    public void showQRCodeScanningFailedOrBadPasswordDialog() {
        showDialog(R.string.qr_scan_failed_or_bad_password);
    }

    /**
     * The dialog has a single OK button that only closes it.
     */
    private void showDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                })
                .show();
    }

    @UiThread
    protected void showQRCodePasswordDialog(String qrCodeString) {
        // Making this fragment the target with QRCODE_PASSWORD sends the dialog's result to
        // onImportPassword.
        DialogFragment dialog = QrCodePasswordDialog_.builder().qrcodeData(qrCodeString).titleRes(R.string.qr_export_protection).build();
        dialog.setTargetFragment(this, QRCODE_PASSWORD);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @OnActivityResult(QRCODE_SCANNER)
    protected void onQRCodeScanningResult(int resultCode, @OnActivityResult.Extra("central data") String qrCodeContent) {
        // The scanner uses Activity.RESULT_FIRST_USER for failure. Any other code, such as a
        // cancel, shows nothing.
        if (resultCode == Activity.RESULT_OK)
            showQRCodePasswordDialog(qrCodeContent);
        else if (resultCode == Activity.RESULT_FIRST_USER)
            showQRCodeScanningFailedOrBadPasswordDialog();
    }

    @OnActivityResult(QRCODE_PASSWORD)
    protected void onImportPassword(int resultCode, @OnActivityResult.Extra("password") String qrCodeString) {
        // Every non-OK result, including a cancel, shows the failure dialog, whereas a cancelled
        // scan shows nothing.
        if (resultCode == Activity.RESULT_OK) {
            parseQRCodeData(qrCodeString);
        } else {
            showQRCodeScanningFailedOrBadPasswordDialog();
        }
    }

    @OnActivityResult(IMAGE_CHOOSER_ACTIVITY)
    protected void onQrCodeImageSelected(int resultCode, Intent data) {
        // A non-OK result is ignored. A missing intent or an unreadable bitmap throws, and the
        // exception leads to the failure dialog, as does an image with no QR content.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap imgBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
                String qrCodeContent = QrCodeUtils.readQrCodeFromImage(imgBitmap);
                if (qrCodeContent != null) {
                    Log.d("QR", qrCodeContent);
                    showQRCodePasswordDialog(qrCodeContent);
                } else {
                    Log.d("QR", "qrCodeString was null");
                    showQRCodeScanningFailedDialog();
                }
            } catch (Exception e) {
                Log.d("QR", e.toString());
                e.printStackTrace();
                showQRCodeScanningFailedDialog();
            }
        }
    }

    private void parseQRCodeData(String qrCodeString) {
        Log.d("QR", "JSON:" + qrCodeString);
        // Every '=' becomes ':' before Gson parses the text. For example, {"id"="AB12"} becomes
        // {"id":"AB12"}.
        qrCodeString = qrCodeString.replaceAll("=", ":");
        Gson converter = new Gson();
        try {
            QrCentralData qrCentralData = converter.fromJson(qrCodeString, QrCentralData.class);
            // The data is accepted only with a non-empty imeiOrMac and id, and with a device that
            // is empty or equal to PERFECTA ignoring case. A missing imeiOrMac or id throws, and
            // the catch below turns that into the failure dialog.
            if (!qrCentralData.getImeiOrMac().isEmpty() && !qrCentralData.getId().isEmpty() && (TextUtils.isEmpty(qrCentralData.getDevice()) || qrCentralData.getDevice().equalsIgnoreCase(QrCentralData.Device.PERFECTA.name()))) {
                parsedQRCodeData(qrCentralData);
            } else {
                showQRCodeScanningFailedOrBadPasswordDialog();
            }
        } catch (Exception e) {
            showQRCodeScanningFailedOrBadPasswordDialog();
        }
    }

    /**
     * The QR id fills the code field with the formatter attached once. codeEdited is set so that
     * focusing the field later will not wipe the imported code.
     */
    private void parsedQRCodeData(QrCentralData qrCentralData) {
        Toast.makeText(getActivity(), R.string.qr_scan_success_device, Toast.LENGTH_SHORT).show();
        codeET.removeTextChangedListener(codeFormatTextWatcher);
        codeET.addTextChangedListener(codeFormatTextWatcher);
        nameET.setText(qrCentralData.getName());
        imeiOrMacET.setText(qrCentralData.getImeiOrMac());
        codeET.setText(qrCentralData.getId());
        codeEdited = true;
        // The type is picked from the raw QR value's length, but the verify call reads back the
        // field's text and strips that type's separator.
        if (qrCentralData.getImeiOrMac().length() > 12) {
            setDeviceIdType(DeviceIdType.IMEI_DEVICE_ID);
            getActivityPresenter().verifyCentralImei(imeiOrMacET.getText().toString().trim().replace("-", ""));
        } else {
            setDeviceIdType(DeviceIdType.MAC_DEVICE_ID);
            getActivityPresenter().verifyCentralMac(imeiOrMacET.getText().toString().trim().replace(":", ""));
        }
        getActivityPresenter().verifyCentralName(nameET.getText().toString().trim());
        getActivityPresenter().verifyCentralCode(codeET.getText().toString().trim());
    }

    /**
     * Fills the fields like parsedQRCodeData but runs no verification. It picks the device id type
     * before setting the text, so the mask is already in place.
     */
    public void showQrCodeData(QrCentralData qrCentralData) {
        Toast.makeText(getActivity(), R.string.qr_scan_success_device, Toast.LENGTH_SHORT).show();
        codeET.removeTextChangedListener(codeFormatTextWatcher);
        codeET.addTextChangedListener(codeFormatTextWatcher);
        nameET.setText(qrCentralData.getName());
        if (qrCentralData.getImeiOrMac().length() > 12) {
            setDeviceIdType(DeviceIdType.IMEI_DEVICE_ID);
        } else {
            setDeviceIdType(DeviceIdType.MAC_DEVICE_ID);
        }
        imeiOrMacET.setText(qrCentralData.getImeiOrMac());
        codeET.setText(qrCentralData.getId());
        codeEdited = true;
    }

    public void validate() {
        // Both '-' and ':' are removed whatever the current type is, so the presenter always
        // receives a bare device id.
        getActivityPresenter().validate(nameET.getText().toString().trim(),
                imeiOrMacET.getText().toString().trim().replace("-", "").replace(":", ""),
                codeET.getText().toString().trim(),
                userET.getText().toString().trim());
    }

    private ManagementPresenter getActivityPresenter() {
        // The presenter comes from the inherited managementActivity field.
        return managementActivity.getPresenter();
    }

    /**
     * mTutorialHandler shows the current intro step, mDismissTutorialHandler the skip control, and
     * parentBlockingView is the activity's overlay, shown while the intro runs.
     */
    private TourGuide mTutorialHandler;
    private TourGuide mDismissTutorialHandler;
    private View parentBlockingView;

    /**
     * Returns at once if the preference says the intro was already seen. dismissIntro runs first
     * so the skip handler exists before either end path cleans it up. Clicks on the blocking view
     * advance the steps too.
     */
    public void startIntroForQrCode(View qrCodeView) {
        if (prefs.centralDataIntroShown().get()) {
            return;
        }
        dismissIntro();
        parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
        parentBlockingView.setOnClickListener(onIntroClickListener());
        mTutorialHandler = TourGuide.init(getActivity())
                .with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(onIntroClickListener()))
                .setToolTip(
                        new ToolTip()
                                .setDescription(getString(R.string.intro_data_qr_device))
                                .setGravity(Gravity.BOTTOM | Gravity.LEFT)
                );
        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(qrCodeView);
    }

    private View.OnClickListener onIntroClickListener() {
        // Every listener returned here shares introStep. Each click cleans up the current step,
        // plays the step at introStep and then raises it. The QR step comes first, followed by
        // clicks 0 to 3 (central data, user field, icons, the stepper's next button); the fifth
        // click, at introStep 4, finishes.
        return view -> {
            mTutorialHandler.cleanUp();
            switch (introStep) {
                case 0:
                    startCentralDataIntro();
                    break;
                case 1:
                    startUserIntro();
                    break;
                case 2:
                    startHouseIntro();
                    break;
                case 3:
                    startNextIntro();
                    break;
                default:
                    finishIntro();
            }
            introStep++;
        };
    }

    /**
     * Each step reuses mTutorialHandler with a new overlay, whose click listener leads on to the
     * next step, and a new tooltip.
     */
    private void startCentralDataIntro() {
        mTutorialHandler
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(
                        new ToolTip()
                                .setDescription(getString(R.string.intro_data_central))
                                .setGravity(Gravity.BOTTOM)
                )
                .playOn(centralData);
    }

    private void startUserIntro() {
        mTutorialHandler
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(
                        new ToolTip()
                                .setDescription(getString(R.string.intro_data_user))
                                .setGravity(Gravity.BOTTOM)
                )
                .playOn(userET);
    }

    private void startHouseIntro() {
        mTutorialHandler
                .setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
                .setToolTip(
                        new ToolTip()
                                .setDescription(getString(R.string.intro_data_icon_device))
                                .setGravity(Gravity.TOP)
                )
                .playOn(icons);
    }


    /**
     * The last highlighted step targets the activity's stepper next view rather than a view in
     * this fragment.
     */
    private void startNextIntro() {
        mTutorialHandler
                .setOverlay(IntroUtils.getBigCircleOverlay(onIntroClickListener()))
                .setToolTip(
                        new ToolTip()
                                .setDescription(getString(R.string.intro_data_next))
                                .setGravity(Gravity.TOP | Gravity.LEFT)
                )
                .playOn(((ManagementActivity) getActivity()).getStepperNextView());
    }

    private void finishIntro() {
        // Setting the flag makes startIntroForQrCode return early from then on; both guides are
        // cleaned up and the overlay hidden.
        prefs.centralDataIntroShown().put(true);
        mTutorialHandler.cleanUp();
        mDismissTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }

    public void dismissIntro() {
        // Builds the skip control on the activity's skip view; clicking it ends the intro through
        // endIntro.
        mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), ((ManagementActivity) getActivity()).getSkipView(), onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return view -> endIntro();
    }

    private void endIntro() {
        // Skipping also marks the two notification intros as shown, so skipping here suppresses
        // those intros as well.
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);
        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }

}
