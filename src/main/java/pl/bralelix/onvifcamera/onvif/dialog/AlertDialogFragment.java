/*
 * Message dialog for the ONVIF flow: it shows the "message" argument and tells the target fragment
 * how it closed, RESULT_OK from the button and RESULT_CANCELED from back or a touch outside.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the "message" argument; closing it, either way, reports back to the target fragment.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage((String) getArguments().getSerializable("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> sendResult(Activity.RESULT_OK))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED);
    }

    private void sendResult(int resultCode) {
        // Without a target fragment, the dialog closes and reports nothing.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
