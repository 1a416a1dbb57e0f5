package pl.bralelix.perfectacontrol.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Sets the view's width and height from dimension resources. */
    public static void setSizeDimen(Context context, View view, int widthDimen, int heightDimen) {
        setSizePx(view, context.getResources().getDimensionPixelSize(widthDimen),
                context.getResources().getDimensionPixelSize(heightDimen));
    }

    /** Sets the view's width and height in pixels. */
    public static void setSizePx(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
