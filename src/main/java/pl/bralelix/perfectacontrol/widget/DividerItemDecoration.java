/*
 * Extends the AndroidX divider: the second constructor replaces its drawable with the theme's list
 * divider wrapped in insets.
 */
package pl.bralelix.perfectacontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * The list divider of the theme, optionally inset from the row's start and end.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public DividerItemDecoration(Context context, int orientation, int startMargin, int endMargin) {
        super(context, orientation);
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = attributes.getDrawable(0);
        // The typed array is recycled once the drawable has been read.
        attributes.recycle();
        if (divider != null) {
            // The margins become left and right insets; when the theme has no divider, the base
            // class's drawable stays.
            setDrawable(new InsetDrawable(divider, startMargin, 0, endMargin, 0));
        }
    }
}
