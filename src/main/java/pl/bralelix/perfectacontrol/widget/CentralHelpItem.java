package pl.bralelix.perfectacontrol.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line of a central help dialog; its text is set by the screen.
 */
public class CentralHelpItem extends AppCompatTextView {

    public CentralHelpItem(Context context) {
        super(context);
    }

    public CentralHelpItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
