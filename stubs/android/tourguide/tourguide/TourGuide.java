// Stand-in for the TourGuide library (tourguide.tourguide.TourGuide), written from its callers: one step of an
// intro tour puts an overlay (Overlay) and a tooltip (ToolTip) over a view of the activity; cleanUp() removes them,
// and the same guide can then play the next step on another view.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique {
        CLICK
    }

    /** Tag of the views a guide adds to the window. */
    private static final String GUIDE_VIEW = "tourguide";

    private final Activity activity;
    private Technique technique;
    private Overlay overlay;
    private ToolTip toolTip;
    private View target;
    private View overlayView;
    private TextView toolTipView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * Only stored here: nothing in this stub reads the technique, while the TourGuide library uses
     * it to animate the pointer it shows on the target.
     */
    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /**
     * Shows the overlay and the tooltip over the view (a null view: no hole, tooltip centred).
     * They go beneath the views of guides already showing, so a guide played earlier (e.g. a
     * skip button) stays reachable above the later steps.
     */
    public TourGuide playOn(View view) {
        cleanUp();
        target = view;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int index = decor.getChildCount();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (GUIDE_VIEW.equals(decor.getChildAt(i).getTag())) {
                index = i;
                break;
            }
        }
        if (overlay != null) {
            overlayView = new OverlayView(activity);
            overlayView.setTag(GUIDE_VIEW);
            overlayView.setOnClickListener(overlay.onClickListener);
            decor.addView(overlayView, index++, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (toolTip != null) {
            toolTipView = new TextView(activity);
            toolTipView.setTag(GUIDE_VIEW);
            toolTipView.setText(toolTip.description);
            toolTipView.setBackgroundColor(Color.WHITE);
            toolTipView.setTextColor(Color.BLACK);
            int padding = dp(12);
            toolTipView.setPadding(padding, padding, padding, padding);
            toolTipView.setOnClickListener(toolTip.onClickListener);
            toolTipView.setClickable(true);
            decor.addView(toolTipView, index, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolTipView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeToolTip());
        }
        return this;
    }

    /** Removes this guide's overlay and tooltip from the window. */
    public void cleanUp() {
        for (View view : new View[]{overlayView, toolTipView}) {
            if (view != null && view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        overlayView = null;
        toolTipView = null;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** The target's bounds in window coordinates, or the window's centre point without a target. */
    private Rect targetRect() {
        View decor = activity.getWindow().getDecorView();
        if (target == null)
            return new Rect(decor.getWidth() / 2, decor.getHeight() / 2, decor.getWidth() / 2, decor.getHeight() / 2);
        int[] location = new int[2];
        target.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
    }

    private void placeToolTip() {
        View decor = activity.getWindow().getDecorView();
        Rect rect = targetRect();
        int width = toolTipView.getWidth();
        int height = toolTipView.getHeight();
        int gravity = Gravity.getAbsoluteGravity(toolTip.gravity, decor.getLayoutDirection());
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        float y = vertical == Gravity.TOP ? rect.top - height
                : vertical == Gravity.BOTTOM ? rect.bottom : rect.centerY() - height / 2f;
        float x = horizontal == Gravity.LEFT ? rect.left - width
                : horizontal == Gravity.RIGHT ? rect.right : rect.centerX() - width / 2f;
        toolTipView.setX(Math.max(0, Math.min(x, decor.getWidth() - width)));
        toolTipView.setY(Math.max(0, Math.min(y, decor.getHeight() - height)));
    }

    private class OverlayView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        OverlayView(Context context) {
            super(context);
            paint.setColor(0xAA000000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (target != null) {
                Rect rect = targetRect();
                int[] own = new int[2];
                getLocationInWindow(own);
                rect.offset(-own[0], -own[1]);
                rect.inset(-overlay.holePadding, -overlay.holePadding);
                if (overlay.style == Overlay.Style.CIRCLE)
                    path.addCircle(rect.exactCenterX(), rect.exactCenterY(),
                            Math.max(rect.width(), rect.height()) / 2f, Path.Direction.CW);
                else
                    path.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
