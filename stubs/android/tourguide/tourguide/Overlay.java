// Stand-in for the TourGuide library's overlay (tourguide.tourguide.Overlay), written from its callers: a dimmed
// layer over the whole window with a hole around the view a tour step points at; a click on it goes to its listener.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    public enum Style {
        CIRCLE,
        RECTANGLE
    }

    Style style = Style.RECTANGLE;
    int holePadding;
    View.OnClickListener onClickListener;

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Pixels the hole reaches beyond the view. */
    public Overlay setHolePadding(int holePadding) {
        this.holePadding = holePadding;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
