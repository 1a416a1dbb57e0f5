/*
 * Lets the user edit the list of webcams of the central held by the hosting management activity.
 * Cameras arrive four ways: the details dialog, the ONVIF discovery fragment (optionally seeded
 * with an IP address), or a QR code that is scanned or read from a chosen image and then passed
 * through a password dialog that returns camera JSON. Each dialog or activity targets this
 * fragment with its own request code, and its result comes back to the matching @OnActivityResult
 * handler. Adds, edits and drag reorders push the adapter's list into the central through
 * updateCameraListInCentral. Removal edits a copy of the central's list and then reloads the
 * adapter. When hosted in CreateCentralActivity, a click-driven TourGuide intro walks the add
 * buttons, counted by introStep and recorded in prefs.
 */
package pl.bralelix.perfectacontrol.features.management.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.onvifcamera.onvif.OnvifFragment;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.CentralDataProvider;
import pl.bralelix.perfectacontrol.features.management.CreateCentralActivity;
import pl.bralelix.perfectacontrol.features.management.ManagementFragment;
import pl.bralelix.perfectacontrol.features.management.fragment.dialog.CameraDetailsDialogFragment;
import pl.bralelix.perfectacontrol.features.management.fragment.dialog.CameraDetailsDialogFragment_;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodePasswordDialog_;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeScannerActivity_;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog_;
import pl.bralelix.perfectacontrol.features.settings.backup.QRCameraData;
import pl.bralelix.perfectacontrol.features.settings.camera.CameraAddressDialog_;
import pl.bralelix.perfectacontrol.util.CameraConverter;
import pl.bralelix.perfectacontrol.util.IntroUtils;
import pl.bralelix.perfectacontrol.util.NotifServerHelper;
import pl.bralelix.perfectacontrol.util.QrCodeUtils;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.DividerItemDecoration;
import pl.bralelix.perfectacontrol.widget.ReorderItemTouchHelperCallback;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Webcams editing screen
 */
public class CamerasConfigFragment extends ManagementFragment {

    /**
     * Request codes route each returned result to one handler below, so every value must differ.
     * This one is the target code of the QR password dialog and is used for both import and
     * export.
     */
    public static final int QRCODE_PASSWORD = 4;

    private static final int MANUAL_DIALOG_REQUEST = 1;
    private static final int ONVIF_FRAGMENT_REQUEST = 2;
    private static final int QRCODE_SCANNER = 3;
    private static final String ONVIF_FRAGMENT_TAG = "onvif_fragment";
    private static final int IMAGE_CHOOSER_ACTIVITY = 5;
    private static final int CAMERA_ADDRESS_REQUEST = 6;

    /**
     * Set in onAttach. The hosting activity must implement CentralDataProvider or attaching fails.
     */
    private CentralDataProvider centralDataProvider;

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected FloatingActionButton fab_manually;

    @ViewById
    protected FloatingActionButton fab_auto;

    @ViewById
    protected FloatingActionButton fab_qr;

    @ViewById
    protected FloatingActionButton fab_add_by_ip;

    @ViewById
    protected FloatingActionsMenu fab;

    @Bean
    protected CameraRecyclerViewAdapter adapter;

    @App
    protected Perfecta app;

    @Pref
    protected Prefs_ prefs;

    @Bean
    protected NotifServerHelper notifServerHelper;

    /**
     * Index of the intro step the next overlay tap handles. It is incremented after every tap;
     * values 0 to 3 show further tooltips and anything higher finishes the intro.
     */
    private int introStep = 0;

    private TourGuide mTutorialHandler;
    private TourGuide mDismissTutorialHandler;

    /**
     * Blocking view borrowed from CreateCentralActivity and shown while the intro runs. Only
     * startCameraIntro assigns it, so finishIntro and endIntro rely on that having run first.
     */
    private View parentBlockingView;

    /**
     * Camera picked for QR export. It is held between the export icon tap and the later
     * showCameraQr call that serializes it.
     */
    private Camera cameraToExport;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with a message naming the activity.
        try {
            centralDataProvider = (CentralDataProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be an instance of CentralDataProvider");
        }
    }

    @Override
    public void setupFragment() {
    }

    @AfterViews
    public void setupDebugControls() {
        // The add-by-IP button is hidden, so this screen does not offer the IP-address flow from
        // its menu.
        fab_add_by_ip.setVisibility(View.GONE);
    }

    @AfterViews
    protected void setupRecyclerView() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Tapping a row opens the details dialog for that camera. Saved edits return through
        // MANUAL_DIALOG_REQUEST.
        adapter.setOnItemClickListener((item, view, position) -> {
            showDetailsDialog(item, true);
        });
        adapter.setOnRemoveButtonClickListener((view, position) -> {
            // The position is the holder's adapter position at click time, not the position it had
            // when bound.
            confirmRemove(adapter.getItems().get(position));
        });
        adapter.setOnExportCameraQrCodeClickListener((view, position) -> {
            cameraToExport = adapter.getItems().get(position);
            // Opens the same password dialog as the import path, but with no QR data. The camera
            // to export waits in cameraToExport.
            showQRCodePasswordDialog(null);
        });
        ReorderItemTouchHelperCallback reorderItemTouchHelperCallback = new ReorderItemTouchHelperCallback(adapter) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // After the base class handles the move, the adapter's current order is written to
                // the central on every move step, so the central's order follows the drag.
                boolean result = super.onMove(recyclerView, source, target);
                updateCameraListInCentral();
                return result;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(reorderItemTouchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        // Loads the initial rows from the central.
        refreshAdapter();
    }

    @Click(R.id.fab_manually)
    protected void onAddManuallyButtonClick() {
        showDetailsDialog(null, false);
        // Collapses the floating menu once a choice is made. The same applies in the other add
        // handlers.
        fab.collapse();
    }

    @Click(R.id.fab_add_by_ip)
    protected void onAddByIpButtonClick() {
        // Start ONVIF autodiscovery after entering camera IP address
        DialogFragment dialog = CameraAddressDialog_.builder().titleRes(R.string.camera_ip_address).build();
        // Targets this fragment so the entered address comes back to onCameraAddress.
        dialog.setTargetFragment(this, CAMERA_ADDRESS_REQUEST);
        dialog.show(getParentFragmentManager(), "dialog");
        fab.collapse();
    }

    @Click(R.id.fab_auto)
    protected void onAddAutoButtonClick() {
        showOnvifDialog(null);
        fab.collapse();
    }


    @Click(R.id.fab_qr)
    protected void onAddQrButtonClick() {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{getString(R.string.scan_qr_code), getString(R.string.select_image)}, (dialog, which) -> {
                    // which is the index into the items array: 0 scans with the camera, 1 picks an
                    // image file.
                    switch (which) {
                        case 0:
                            QrCodeScannerActivity_.intent(this).startForResult(QRCODE_SCANNER);
                            break;
                        case 1:
                            Intent chooseFile = new Intent();
                            chooseFile.setType("image/*");
                            chooseFile.setAction(Intent.ACTION_GET_CONTENT);
                            // The picked image comes back to onQrCodeImageSelected.
                            startActivityForResult(Intent.createChooser(chooseFile, getString(R.string.select_file)), IMAGE_CHOOSER_ACTIVITY);
                            break;
                    }
                })
                .create()
                .show();

        fab.collapse();
    }

    @OnActivityResult(CAMERA_ADDRESS_REQUEST)
    protected void onCameraAddress(int resultCode, @OnActivityResult.Extra("address") String cameraAddress) {
        if (resultCode == Activity.RESULT_OK) {
            // The entered address seeds ONVIF discovery instead of running a search with no
            // address.
            showOnvifDialog(cameraAddress);
        }
    }

    @OnActivityResult(QRCODE_SCANNER)
    protected void onQRCodeScanningResult(int resultCode, @OnActivityResult.Extra("qrcode_password") String qrCodeData) {
        // Activity.RESULT_FIRST_USER shows the failure dialog; any other code, such as a cancel,
        // is ignored.
        if (resultCode == Activity.RESULT_OK) {
            showQRCodePasswordDialog(qrCodeData);
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            showQRCodeScanningFailedOrBadPasswordDialog();
        }
    }

    @OnActivityResult(IMAGE_CHOOSER_ACTIVITY)
    protected void onQrCodeImageSelected(int resultCode, Intent data) {
        // A cancelled picker returns quietly without a failure dialog.
        if (resultCode != Activity.RESULT_OK)
            return;
        // Any failure here, such as an unreadable URI, bitmap or decode, shows the plain
        // scan-failed message. The bad-password wording is not used because no password has been
        // entered yet.
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
            String qrCodeString = QrCodeUtils.readQrCodeFromImage(bitmap);
            // A null result means no QR code was found in the image.
            if (qrCodeString != null) {
                Log.d("QR", qrCodeString);
                showQRCodePasswordDialog(qrCodeString);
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

    public void showQRCodeScanningFailedDialog() {
        showDialog(R.string.qr_scan_failed);
    }

    public void showQRCodeScanningFailedOrBadPasswordDialog() {
        showDialog(R.string.qr_scan_failed_or_bad_password);
    }

    /**
     * The single OK button only dismisses the message.
     */
    private void showDialog(int stringId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(stringId)
                .setPositiveButton(R.string.ok, (dialog, which) -> {})
                .show();
    }

    private void showQRCodePasswordDialog(String qrCodeData) {
        DialogFragment dialog = QrCodePasswordDialog_.builder()
                .titleRes( R.string.qr_export_protection)
                .qrcodeData(qrCodeData)
                .build();
        // The dialog's result goes to onImportCamera under QRCODE_PASSWORD.
        dialog.setTargetFragment(this, QRCODE_PASSWORD);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @OnActivityResult(QRCODE_PASSWORD)
    protected void onImportCamera(int resultCode, @OnActivityResult.Extra("securityCode") String cameraJson) {
        // Unlike the scanner handler, any non-OK code here, including a cancel, shows the failure
        // dialog.
        if (resultCode == Activity.RESULT_OK) {
            parseQRCodeData(cameraJson);
        } else {
            showQRCodeScanningFailedOrBadPasswordDialog();
        }
    }

    private void parseQRCodeData(String cameraJson) {
        Gson gson = new Gson();
        try {
            QRCameraData qrCameraData = gson.fromJson(cameraJson, QRCameraData.class);
            // Gson leaves absent fields null, so JSON without a name or useCentralAddress flag is
            // rejected as bad data or a wrong password. Malformed JSON falls into the catch and
            // shows the same message.
            if ((qrCameraData.getName() == null) || (qrCameraData.isUseCentralAddress() == null)) {
                showQRCodeScanningFailedOrBadPasswordDialog();
            } else {
                // The imported camera is not added directly. It is opened in the details dialog
                // and enters the list only when that dialog returns RESULT_OK to
                // onManualDialogResult.
                showDetailsDialog(qrCameraData.getCamera(), false);
            }
        } catch (Exception e) {
            showQRCodeScanningFailedOrBadPasswordDialog();
        }
    }

    private void refreshAdapter() {
        // The adapter gets a new ArrayList copy of the central's cameras. A null camera list
        // becomes an empty one.
        if (managementActivity.getCentral().getCameras() != null) {
            adapter.setList(new ArrayList<>(managementActivity.getCentral().getCameras()));
        } else {
            adapter.setList(new ArrayList<>());
        }
    }

    @OnActivityResult(MANUAL_DIALOG_REQUEST)
    protected void onManualDialogResult(int resultCode, @OnActivityResult.Extra(CameraDetailsDialogFragment.ARG_CAMERA) Camera item) {
        if (resultCode == Activity.RESULT_OK) {
            // The camera is matched with equals. A returned camera equal to an existing row
            // refreshes that row in place; otherwise it is appended, so a new manual camera or QR
            // import adds a row.
            if (adapter.getItems() != null && adapter.getItems().contains(item)) {
                adapter.notifyItemChanged(adapter.getItems().indexOf(item));
            } else {
                adapter.add(item);
            }
            updateCameraListInCentral();
        }
    }

    @OnActivityResult(ONVIF_FRAGMENT_REQUEST)
    protected void onOnvifDialogResult(int resultCode, @OnActivityResult.Extra("cameras") ArrayList<pl.bralelix.onvifcamera.model.Camera> cameras) {
        // Whatever the result code, the ONVIF fragment that showOnvifDialog added is removed
        // afterwards by its tag, so each search later starts with a fresh instance.
        if (resultCode == Activity.RESULT_OK) {
            // ONVIF module camera models are converted to the app's Camera type before being
            // appended.
            adapter.addAll(CameraConverter.fromCameraModuleArray(cameras));
            updateCameraListInCentral();
        }
        //noinspection ConstantConditions
        getFragmentManager()
                .beginTransaction()
                .remove(getFragmentManager().findFragmentByTag(ONVIF_FRAGMENT_TAG))
                .commit();
    }

    private void updateCameraListInCentral() {
        // Single write-back point for adds, edits and reorders: the central's cameras are set from
        // the adapter's items.
        managementActivity.getCentral().setCameras(adapter.getItems());
    }

    private void confirmRemove(final Camera item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.camera_confirm_remove_title, item.getName()))
                .setMessage(R.string.camera_confirm_remove_device)
                .setPositiveButton(R.string.yes, (dialog, which) -> { removeCamera(item); })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void removeCamera(Camera item) {
        // Works on a copy and removes only the first camera whose id and name both match, using
        // null-tolerant equality. For example, with two cameras that both have a null id and the
        // name Door, only the earlier one goes. The copy then replaces the central's list and the
        // adapter reloads from it.
        List<Camera> copy = new ArrayList<>(managementActivity.getCentral().getCameras());
        for (Iterator<Camera> iterator = copy.iterator(); iterator.hasNext(); ) {
            Camera camera = iterator.next();
            if (ObjectUtils.equals(item.getId(), camera.getId())
                    && ObjectUtils.equals(item.getName(), camera.getName())) {
                iterator.remove();
                break;
            }
        }

        managementActivity.getCentral().setCameras(copy);
        refreshAdapter();
        // A full refresh is needed because the adapter's list was replaced wholesale.
        adapter.notifyDataSetChanged();
    }

    private boolean canUseCentralAddress() {
        // Cameras may use the central's address only when the central is identified by MAC.
        return managementActivity.getCentral().getDeviceIdType() == Central.DeviceIdType.MAC;
    }

    private void showDetailsDialog(Camera item, boolean viewOnly) {
        DialogFragment dialog = CameraDetailsDialogFragment_.builder()
                .camera(item)
                .canUseCentralAddress(canUseCentralAddress())
                .build();
        // Whether new, tapped or imported, the dialog's result returns to onManualDialogResult.
        dialog.setTargetFragment(this, MANUAL_DIALOG_REQUEST);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void showOnvifDialog(String cameraAddress) {
        Bundle arguments = new Bundle();
        // The OnvifFragment receives these argument keys.
        arguments.putBoolean("canUseCentralAddress", canUseCentralAddress());
        // A null or blank address leaves cameraAuthority out, so discovery runs without a fixed
        // address.
        if (!StringUtils.isBlank(cameraAddress)) {
            arguments.putString("cameraAuthority", cameraAddress);
        }

        OnvifFragment onvifFragment = new OnvifFragment();
        onvifFragment.setArguments(arguments);
        onvifFragment.setTargetFragment(this, ONVIF_FRAGMENT_REQUEST);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added with a tag and no container view id. onOnvifDialogResult finds it again by that
        // tag to remove it.
        transaction.add(onvifFragment, ONVIF_FRAGMENT_TAG);
        transaction.commit();
    }

    public void showCameraQr(String password) {
        // Wraps cameraToExport in QRCameraData and serializes it to JSON. The JSON goes to the
        // export dialog together with the password.
        QRCameraData qrCameraData = new QRCameraData(cameraToExport);
        String jsonCameraData = new Gson().toJson(qrCameraData);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        QrExportDialog_.builder()
                .titleRes(R.string.qr_camera_export_title)
                .messageRes(R.string.qr_camera_export_text)
                .centralJson(jsonCameraData)
                .password(password)
                .build()
                .show(fm, "dialog");
    }

    public void startCameraIntro() {
        // The intro runs only inside CreateCentralActivity, and only until the camera-intro
        // preference is set.
        if (getActivity() instanceof CreateCentralActivity) {
            parentBlockingView = ((CreateCentralActivity) getActivity()).getBlockingView();
            if (!prefs.centralCameraIntroShown().get()) {
                parentBlockingView.setOnClickListener(onStartCameraIntroClickListener());
                // The skip handler is created before the main tour; finishIntro and endIntro both
                // clean it up.
                dismissIntro();
                startIntro();
            }
        }
    }

    private void startIntro() {
        mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams)).setGravity(Gravity.CENTER | Gravity.TOP));
        // The visible blocking view catches taps and advances the intro through the listener set
        // in startCameraIntro.
        parentBlockingView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(fab_manually);
    }

    private View.OnClickListener onStartCameraIntroClickListener() {
        // Each tap clears the current tooltip and then shows the next one. The first tap
        // (introStep 0) expands the menu and points at the manual button; taps at steps 1, 2 and 3
        // point at discovery, QR and the stepper's next button; the fifth tap finishes.
        return view -> {
            mTutorialHandler.cleanUp();
            if (introStep == 0) {
                fab.expand();
                startManualIntro();
            } else if (introStep == 1) {
                startDiscoverIntro();
            } else if (introStep == 2) {
                startScanQRIntro();
            } else if (introStep == 3) {
                startNextIntro();
            } else {
                finishIntro();
            }
            introStep++;
        };
    }

    private void startManualIntro() {
        // Posted 500 ms later, after fab.expand() in the click listener, so the tooltip on the
        // manual button appears once the menu has had time to open.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                    .setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_manually)).setGravity(Gravity.LEFT | Gravity.TOP))
                    .playOn(fab_manually);
        }, 500);
    }

    private void startByIpIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_by_ip)).setGravity(Gravity.LEFT | Gravity.TOP))
                .playOn(fab_add_by_ip);
    }

    private void startDiscoverIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_discover)).setGravity(Gravity.LEFT | Gravity.TOP))
                .playOn(fab_auto);
    }

    private void startScanQRIntro() {
        mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_webcams_qr)).setGravity(Gravity.LEFT | Gravity.TOP))
                .playOn(fab_qr);
    }

    private void startNextIntro() {
        // The stepper's next button is used when hosted in CreateCentralActivity; otherwise view
        // is null.
        View view = getActivity() instanceof CreateCentralActivity ? ((CreateCentralActivity) getActivity()).getStepperNextView() : null;
        mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onStartCameraIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_notif_next_device)).setGravity(Gravity.LEFT | Gravity.TOP))
                .playOn(view);
    }

    private void finishIntro() {
        // Finishing normally marks only the camera intro as shown.
        prefs.centralCameraIntroShown().put(true);
        mTutorialHandler.cleanUp();
        mDismissTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
        fab.collapse();
    }

    public void dismissIntro() {
        ((CreateCentralActivity) getActivity()).changeSkipLocation();
        mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), ((CreateCentralActivity) getActivity()).getSkipView(), onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return view -> {
            endIntro();
        };
    }

    private void endIntro() {
        // Skipping marks all four central setup intros as shown, not just the camera one.
        prefs.centralDataIntroShown().put(true);
        prefs.centralEnabledNotificationIntroShown().put(true);
        prefs.centralDisabledNotificationIntroShown().put(true);
        prefs.centralCameraIntroShown().put(true);
        mDismissTutorialHandler.cleanUp();
        mTutorialHandler.cleanUp();
        parentBlockingView.setVisibility(View.GONE);
    }

    /**
     * Row view for one camera. bind sets only the name; the remove and export icons are wired by
     * the adapter.
     */
    @EViewGroup(R.layout.view_camera_item)
    public static class CameraItemView extends RelativeLayout implements Bindable<Camera> {

        @ViewById
        protected TextView nameTV;

        @ViewById
        protected ImageView removeIV;

        @ViewById
        protected ImageView exportIV;

        public CameraItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Camera item) {
            nameTV.setText(item.getName());
        }
    }

    @EBean
    public static class CameraRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Camera, CameraItemView> implements ReorderItemTouchHelperCallback.ReorderingAdapter {

        @App
        protected Perfecta app;

        @RootContext
        protected Context context;

        private OnRemoveButtonClickListener onRemoveButtonClickListener;
        private OnExportButtonClickListener onExportCameraQrCodeClickListener;

        @Override
        protected CameraItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Builds the row through the CameraItemView_ builder so its @ViewById fields get
            // bound.
            return CamerasConfigFragment_.CameraItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<CameraItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
            // Listeners are set again on each bind. The position is read when the icon is clicked,
            // so a row moved by dragging reports its current index.
            holder.getView().removeIV.setOnClickListener(view -> {
                // A remove click does nothing until a listener is set.
                if (onRemoveButtonClickListener != null) {
                    onRemoveButtonClickListener.onRemoveButtonClick(view, holder.getAdapterPosition());
                }
            });

            holder.getView().exportIV.setOnClickListener(view -> {
                onExportCameraQrCodeClickListener.onExportButtonClick(view, holder.getAdapterPosition());
            });
        }

        public void setOnRemoveButtonClickListener(OnRemoveButtonClickListener listener) {
            this.onRemoveButtonClickListener = listener;
        }

        public void setOnExportCameraQrCodeClickListener(OnExportButtonClickListener listener) {
            this.onExportCameraQrCodeClickListener = listener;
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps two items in the adapter's own list. A drag across several rows arrives as
            // several calls, each swapping one pair.
            Collections.swap(getItems(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemMoveStart() {

        }

        @Override
        public void onItemMoveEnd() {
            // Redraws all rows once the drag ends, after the item-by-item move notifications.
            notifyDataSetChanged();
        }

        private interface OnRemoveButtonClickListener {

            void onRemoveButtonClick(View view, int position);

        }

        private interface OnExportButtonClickListener {

            void onExportButtonClick(View view, int position);

        }

    }



}
