/*
 * Builds a login dialog that prefills the user name the device already has. On OK it writes both
 * fields onto the device object from getDevice and sends RESULT_OK with an empty intent. Cancel
 * sends RESULT_CANCELED and leaves the device unchanged. The credentials reach the caller through
 * that shared device object, not through the intent.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;

/**
 * Asks for the camera's user name and password and puts them on the device.
 */
public class OnvifLoginDialogFragment extends OnvifDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OnvifDevice device = getDevice();
        View view = getLayoutInflater().inflate(R.layout.d_onvif_login, null);
        EditText username = view.findViewById(R.id.et_username);
        EditText password = view.findViewById(R.id.et_password);
        if (device.getUsername() != null) {
            username.setText(device.getUsername());
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.camlib_login_title, device.getName()))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    device.setUsername(username.getText().toString());
                    // The password field always starts blank, so pressing OK without typing stores
                    // an empty string and replaces any password set earlier.
                    device.setPassword(password.getText().toString());
                    sendResult(Activity.RESULT_OK, new Intent());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> sendResult(Activity.RESULT_CANCELED, new Intent()))
                .create();
    }
}
