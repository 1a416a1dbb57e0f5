package pl.bralelix.perfectacontrol.widget;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import pl.bralelix.perfectacontrol.R;

/**
 * Tells that the push server knows the device as a central of another type, which this app does
 * not handle.
 */
public class WrongCentralTypeDialog extends AlertDialog.Builder {

    public WrongCentralTypeDialog(Context context) {
        super(context);
        setTitle(R.string.error_title);
        setPositiveButton(R.string.ok, null);
    }

    public WrongCentralTypeDialog setCentralType(String centralType) {
        setMessage(getContext().getString(R.string.wrong_central_type, centralType));
        return this;
    }
}
