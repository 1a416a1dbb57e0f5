/*
 * Wraps an AlertDialog.Builder around a custom view built in the constructor: a horizontal row
 * with a spinner and a message TextView. The title, cancelable and button setters pass their
 * values to the wrapped builder, while setMessage writes straight to the message view.
 */
package pl.bralelix.perfectacontrol.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Builds a dialog with a spinner and a message; the message view has the id {@code android.R.id.text1},
 * so that a shown dialog's message can be changed.
 */
public class ProgressDialogBuilder {

    private final AlertDialog.Builder builder;
    private final TextView messageView;

    public ProgressDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        // The views are made with the builder's themed context so that they follow the dialog
        // theme.
        Context themed = builder.getContext();
        // This is 24 dp in pixels: at density 2.0 it gives 48 px.
        int padding = (int) (24 * themed.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(themed);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(themed));
        messageView = new TextView(themed);
        messageView.setId(android.R.id.text1);
        // Left padding only, to set the text apart from the spinner.
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        builder.setView(layout);
    }

    public ProgressDialogBuilder setTitle(@StringRes int title) {
        builder.setTitle(title);
        return this;
    }

    public ProgressDialogBuilder setMessage(@StringRes int message) {
        messageView.setText(message);
        return this;
    }

    public ProgressDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public ProgressDialogBuilder setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /**
     * Build one dialog per builder, since its layout is made only once.
     */
    public AlertDialog create() {
        return builder.create();
    }
}
