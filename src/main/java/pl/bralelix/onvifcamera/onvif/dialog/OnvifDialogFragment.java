package pl.bralelix.onvifcamera.onvif.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import pl.bralelix.onvifcamera.model.OnvifDevice;

/**
 * A dialog of the ONVIF flow about one device: it reports its result with the device's position
 * to the target fragment, and a cancel (back, outside touch) counts as RESULT_CANCELED.
 */
abstract class OnvifDialogFragment extends DialogFragment {

    protected OnvifDevice getDevice() {
        return (OnvifDevice) getArguments().getSerializable("device");
    }

    protected void sendResult(int resultCode, Intent data) {
        data.putExtra("position", getDevice().getPosition());
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(android.app.Activity.RESULT_CANCELED, new Intent());
    }
}
