/*
 * List of the devices passed in the "devices" argument, titled according to "cameraAddedByHand".
 * Every way out reports to the target fragment through onActivityResult. A row tap sends its index
 * as "position", and Add sends RESULT_OK. Cancel comes from the Cancel button as well as from back
 * or a touch outside.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;

/**
 * The cameras found (or the one typed in). A tap opens that camera's streams (RESULT_FIRST_USER
 * with its position); "Add" ends the flow adding every chosen stream (RESULT_OK); anything else
 * cancels the flow.
 */
public class OnvifDevicesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressWarnings("unchecked")
        ArrayList<OnvifDevice> devices = (ArrayList<OnvifDevice>) getArguments().getSerializable("devices");
        boolean cameraAddedByHand = getArguments().getBoolean("cameraAddedByHand");

        ArrayList<String> rows = new ArrayList<>();
        for (OnvifDevice device : devices) {
            // A device with an empty name is listed by the host of its URL.
            String name = device.getName().isEmpty() ? device.getUrl().getHost() : device.getName();
            // A configured device is shown through a format string that takes the name.
            rows.add(device.isUsed() ? getString(R.string.camlib_device_configured, name) : name);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(cameraAddedByHand ? R.string.camlib_camera : R.string.camlib_discovered_cameras)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows), (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra("position", which);
                    sendResult(Activity.RESULT_FIRST_USER, data);
                })
                .setPositiveButton(R.string.camlib_add, (dialog, which) -> sendResult(Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> sendResult(Activity.RESULT_CANCELED, null))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED, null);
    }

    private void sendResult(int resultCode, Intent data) {
        // A target fragment must be set before this dialog is shown.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
    }
}
