/*
 * Overlay for a video tile with three states: a centred indeterminate spinner while loading, a
 * centred 40dp error icon on failure, or gone entirely. Callers switch between them with the show
 * and hide methods. Each show call sets both children, so whichever state came before does not
 * matter.
 */
package pl.bralelix.android.rtsp.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import pl.bralelix.onvifcamera.R;

/**
 * Lies over a video tile: a spinner while the stream loads, an error icon when it cannot be
 * played, nothing once it plays.
 */
public class PlayerAnimationView extends FrameLayout {

    private final ProgressBar loading;
    private final ImageView errorIcon;

    public PlayerAnimationView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        loading = new ProgressBar(context);
        loading.setId(R.id.player_loading);
        loading.setIndeterminate(true);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorIcon = new ImageView(context);
        errorIcon.setId(R.id.player_error);
        errorIcon.setImageResource(R.drawable.ic_camera_error);
        // Converts 40dp to pixels: on a display with density 2.0 this gives 80.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        addView(errorIcon, new LayoutParams(size, size, Gravity.CENTER));

        // The overlay starts gone, so a new one shows nothing until a show call.
        hide();
    }

    public void showLoadingAnimation() {
        setVisibility(VISIBLE);
        loading.setVisibility(VISIBLE);
        errorIcon.setVisibility(GONE);
    }

    public void showErrorIcon() {
        setVisibility(VISIBLE);
        loading.setVisibility(GONE);
        errorIcon.setVisibility(VISIBLE);
    }

    /**
     * Only the frame goes gone; the children keep their visibility until the next show call sets
     * both.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
