package pl.bralelix.perfectacontrol.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import pl.bralelix.perfectacontrol.R;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The overlays of the intro tours and their skip button.
 */
public final class IntroUtils {

    private IntroUtils() {
    }

    /** A circle just around the view, for small targets such as toolbar icons. */
    public static Overlay getSmallCircleOverlay(View.OnClickListener onClickListener) {
        return new Overlay().setStyle(Overlay.Style.CIRCLE).setHolePadding(dp(4)).setOnClickListener(onClickListener);
    }

    /** A circle well beyond the view, for buttons. */
    public static Overlay getBigCircleOverlay(View.OnClickListener onClickListener) {
        return new Overlay().setStyle(Overlay.Style.CIRCLE).setHolePadding(dp(16)).setOnClickListener(onClickListener);
    }

    /** A rectangle around the view, for rows and groups of fields. */
    public static Overlay getRectangleOverlay(View.OnClickListener onClickListener) {
        return new Overlay().setStyle(Overlay.Style.RECTANGLE).setHolePadding(dp(4)).setOnClickListener(onClickListener);
    }

    /**
     * Shows a "skip" button over the skip view, above the tour's later steps; a click on it goes to
     * the listener. The returned guide's cleanUp() removes the button.
     */
    public static TourGuide getSkipIntro(Activity activity, View skipView, View.OnClickListener onClickListener) {
        return TourGuide.init(activity)
                .with(TourGuide.Technique.CLICK)
                .setToolTip(new ToolTip()
                        .setDescription(activity.getString(R.string.intro_skip))
                        .setGravity(Gravity.CENTER)
                        .setOnClickListener(onClickListener))
                .playOn(skipView);
    }

    private static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }
}
