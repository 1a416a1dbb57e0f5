/*
 * Lets the user pinch-zoom and pan the first SurfaceView found among this layout's descendants. A
 * touch listener tracks the gesture mode: one finger drags only while zoomed in, a second finger
 * switches to zoom, and lifting a finger ends either mode. Each event also feeds a
 * ScaleGestureDetector, whose onScale updates the shared scale and dx/dy offsets. The listener
 * then clamps the offsets and applies scale and translation to the child, pivoting at its top-left
 * corner; a quick tap becomes performClick.
 */
package pl.bralelix.android.rtsp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private static final String TAG = ZoomLayout.class.getSimpleName();

    private Mode mode = Mode.NONE;

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    // below click is defined as an action (even if there's some small move) lasting less than 0.2s
    private static final int CLICK_ACTION_THRESHOLD = 200;

    /**
     * Set to minus the down time, then the up time is added, leaving the press length; down at
     * 1000 and up at 1150 gives 150, which counts as a click.
     */
    private long mClickInterval;

    private float scale = 1.0f;
    /**
     * Zero means there is no previous factor to compare against.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;
    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offsets at the end of the last gesture; a new drag subtracts them from the touch point, so
     * panning resumes from there.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        setOnTouchListener((v, event) -> {

            Log.i( TAG, event.toString() );

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    mClickInterval = -System.currentTimeMillis();

                    Log.i(TAG, "DOWN");
                    // At scale 1 nothing is zoomed, so a single finger does not pan.
                    if (scale > MIN_ZOOM) {
                        mode = Mode.DRAG;
                        // Offsetting by the previous pan makes dx continue from it: with prevDx
                        // -50 and a touch at 200, startX is 250, so dx starts at -50.
                        startX = event.getX() - prevDx;
                        startY = event.getY() - prevDy;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "MOVE");
                    if (mode == Mode.DRAG) {
                        dx = event.getX() - startX;
                        dy = event.getY() - startY;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = Mode.ZOOM;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = Mode.NONE;
                    break;

                case MotionEvent.ACTION_UP:
                    mClickInterval += System.currentTimeMillis();
                    Log.i(TAG, "UP");
                    mode = Mode.NONE;
                    prevDx = dx;
                    prevDy = dy;

                    if (mClickInterval > 0 && mClickInterval < CLICK_ACTION_THRESHOLD) {
                        performClick();
                    }
                    break;

            }
            // Every event goes to the detector, so during a pinch onScale updates scale, dx and dy
            // before the clamp below.
            scaleDetector.onTouchEvent(event);

            // Check if we are in drag mode, and currently have zoom factor of at least MIN_ZOOM, we need to
            // prevent panning of the image further than the left/right bounds
            // Alternatively, if we are in ZOOM mode, then there's basically
            // 1) no drag happening,
            // 2) we need to adjust the dx/dy so we can zoom into expected area
            if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                // Keeps parent views from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Scaled from its top-left, the child overhangs by width*(scale-1); a 1000 px
                // child at scale 2 allows dx from -1000 to 0.
                float maxDx = (child().getWidth() * (scale - 1));
                float maxDy = (child().getHeight() * (scale - 1));
                dx = Math.min(Math.max(dx, -maxDx), 0);
                dy = Math.min(Math.max(dy, -maxDy), 0);
                Log.i(TAG, "Width: " + child().getWidth() + ", scale " + scale + ", dx " + dx + ", max " + maxDx);
                applyScale();
            }

            return true;
        });
    }

    // Scale gesture listener methods

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Log.v(TAG, "onScaleBegin");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();

        Log.v(TAG, "onScale(), scaleFactor = " + scaleFactor);
        if (lastScaleFactor != 0 && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor = 0;
        } else {
            float prevScale = scale;
            scale *= scaleFactor;
            // Scale is kept within 1..4, and adjustedScaleFactor is the change actually applied:
            // at 3.5, a factor of 1.5 would give 5.25, clamped to 4, so the adjusted factor is
            // 4/3.5, about 1.14.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
            float adjustedScaleFactor = scale / prevScale;
            Log.v(TAG, "onScale, adjustedScaleFactor = " + adjustedScaleFactor);
            // adjust the offsets
            Log.v(TAG, "onScale, BEFORE dx/dy = " + dx + "/" + dy);
            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();
            Log.v(TAG, "onScale, focusX/focusY = " + focusX + "/" + focusY);
            // Shifts the offset so the point under the focus stays put: with dx 0, focus 100 and
            // an adjusted factor of 2, dx becomes -100.
            dx = dx + (dx - focusX) * (adjustedScaleFactor - 1);
            dy = dy + (dy - focusY) * (adjustedScaleFactor - 1);
            Log.v(TAG, "onScale, dx/dy = " + dx + "/" + dy);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Log.v(TAG, "onScaleEnd");
    }

    private void applyScale() {
       child().setScaleX(scale);
       child().setScaleY(scale);
       // A zero pivot makes the child grow right and down, which matches the 0 to -max bounds used
       // for dx and dy.
       child().setPivotX(0);
       child().setPivotY(0);
       child().setTranslationX(dx);
       child().setTranslationY(dy);
    }

    private View child() {
        return child(this);
    }

    /**
     * Depth-first search for a SurfaceView; a nested group without one throws, and the catch moves
     * the search on to the next sibling.
     */
    private View child(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof SurfaceView) {
                return child;
            }
            if (child instanceof ViewGroup) {
                try {
                    return child((ViewGroup) child);
                } catch (RuntimeException ignored) {
                    // ignore and continue, this is not the child we are looking for
                }
            }
        }
        // At the top level this escapes from child() and from the touch listener that calls it.
        throw new RuntimeException("Can't find suitable child View");
    }

}
