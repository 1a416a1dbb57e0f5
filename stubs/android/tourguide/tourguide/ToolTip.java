// Stand-in for the TourGuide library's tooltip (tourguide.tourguide.ToolTip), written from its callers: a text
// shown beside the view a tour step points at.
package tourguide.tourguide;

import android.view.Gravity;
import android.view.View;

public class ToolTip {

    String description;
    int gravity = Gravity.CENTER;
    View.OnClickListener onClickListener;

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Where the text sits against the view: TOP above it, BOTTOM below it, LEFT/RIGHT beside it;
     * centred on the axis that is not given.
     */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
