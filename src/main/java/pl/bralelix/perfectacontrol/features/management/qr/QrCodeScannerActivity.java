/*
 * setupScanner restricts decoding to QR codes, ends the activity with a failure on a camera error,
 * arms a single decode that returns the text, and asks for the camera permission if it is missing.
 * The preview runs only between onResume and onPause and only with the permission, and a refused
 * request ends the activity with the failure result.
 */
package pl.bralelix.perfectacontrol.features.management.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import io.noties.debug.Debug;

import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;

/**
 * Scans one QR code with the camera. Returns RESULT_OK with the code's text under "central data",
 * or RESULT_FIRST_USER when the camera cannot be used; back cancels.
 */
@EActivity(R.layout.a_qrcode_scanner)
public class QrCodeScannerActivity extends AppCompatActivity {

    public static final String EXTRA_CENTRAL_DATA = "central data";

    /**
     * Request code matched in onRequestPermissionsResult; the results of other requests are
     * ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    @ViewById(R.id.barcode_scanner)
    protected DecoratedBarcodeView barcodeView;

    @AfterViews
    protected void setupScanner() {
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        // Only cameraError matters; the other state callbacks exist because the interface requires
        // them and are left empty.
        barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
                Debug.e(error, "Camera error while scanning");
                finishWithFailure();
            }

            @Override
            public void cameraClosed() {
            }
        });
        // decodeSingle stops after the first code, so the result is set and the activity finishes
        // only once.
        barcodeView.decodeSingle(result -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CENTRAL_DATA, result.getText()));
            finish();
        });

        // Without the permission onResume skips the preview, so scanning waits for a later
        // onResume that finds it granted.
        if (!hasCameraPermission())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission())
            barcodeView.resume();
    }

    @Override
    protected void onPause() {
        // Paused unconditionally, also when the preview never started for lack of permission.
        barcodeView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial finishes the activity; a grant does nothing here and leaves starting the
        // preview to onResume.
        if (requestCode == CAMERA_PERMISSION_REQUEST && !hasCameraPermission())
            finishWithFailure();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void finishWithFailure() {
        // RESULT_FIRST_USER sets a camera failure apart from the user backing out with
        // RESULT_CANCELED.
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
