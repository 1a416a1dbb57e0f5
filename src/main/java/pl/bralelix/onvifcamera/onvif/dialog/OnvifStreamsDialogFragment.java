/*
 * Lists one device's streams, each row with a checkbox and a preview button. Ticking a box writes
 * the choice straight onto that stream object. OK sends RESULT_OK and Back sends RESULT_CANCELED,
 * both with empty intents, so the caller reads the choices from the device. Preview builds a
 * Camera from the stream's URI and the device's credentials, closes the dialog and returns that
 * camera with RESULT_FIRST_USER.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.OnvifStream;

/**
 * The streams of one device: each can be chosen (kept on the device) or previewed
 * (RESULT_FIRST_USER with the stream as a Camera under "cameras_for_feed").
 */
public class OnvifStreamsDialogFragment extends OnvifDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OnvifDevice device = getDevice();
        ListView list = new ListView(getActivity());
        // A ListView without an id does not save its view state, so the id lets its scroll
        // position survive recreation.
        list.setId(R.id.lv_streams);
        list.setAdapter(new ArrayAdapter<OnvifStream>(getActivity(), R.layout.i_onvif_stream, device.getStreams()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.i_onvif_stream, parent, false);
                OnvifStream stream = getItem(position);
                CheckBox checkBox = row.findViewById(R.id.cb_stream);
                // Rows are recycled, so the old listener is removed first; otherwise setChecked
                // would write this row's state onto the stream the row showed before.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setText(stream.getName());
                checkBox.setChecked(stream.isSelected());
                checkBox.setOnCheckedChangeListener((button, checked) -> stream.setSelected(checked));
                // The listener is replaced on every bind, so a recycled row always previews the
                // stream it now shows.
                row.findViewById(R.id.bt_preview).setOnClickListener(v -> preview(device, stream));
                return row;
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.camlib_streams_title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> sendResult(Activity.RESULT_OK, new Intent()))
                .setNegativeButton(R.string.camlib_back, (dialog, which) -> sendResult(Activity.RESULT_CANCELED, new Intent()))
                .create();
    }

    private void preview(OnvifDevice device, OnvifStream stream) {
        URI uri = stream.getUri();
        Camera camera = new Camera();
        camera.setName(stream.getName());
        camera.setAddress(uri.getHost());
        // getPort gives -1 when the URI has no port, and then 554, the standard RTSP port, is
        // used.
        camera.setPort(uri.getPort() > -1 ? uri.getPort() : 554);
        // The leading slash is dropped and the query is kept, so a URI with path /live and query
        // ch=1 gives the path live?ch=1.
        camera.setPath(uri.getPath().substring(1) + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
        camera.setLogin(device.getUsername());
        camera.setPassword(device.getPassword());

        Intent data = new Intent();
        data.putExtra("cameras_for_feed", camera);
        // The dialog is closed before the result goes out, so the caller gets the preview camera
        // with the streams dialog already gone.
        dismiss();
        sendResult(Activity.RESULT_FIRST_USER, data);
    }
}
