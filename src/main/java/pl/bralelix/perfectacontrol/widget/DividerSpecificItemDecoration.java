package pl.bralelix.perfectacontrol.widget;

import android.content.Context;

/**
 * Divider lines between the rows of a dialog's list.
 */
public class DividerSpecificItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerSpecificItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
