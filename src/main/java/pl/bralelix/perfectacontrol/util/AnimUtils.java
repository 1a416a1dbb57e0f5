/*
 * expand measures the view at its parent's width with free height, sets its height to 0, makes it
 * visible and animates up to the measured height. collapse animates from the current height down
 * to 0. Both use animateHeight, which sets the layout height on every frame. At the end it applies
 * the final visibility and restores WRAP_CONTENT, so later content changes resize the view
 * normally.
 */
package pl.bralelix.perfectacontrol.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows or hides a view by growing or shrinking its height.
 */
public final class AnimUtils {

    public enum Speed {
        /**
         * The only speed, 200 milliseconds.
         */
        FAST(200);

        private final long duration;

        Speed(long duration) {
            this.duration = duration;
        }
    }

    private AnimUtils() {
    }

    /** Makes the view visible, growing from no height to its own. */
    public static void expand(final View view, Speed speed) {
        // A parent not yet laid out has width 0, and the measure then falls back to an unspecified
        // width.
        int width = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is zeroed before the view becomes visible, so it does not flash at full size
        // before the first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), speed, View.VISIBLE);
    }

    /** Shrinks the view to no height, then hides it (GONE). */
    public static void collapse(final View view, Speed speed) {
        animateHeight(view, view.getHeight(), 0, speed, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, Speed speed, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(speed.duration);
        animator.addUpdateListener(animation -> {
            // The new height takes effect only at the next layout pass, hence requestLayout on
            // every frame.
            view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }
}
