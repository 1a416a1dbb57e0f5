/*
 * Plays a camera's RTSP stream in a retained fragment that can also be shown as a dialog. The
 * stream URI is built from the fragment arguments and, when the camera uses the central address,
 * from an IP the host activity hands back through a registered callback. Player listeners drive
 * the UI: a nonzero video size marks the video prepared, and a prepared event then shows the video
 * or, with no size yet, shows the reconnect overlay, as errors and completion do. Flags such as
 * isPreparing, isBuffering and isTapToReconnectEnabled decide whether visibility changes or a new
 * view start playback, and they are kept in the saved state. Stopping releases the player, builds
 * a new one and swaps in a fresh render view, while snapshots of the current frame are saved as
 * JPEG files after a storage permission check.
 */
package pl.bralelix.onvifcamera.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.ijk.TextureRenderView;
import pl.bralelix.onvifcamera.model.Camera;

/**
 * The host activity must implement CentralIpCallback, and the arguments must carry "camera",
 * "isDialog", "deviceNumber" and "centralName" before onCreate runs.
 */
public class VideoFragment extends AppCompatDialogFragment {

    private static final String TAG = "VIDEO_FRAGMENT";

    /**
     * Key under which deviceNumber is sent to the target fragment when the dialog is cancelled.
     */
    public static final String EXTRA_POSITION = "position";
    public static final int WRITE_STORAGE_REQUEST = 112;

    protected Camera camera;
    protected Boolean isDialog;
    protected int deviceNumber;
    protected String centralName;

    // View references
    protected View blinkView;
    protected View bufferingView;
    protected View problemView;
    protected View problemWrapperView;
    protected View videoContainerView;
    protected View connectionLostView;
    protected View internetLostView;
    protected View controlsView;
    protected View takePictureView;
    protected View fullscreenView;

    // Video fragment view
    private View contentView;

    //rtsp player and the surface to render stream
    private RtspVideoViewControl rtspPlayer;
    /**
     * Replaced by stopRtspPlayer on every stop, so code must read this field each time rather than
     * keep an old reference.
     */
    private TextureRenderView videoView;

    protected ConnectivityManager connectivityManager;

    private String centralIp;

    /**
     * The attached activity cast to the callback interface; it supplies the central IP and handles
     * permission requests.
     */
    private CentralIpCallback videoActivity;

    /**
     * Set when fetching starts and cleared by showVideoView or resetMediaPlayer; while true,
     * visibility changes and new views do not start another fetch.
     */
    protected boolean isPreparing = false;
    protected boolean isBuffering = false;
    protected boolean isDataSourceSet = false;
    protected boolean isFirstFrame = true;
    protected boolean isTapToReconnectEnabled = false;
    protected boolean isTakePictureActive = false;
    /**
     * True only after a nonzero video size is reported; the prepared listener treats a false value
     * as a failed stream.
     */
    protected boolean isVideoPrepared = false;

    /**
     * Set when setUserVisibleHint starts playback, so initViews does not start the same stream a
     * second time.
     */
    private boolean isDataFetched = false;
    private boolean isViewVisible = false;

    //activity to set orientation
    private Activity parentActivity;

    //picture file
    private File file;
    /**
     * Set by takePicture and consumed by saveFile, so a later saveFile call, for example after
     * permission is granted, still writes the pending picture.
     */
    private File path;

    //video size to calculate problem view
    private Point videoSize = new Point(125, 100);

    //fullscreen controls coordinates
    private int[] location = new int[2];

    public interface CentralIpCallback {
        /**
         * The callback receives the central IP and starts the player; nothing plays until the
         * activity invokes it.
         */
        void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback callback);

        /**
         * Called when write permission is missing; the pending file stays set so the public
         * saveFile can be called afterwards.
         */
        void requestPermission();
    }

    public interface OnIpOneTimeCallback {
        void onIp(String ip);
    }

    /**
     * Falls back to inflating f_video when the superclass supplies no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        contentView = super.onCreateView(inflater, parent, savedInstanceState);

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.f_video, parent, false);
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments and flags are read before the player is built, and the player must exist
        // before initViews and setUserVisibleHint use it. With the instance retained, this runs
        // once, so the player is kept across rotation while views are rebuilt.
        initData();
        restoreSavedInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        initPlayer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            parentActivity = activity;
            // A host that does not implement CentralIpCallback fails here with a clear message.
            videoActivity = ((CentralIpCallback) activity);

        } catch (ClassCastException e) {
            throw new ClassCastException("Wrong instance of activity.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four flags are saved; isVideoPrepared and the fetch flag live only in the
        // instance.
        outState.putBoolean("isBuffering", isBuffering);
        outState.putBoolean("isPreparing", isPreparing);
        outState.putBoolean("isTakePictureActive", isTakePictureActive);
        outState.putBoolean("isTapToReconnectEnabled", isTapToReconnectEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores again for each new view, because a retained instance does not rerun onCreate
        // after a configuration change.
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs contentView, which onCreateView has set by this point.
        initViews();
    }

    @Override
    public void onDestroy() {
        contentView = null;

        // resetMediaPlayer goes through stopRtspPlayer, which replaces the player, so the release
        // and listener clearing below act on that newly built player and drop its references to
        // this fragment.
        resetMediaPlayer();
        rtspPlayer.release(true);
        rtspPlayer.setOnVideoSizeChangedListener(null);
        rtspPlayer.setOnCompletionListener(null);
        rtspPlayer.setOnPreparedListener(null);
        rtspPlayer.setOnErrorListener(null);

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Remembered so that initViews can start playback for a page that became visible before
        // its view existed.
        isViewVisible = visible;

        if (visible && getView() != null) {
            // Starts only when the view exists and the player is idle and not waiting for a tap; a
            // visible but busy fragment is left as it is. A hidden fragment, or a visible one with
            // no view yet, is reset.
            if (!isPreparing && !isBuffering && !rtspPlayer.isPlaying() && !isTapToReconnectEnabled) {
                isDataFetched = true;
                fetchAddressAndPlay();
            }
        } else {
            resetMediaPlayer();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The intent is built before super.onCancel so deviceNumber is attached whatever the
        // superclass does.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_POSITION, deviceNumber);

        super.onCancel(dialog);
        // Reports deviceNumber to the target fragment with RESULT_CANCELED; a target fragment must
        // be set before the dialog is cancelled.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Buffering and preparing hold only while this instance's own player is in that state: a
        // recreated fragment has a new, idle player that starts the stream again.
        isBuffering = isBuffering && savedInstanceState.getBoolean("isBuffering");
        isPreparing = isPreparing && savedInstanceState.getBoolean("isPreparing");
        isTakePictureActive = savedInstanceState.getBoolean("isTakePictureActive");
        isTapToReconnectEnabled = savedInstanceState.getBoolean("isTapToReconnectEnabled");
    }

    //get data from fragment arguments
    private void initData() {
        // getArguments must be non-null; a missing "camera" leaves camera null and later URI
        // building fails.
        camera = (Camera) getArguments().getSerializable("camera");
        isDialog = getArguments().getBoolean("isDialog");
        deviceNumber = getArguments().getInt("deviceNumber");
        centralName = getArguments().getString("centralName");
    }

    /**
     * Called from onCreate and again by stopRtspPlayer, so every new player gets the same four
     * listeners.
     */
    private void initPlayer() {
        rtspPlayer = new RtspVideoViewControl();

        rtspPlayer.setOnErrorListener((player, what, extra) -> {
            showReconnect();
            return false;
        });

        rtspPlayer.setOnCompletionListener((player) -> {
            showReconnect();
        });

        // Relies on the size callback arriving before prepare. If prepare comes first with no
        // size, the stream is stopped and the reconnect overlay shown; with a size, the video is
        // revealed.
        rtspPlayer.setOnPreparedListener((player) -> {
            if (!isVideoPrepared) {
                stopRtspPlayer();
                showReconnect();
            } else {
                showVideoView();
            }
        });

        rtspPlayer.setOnVideoSizeChangedListener((mp, width, height, sar_num, sar_den) -> {
            // A zero width or height marks the stream unprepared without changing the overlay
            // size.
            if (width != 0 && height != 0) {
                isVideoPrepared = true;
                videoSize.set(width, height);
                // Keeps the problem overlay the same size as the rendered video.
                adjustProblemWrapper();
            } else {
                isVideoPrepared = false;
            }
        });
    }

    private void initViews() {
        blinkView = contentView.findViewById(R.id.v_blink);
        bufferingView = contentView.findViewById(R.id.pb_buffering);
        videoContainerView = contentView.findViewById(R.id.fl_wrapper);
        problemView = contentView.findViewById(R.id.l_problem);
        problemWrapperView = contentView.findViewById(R.id.l_problem_wrapper);
        connectionLostView = contentView.findViewById(R.id.tv_connection_lost);
        internetLostView = contentView.findViewById(R.id.tv_internet_lost);
        controlsView = contentView.findViewById(R.id.rl_controls);
        takePictureView = contentView.findViewById(R.id.iv_picture);
        fullscreenView = contentView.findViewById(R.id.iv_fullscreen);

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        videoView = contentView.findViewById(R.id.video_view);

        setupProblemAndBuffering();
        setupVideoView();

        // A retained player may still be playing after rotation, so the button's state follows it.
        setTakePictureActive(rtspPlayer.isPlaying());

        videoContainerView.setOnClickListener(v -> onWrapperClick());

        fullscreenView.setOnClickListener(v -> onSwitchFullscreenClick());
        takePictureView.setOnClickListener(v -> onTakePictureClick());
        problemWrapperView.setOnClickListener(v -> onProblemWrapperClick());

        //fetch camera address and start the player if fragment is visible and the player is idle
        if (!isDataFetched && isViewVisible && !isPreparing && !isBuffering && !rtspPlayer.isPlaying() && !isTapToReconnectEnabled) {
            fetchAddressAndPlay();
        }
    }

    //adjusting problem view to match video view
    private void adjustProblemWrapper() {
        // Until a size is reported, the 125x100 default sets the aspect ratio.
        double videoWidth = videoSize.x;
        double videoHeight = videoSize.y;
        double containerWidth = videoContainerView.getWidth();
        double scale;

        if (isLandscape()) {
            double containerHeight = videoContainerView.getHeight();
            // Fits the video inside the container while keeping its aspect ratio: 1280x720 video
            // in a 1920x1200 container gives 0.5625 < 0.625, so scale = 1.5 and the wrapper becomes
            // 1920x1080.
            scale = videoHeight / videoWidth < containerHeight / containerWidth ? containerWidth / videoWidth : containerHeight / videoHeight;
        } else {
            // In portrait only the width is matched, so 1280x720 in a 1080-wide container gives
            // scale = 0.84375 and a 1080x607 wrapper.
            scale = containerWidth / videoWidth;
        }

        ViewGroup.LayoutParams params = problemWrapperView.getLayoutParams();
        params.width = (int) (scale * videoWidth);
        params.height = (int) (scale * videoHeight);
        problemWrapperView.setLayoutParams(params);
    }

    /**
     * Rebuilds the overlay state from the retained flags after a new view is created, for example
     * after rotation.
     */
    protected void setupProblemAndBuffering() {
        if (rtspPlayer.isPlaying()) {
            problemWrapperView.setVisibility(View.GONE);
            setTakePictureActive(true);
        } else {
            setTakePictureActive(false);
        }

        if (isBuffering || isPreparing) {

            bufferingView.setVisibility(View.VISIBLE);
        } else {
            if (isTapToReconnectEnabled) {
                // showReconnect resets the flags and then sets isTapToReconnectEnabled again, so
                // the saved state stays in place.
                showReconnect();
            }
        }
    }

    //set render when view is created
    protected void setupVideoView() {
        // Landscape wraps the video to its content, while portrait fits it to the parent width.
        int render = isLandscape() ? TextureRenderView.AR_ASPECT_WRAP_CONTENT : TextureRenderView.AR_ASPECT_FIT_PARENT;
        rtspPlayer.setRender(videoView, render);

        if (isDialog) {
            controlsView.setVisibility(View.GONE);
            // A dialog has no pager to send a visibility hint, so it marks itself visible, which
            // starts playback when the player is idle.
            setUserVisibleHint(true);
        }
    }

    //close dialog by clicking on video wrapper
    protected void onWrapperClick() {
        if (isDialog) {
            // getDialog is used only in dialog mode, where a dialog exists.
            getDialog().cancel();
        }
    }

    //set fullscreen landscape or portrait
    public void onSwitchFullscreenClick() {
        boolean isLandscape = isLandscape();
        // Toggles between sensor portrait and sensor landscape, so the device can still flip
        // within the chosen orientation.
        int orientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        parentActivity.setRequestedOrientation(orientation);
    }

    //make picture of current video frame
    protected void onTakePictureClick() {
        // Ignored while the button is dimmed, during a snapshot animation or when nothing is
        // playing.
        if (isTakePictureActive) {
            takePicture();
        }
    }

    //reconnect on problem button click
    protected void onProblemWrapperClick() {
        // Taps act only when the overlay shows the reconnect message, not while buffering.
        if (isTapToReconnectEnabled) {
            problemView.setVisibility(View.GONE);
            fetchAddressAndPlay();
        }
    }

    //change video state to initial
    private void resetMediaPlayer() {
        // The player is stopped first, then the flags cleared. Views are touched only when a view
        // exists, since this also runs from onDestroy and from setUserVisibleHint before the view
        // is created.
        stopRtspPlayer();
        isTapToReconnectEnabled = false;
        isPreparing = false;
        isBuffering = false;
        isFirstFrame = true;

        if (getView() != null) {
            // The wrapper stays visible with its message hidden, covering the video until
            // showVideoView hides it.
            problemWrapperView.setVisibility(View.VISIBLE);
            problemView.setVisibility(View.GONE);
            bufferingView.setVisibility(View.GONE);
            setTakePictureActive(false);
        }
    }

    private void setTakePictureActive(boolean active) {
        isTakePictureActive = active;
        // Dims the button to 15% opacity rather than hiding it.
        takePictureView.setAlpha(active ? 1f : 0.15f);
    }

    private void takePicture() {
        // Disabled until the 300 ms fade-out and 300 ms fade-in both end, so a second picture
        // cannot start mid-animation; then enabled only while the stream still plays.
        setTakePictureActive(false);

        // The name joins the central name, camera name and a millisecond timestamp in the device
        // locale, so quick shots get different names.
        String base = centralName + " - " + camera.getName();
        String fileName =
                base + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());

        // Get location to save the picture.
        path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PERFECTA");
        file = new File(path, fileName + ".jpg");

        // Without permission nothing is written now; file and path stay set for a later saveFile
        // call.
        if (ContextCompat.checkSelfPermission(parentActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            videoActivity.requestPermission();
        } else {
            saveFile();
        }

        //start animation to simulate take picture
        YoYo.with(Techniques.FadeOut)
                .duration(300)
                .onEnd(animator -> YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .onEnd(animator1 -> setTakePictureActive(rtspPlayer.isPlaying()))
                        .playOn(videoView))
                .playOn(videoView);
    }

    public void saveFile() {
        // Write the current frame to a JPG file
        if (file == null) {
            return;
        }

        FileOutputStream outputStream;

        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws and the failure toast is shown.
            path.mkdirs();
            outputStream = new FileOutputStream(file);

            Bitmap bitmap = rtspPlayer.getBitmap();
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();

            String successMessage = getString(R.string.camlib_picture_saved,
                    Environment.DIRECTORY_PICTURES + "/PERFECTA");
            Toast.makeText(parentActivity, successMessage, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(parentActivity, R.string.camlib_picture_save_failure, Toast.LENGTH_SHORT).show();
        }

        // Cleared on success and on failure, so a repeated call returns early until another
        // picture is taken.
        path = null;
        file = null;
    }

    //show reconnect button and some description
    private void showReconnect() {
        // Resetting also stops and replaces the player, so nothing keeps streaming behind the
        // overlay.
        resetMediaPlayer();

        // Lets the screen turn off while the stream is down.
        parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean isOnline = isOnline();
        // Online means the camera connection failed; offline means the device has no network.
        // INVISIBLE keeps the hidden text's space in the layout.
        connectionLostView.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);
        internetLostView.setVisibility(isOnline ? View.INVISIBLE : View.VISIBLE);
        bufferingView.setVisibility(View.GONE);
        problemView.setVisibility(View.VISIBLE);

        // Set last because resetMediaPlayer above clears it.
        isTapToReconnectEnabled = true;
    }

    //show video view
    private void showVideoView() {
        // Called from the prepared listener only once a nonzero size has marked the video
        // prepared.
        isDataSourceSet = true;
        setTakePictureActive(true);

        problemWrapperView.setVisibility(View.GONE);
        bufferingView.setVisibility(View.GONE);
        isPreparing = false;
        isFirstFrame = false;
        isBuffering = false;
    }

    private boolean isOnline() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    //set fullscreen controls visible
    public void showFullscreenControls() {
        controlsView.setVisibility(View.VISIBLE);
        // The resting position is recorded before the slide-in moves the view, so hiding can put
        // it back.
        controlsView.getLocationOnScreen(location);
        YoYo.with(Techniques.SlideInUp)
                .duration(200)
                .playOn(controlsView);
    }

    //set fullscreen controls invisible
    public void hideFullscreenControls() {
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .onEnd(animator -> {
                    // The slide-out leaves the view displaced, so the recorded coordinates are
                    // restored before hiding it.
                    controlsView.setX(location[0]);
                    controlsView.setY(location[1]);
                    controlsView.setVisibility(View.INVISIBLE);

                })
                .playOn(controlsView);
    }

    //get rtsp uri to video player
    private Uri getRtspUri() {
        StringBuilder address = new StringBuilder("rtsp://");

        // Credentials are added only when both login and password are non-empty; otherwise the URI
        // has no user part.
        if (camera.getLogin() != null && !camera.getLogin().isEmpty()
                && camera.getPassword() != null && !camera.getPassword().isEmpty()) {
            address.append(Uri.encode(camera.getLogin()));
            address.append(":");
            address.append(Uri.encode(camera.getPassword()));
            address.append("@");
        }

        if (camera.getUseCentralAddress()) {
            // centralIp is set by the callback just before startRtspPlayer, so this branch uses
            // the newest IP.
            address.append(centralIp);
        } else {
            address.append(camera.getAddress());
        }

        address.append(":");
        address.append(camera.getPort());
        address.append("/");
        address.append(camera.getPath());

        Uri uri = Uri.parse(address.toString());
        // credentials are left out of the log
        String userInfo = uri.getEncodedUserInfo();
        // Removes the encoded "user:password@" part from the logged text; the returned URI keeps
        // it.
        String loggedUri = userInfo != null ? uri.toString().replace(userInfo + "@", "") : uri.toString();
        Log.d(TAG, "Build camera \"" + camera.getName() + "\" URI: " + loggedUri);

        return uri;
    }

    //fetch central IP if needed and start playing rtsp uri
    private void fetchAddressAndPlay() {
        // Clearing the tap flag and setting preparing first stops a second fetch from visibility
        // changes while the IP or stream is pending.
        isTapToReconnectEnabled = false;
        isPreparing = true;

        // Guarded because this can run before the views have been looked up.
        if (bufferingView != null) {
            bufferingView.setVisibility(View.VISIBLE);
        }

        if (camera.getUseCentralAddress()) {

            // A new callback is registered on each fetch; playback starts only when the activity
            // calls it.
            videoActivity.addOnIpOneTimeCallback(ip -> {
                centralIp = ip;
                startRtspPlayer();
            });
        } else {
            startRtspPlayer();
        }
    }

    private void startRtspPlayer() {
        // A playing stream is left alone, so repeated starts do not reopen it.
        if (rtspPlayer.isPlaying()) {
            return;
        }

        // The render view is set again because stopRtspPlayer may have replaced videoView since
        // the last setup.
        int render = isLandscape() ? TextureRenderView.AR_ASPECT_WRAP_CONTENT : TextureRenderView.AR_ASPECT_FIT_PARENT;
        rtspPlayer.setRender(videoView, render);
        rtspPlayer.setVideoPath(getRtspUri().toString());
        rtspPlayer.start();
    }

    //release the player and replace the render view with a fresh one
    private void stopRtspPlayer() {

        if (rtspPlayer != null) {

            // Cleared so the next player must report a size again before it counts as prepared.
            isVideoPrepared = false;
            rtspPlayer.release(true);
            rtspPlayer = null;
            initPlayer();

            if (videoView != null) {
                // The new view takes the old one's place in the same parent.
                ViewGroup parent = (ViewGroup) videoView.getView().getParent();
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                parent.removeView(videoView);

                videoView = null;
                TextureRenderView textureRenderView = new TextureRenderView(getContext());
                textureRenderView.setLayoutParams(layoutParams);
                // Reuses the layout id so initViews and findViewById still find the video view
                // after a swap.
                textureRenderView.setId(R.id.video_view);
                // Index 0 draws the video beneath the overlays that are its siblings in the
                // container.
                parent.addView(textureRenderView, 0);

                videoView = textureRenderView;
            }
        }
    }
}
