/*
 * setupViews fills the form from the camera argument when one is given and wires the buttons; the
 * use-central-address checkbox is shown only when canUseCentralAddress is set and disables the
 * address field while checked. save writes every field back into the same camera instance or a new
 * one, then dismisses and reports to the target fragment through onActivityResult with the target
 * request code. Cancel reports RESULT_CANCELED with no data.
 */
package pl.bralelix.perfectacontrol.features.management.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Camera;

/**
 * A camera's name and where its stream is. Given a camera it edits that one, else it makes a new
 * one; either way OK gives it back under ARG_CAMERA.
 */
@EFragment(R.layout.d_camera_details)
public class CameraDetailsDialogFragment extends AppCompatDialogFragment {

    /**
     * Key of the Intent extra that carries the resulting camera in the RESULT_OK data.
     */
    public static final String ARG_CAMERA = "camera";

    @FragmentArg
    protected Camera camera;

    /**
     * When false, the checkbox is hidden and save forces useCentralAddress to false whatever the
     * box held.
     */
    @FragmentArg
    protected boolean canUseCentralAddress;

    @ViewById(R.id.et_camera_name)
    protected EditText nameET;

    @ViewById(R.id.cb_use_central_address)
    protected CheckBox useCentralAddressCB;

    @ViewById(R.id.et_camera_address)
    protected EditText addressET;

    @ViewById(R.id.et_camera_port)
    protected EditText portET;

    @ViewById(R.id.et_camera_path)
    protected EditText pathET;

    @ViewById(R.id.et_camera_login)
    protected EditText loginET;

    @ViewById(R.id.et_camera_password)
    protected EditText passwordET;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.camera_details_title);
        return dialog;
    }

    @AfterViews
    protected void setupViews() {
        useCentralAddressCB.setVisibility(canUseCentralAddress ? View.VISIBLE : View.GONE);
        // The listener is attached before the camera's values are applied, so setChecked below
        // already toggles the address field.
        useCentralAddressCB.setOnCheckedChangeListener((button, checked) -> addressET.setEnabled(!checked));
        if (camera != null) {
            nameET.setText(camera.getName());
            useCentralAddressCB.setChecked(camera.getUseCentralAddress());
            addressET.setText(camera.getAddress());
            // A null port shows as an empty field, and save maps an empty field back to null.
            portET.setText(camera.getPort() != null ? String.valueOf(camera.getPort()) : "");
            pathET.setText(camera.getPath());
            loginET.setText(camera.getLogin());
            passwordET.setText(camera.getPassword());
        }
        // Applied explicitly because setChecked fires the listener only when the state changes,
        // e.g. for a new camera whose box stays unchecked.
        addressET.setEnabled(!useCentralAddressCB.isChecked());

        positiveBtn.setOnClickListener(v -> save());
        negativeBtn.setOnClickListener(v -> {
            // Both buttons report to getTargetFragment(), so whoever shows this dialog must set a
            // target fragment first.
            dismiss();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        });
    }

    private void save() {
        // An existing camera argument is updated in place; otherwise a fresh Camera is filled.
        Camera result = camera != null ? camera : new Camera();
        result.setName(nameET.getText().toString().trim());
        result.setUseCentralAddress(canUseCentralAddress && useCentralAddressCB.isChecked());
        // The typed address is stored even when the central's address is used, so reopening the
        // dialog still shows it.
        result.setAddress(addressET.getText().toString().trim());
        String port = portET.getText().toString().trim();
        // Empty text gives a null port; otherwise the text is parsed as a decimal int, e.g. "554"
        // gives 554.
        result.setPort(port.isEmpty() ? null : Integer.valueOf(port));
        result.setPath(pathET.getText().toString().trim());
        // Login and password are not trimmed, unlike the other text fields, so surrounding spaces
        // are kept.
        result.setLogin(loginET.getText().toString());
        result.setPassword(passwordET.getText().toString());

        dismiss();
        Intent intent = new Intent();
        intent.putExtra(ARG_CAMERA, result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
