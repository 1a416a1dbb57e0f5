/*
 * Dialog that edits a device's external address, port and central-address flag. It fills the
 * fields from the device, falling back to the URL host and the streams' RTSP port. On OK it writes
 * the values back and reports through OnvifDialogFragment, which adds the device's position.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.OnvifStream;

/**
 * How the chosen streams are reached from outside: an address and RTSP port, or the central's
 * address (offered only when the central can give one).
 */
public class OnvifExternalDataDialogFragment extends OnvifDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OnvifDevice device = getDevice();
        View view = getLayoutInflater().inflate(R.layout.d_onvif_external_data, null);
        EditText address = view.findViewById(R.id.et_address);
        EditText port = view.findViewById(R.id.et_port);
        CheckBox useCentralAddress = view.findViewById(R.id.cb_use_central_address);

        // Computed once and used twice: as the default shown in the port field and as the fallback
        // when that field is left empty.
        int streamPort = rtspPort(device);
        address.setText(device.getExternalAddress() != null ? device.getExternalAddress() : device.getUrl().getHost());
        port.setText(String.valueOf(device.getExternalPort() != 0 ? device.getExternalPort() : streamPort));
        // The checkbox is visible only when "canUseCentralAddress" is set, but its checked state
        // is loaded either way.
        useCentralAddress.setVisibility(getArguments().getBoolean("canUseCentralAddress") ? View.VISIBLE : View.GONE);
        useCentralAddress.setChecked(device.getUseCentralAddress());
        // A checked box disables the address field, because the central's address takes its place.
        useCentralAddress.setOnCheckedChangeListener((button, checked) -> address.setEnabled(!checked));
        // Set directly because the listener fires only on changes, not for the state just loaded.
        address.setEnabled(!device.getUseCentralAddress());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.camlib_external_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    device.setUseCentralAddress(useCentralAddress.isChecked());
                    // Saved trimmed, whether or not the central box is checked.
                    device.setExternalAddress(address.getText().toString().trim());
                    String portText = port.getText().toString().trim();
                    // An empty field falls back to the stream port; otherwise the text is parsed
                    // as a number.
                    device.setExternalPort(portText.isEmpty() ? streamPort : Integer.parseInt(portText));
                    sendResult(Activity.RESULT_OK, new Intent());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> sendResult(Activity.RESULT_CANCELED, new Intent()))
                .create();
    }

    /** The RTSP port of the device's first stream (554 when its URI names none). */
    private static int rtspPort(OnvifDevice device) {
        // Picks the first stream whose URI names a port, which need not be the first stream:
        // streams without a port followed by one on port 8554 give 8554.
        for (OnvifStream stream : device.getStreams()) {
            if (stream.getUri().getPort() > -1) {
                return stream.getUri().getPort();
            }
        }
        // When there are no streams, or none names a port, the default RTSP port 554 is used.
        return 554;
    }
}
