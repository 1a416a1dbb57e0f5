/*
 * Shows an address field with OK and cancel buttons in a dialog titled from the titleRes argument.
 * Each button dismisses the dialog and then reports to the target fragment's onActivityResult with
 * the target request code: OK sends RESULT_OK with the trimmed text, and cancel sends
 * RESULT_CANCELED with no intent. The caller must set a target fragment before showing it.
 */
package pl.bralelix.perfectacontrol.features.settings.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;

/**
 * Asks for a camera's address (host[:port]); OK gives it back under "address".
 */
@EFragment(R.layout.d_camera_address)
public class CameraAddressDialog extends AppCompatDialogFragment {

    public static final String EXTRA_ADDRESS = "address";

    @FragmentArg
    protected int titleRes;

    @ViewById(R.id.et_camera_address)
    protected EditText addressET;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);
        return dialog;
    }

    /**
     * Runs after the generated code has bound the views, so the buttons and the field are not null
     * here.
     */
    @AfterViews
    protected void setupButtons() {
        positiveBtn.setOnClickListener(v -> {
            dismiss();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ADDRESS, addressET.getText().toString().trim());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
        negativeBtn.setOnClickListener(v -> {
            dismiss();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        });
    }
}
