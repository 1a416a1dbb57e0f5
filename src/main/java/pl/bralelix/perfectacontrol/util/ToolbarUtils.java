package pl.bralelix.perfectacontrol.util;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

/**
 * Views inside a Toolbar that it does not expose.
 */
public final class ToolbarUtils {

    private ToolbarUtils() {
    }

    /**
     * The button showing the toolbar's navigation icon (the drawer's hamburger), or the toolbar
     * itself when it has none.
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        return toolbar;
    }
}
