/*
 * Builds an overlay with SD/HD and full-screen buttons that attaches to an anchor ViewGroup when
 * shown and detaches after a delay. setAnchorView inflates the button layout, and setMediaPlayer
 * supplies the PlayerControl whose state picks the icons; both are needed before the buttons work.
 * Each show() adds the view at the bottom of the anchor if it is not already there, refreshes the
 * icons and restarts a fade-out message, which a weakly held handler turns into hide().
 */
package pl.bralelix.android.rtsp.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import pl.bralelix.onvifcamera.R;

public class RtspPlayerController extends FrameLayout {

    /**
     * Implemented by the player view; the controller reads and flips stream quality and
     * full-screen state through these calls.
     */
    public interface PlayerControl {

        boolean isStreamHD();

        void setStreamHD(boolean streamHD);

        boolean isFullScreen();

        void setFullScreen(boolean fullscreen);

    }

    /**
     * Asked to change screen orientation when the full-screen button toggles the mode.
     */
    public interface FullScreenController {

        void setRequestedOrientation(boolean fullscreen);

    }

    private static final String TAG = RtspPlayerController.class.getSimpleName();
    /**
     * Milliseconds the controller stays visible after the last show or touch.
     */
    private static final int TIMEOUT = 3000;

    private static final int MSG_FADE_OUT = 1;
    private final Handler messageHandler = new MessageHandler(this);

    private static class MessageHandler extends Handler {

        /**
         * The weak reference keeps delayed fade-out messages from holding the controller in
         * memory.
         */
        private final WeakReference<RtspPlayerController> mView;

        MessageHandler(RtspPlayerController view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            RtspPlayerController view = mView.get();
            // Fade-outs that arrive after the controller is collected are dropped.
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FADE_OUT:
                    view.hide();
                    break;
                default:
                    break;
            }
        }
    }

    private ViewGroup anchorViewGroup;
    private View mRoot;
    private PlayerControl playerControl;
    private FullScreenController fullScreenController;
    /**
     * True while this view is a child of the anchor; it stops the view being added twice.
     */
    private boolean showing;
    private ImageButton switchSdHdButton;
    private ImageButton fullscreenButton;

    public RtspPlayerController(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Only makeControllerView sets mRoot, so buttons are wired here only if the layout was
        // already inflated.
        if (mRoot != null) {
            initControllerView(mRoot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(TIMEOUT);
        // Touches and trackball events restart the hide timer but return false, so they are not
        // consumed.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(TIMEOUT);
        return false;
    }

    public void setMediaPlayer(PlayerControl playerControl) {
        this.playerControl = playerControl;
        // Icons refresh at once, but only after the layout exists; before setAnchorView this does
        // nothing.
        updateButtons();
    }
    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(ViewGroup view) {
        anchorViewGroup = view;
        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        // Clears any earlier layout, so repeated calls don't stack copies of the buttons.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }
    public void setFullScreenController(FullScreenController fullScreenController) {
        this.fullScreenController = fullScreenController;
    }

    public void setFullScreenControlEnabled(boolean enabled) {
        if (fullscreenButton != null) {
            // GONE means the hidden button takes no space; before setAnchorView the call has no
            // effect.
            fullscreenButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setAnchorView adds it to this frame at match-parent size.
        mRoot = inflater.inflate(R.layout.controller_media, null);
        initControllerView(mRoot);

        return mRoot;
    }
    private void initControllerView(View view) {
        switchSdHdButton = view.findViewById(R.id.button_sd_hd);
        if (switchSdHdButton != null) {
            switchSdHdButton.requestFocus();
            switchSdHdButton.setOnClickListener(switchSdHdButtonOnClickListener);
        }
        fullscreenButton = view.findViewById(R.id.button_fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenButtonOnClickListener);
        }
    }
    public void show() {
        show(TIMEOUT);
    }
    /**
     * Show the controller on screen. It will go away
     * automatically after 3 seconds of inactivity.
     *
     * @param timeout The timeout in milliseconds. Use 0 to show
     *                the controller until hide() is called.
     */
    private void show(int timeout) {
        if (!showing && anchorViewGroup != null) {
            LayoutParams frameParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
            );
            anchorViewGroup.addView(this, frameParams);
            showing = true;
        }
        updateButtons();

        Message msg = messageHandler.obtainMessage(MSG_FADE_OUT);
        // A timeout of 0 queues no fade-out and leaves any earlier one in place; a nonzero value
        // first removes the pending fade-out, so the countdown starts again from now.
        if (timeout != 0) {
            messageHandler.removeMessages(MSG_FADE_OUT);
            messageHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private final OnClickListener fullscreenButtonOnClickListener = v -> {
        // Needs setMediaPlayer and setFullScreenController to have been called; the new state goes
        // to the player view and then to the orientation controller.
        boolean fullScreen = !playerControl.isFullScreen();
        playerControl.setFullScreen(fullScreen);
        fullScreenController.setRequestedOrientation(fullScreen);
    };

    private final OnClickListener switchSdHdButtonOnClickListener = v -> {
        // The player restarts with the other stream, and show refreshes the icon and resets the
        // hide timer.
        playerControl.setStreamHD(!playerControl.isStreamHD());
        show(TIMEOUT);
    };
    
    private void hide() {
        if (anchorViewGroup == null) {
            return;
        }
        // Wrapped so that a controller already gone from the anchor still resets showing.
        try {
            anchorViewGroup.removeView(this);
        } catch (IllegalArgumentException ex) {
            Log.w("FullscreenController", "already removed");
        }
        showing = false;
    }
    private void updateButtons() {
        // Both the layout and the PlayerControl must exist; each icon then reflects the current
        // state, for example the HD icon while streaming HD.
        if (mRoot == null || playerControl == null) {
            return;
        }
        if (switchSdHdButton != null) {
            if (playerControl.isStreamHD()) {
                switchSdHdButton.setImageResource(R.drawable.ic_toolbarhd);
            } else {
                switchSdHdButton.setImageResource(R.drawable.ic_toolbarsd);
            }
        }
        if (fullscreenButton != null) {
            if (playerControl.isFullScreen()) {
                fullscreenButton.setImageResource(R.drawable.ic_toolbarsmallscreen);
            } else {
                fullscreenButton.setImageResource(R.drawable.ic_toolbarfullscreen);
            }
        }
    }
}
