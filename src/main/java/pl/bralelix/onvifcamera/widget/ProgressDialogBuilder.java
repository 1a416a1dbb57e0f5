package pl.bralelix.onvifcamera.widget;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * An alert dialog builder whose dialog shows a spinner under its message. The dialog can be
 * cancelled (back or outside touch), which its cancel listener hears.
 */
public class ProgressDialogBuilder extends AlertDialog.Builder {

    public ProgressDialogBuilder(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        setView(progressBar);
        setCancelable(true);
    }
}
