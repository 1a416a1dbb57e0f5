/*
 * Builds a grid of RTSP video tiles at runtime inside the inflated ConstraintLayout, with an
 * optional text line under the first tile showing the stream address. The camera count picks a
 * fixed set of one, seven or eight tiles, and players fill the first ones. Arguments made by
 * createArgs are read in onCreate. onCreateView then has createComponentsAndAddToLayout plan each
 * tile's anchors as FrameConstraints, partly through addTwoFramesInARow, and attach each tile
 * through createFrameAndAddToLayout before adding a player to each tile that has a camera. Players
 * are kept in playerViews in tile order, so onConfigurationChanged can resize the first tile and
 * its player, and onPause and onDestroy release them all. Orientation is forced through
 * setRequestedOrientation(boolean), which drives a small sensor state machine in sensorEvent and
 * sensorActions that hands orientation back to the system once the device has been turned into the
 * forced orientation and then away from it.
 */
package pl.bralelix.android.rtsp.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;

import pl.bralelix.android.rtsp.model.AbstractCamera;
import pl.bralelix.android.rtsp.view.RtspPlayerView;
import pl.bralelix.android.rtsp.widget.RtspPlayerController;
import pl.bralelix.android.rtsp.widget.ZoomLayout;
import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.databinding.FVideoStreamBinding;

/**
 * Implements FullScreenController so the first player's controller can call back into
 * setRequestedOrientation(boolean); subclasses supply the starting orientation and the click
 * action of each tile.
 */
public abstract class VideoStreamFragment extends Fragment implements RtspPlayerController.FullScreenController {

    /**
     * Bundle keys written by createArgs and read back in onCreate; a boolean missing from the
     * bundle reads as false.
     */
    protected static final String ARG_CAMERAS = "CAMERAS";
    protected static final String ARG_MODE_PLAY_AUDIO = "AUDIO";
    protected static final String ARG_MODE_ENABLE_FULLSCREEN = "FULLSCREEN";
    protected static final String ARG_MODE_SHOW_LABEL = "LABEL";
    private static final String TAG = "VideoStreamFragment";
    /**
     * Frame ids in tile order; their count of eight caps the grid, with the even layout using
     * indexes 0 to 7 and the odd one 0 to 6.
     */
    private static final int[] FRAME_IDS = {
            R.id.video_frame_0,
            R.id.video_frame_1,
            R.id.video_frame_2,
            R.id.video_frame_3,
            R.id.video_frame_4,
            R.id.video_frame_5,
            R.id.video_frame_6,
            R.id.video_frame_7
    };
    /**
     * One player id per tile position; the player made for tile i is given PLAYER_IDS[i].
     */
    private static final int[] PLAYER_IDS = {
            R.id.video_player_0,
            R.id.video_player_1,
            R.id.video_player_2,
            R.id.video_player_3,
            R.id.video_player_4,
            R.id.video_player_5,
            R.id.video_player_6,
            R.id.video_player_7,
    };
    /**
     * Cameras in tile order: camera i goes into tile i, and any camera beyond the number of tiles
     * built is not shown.
     */
    private ArrayList<AbstractCamera> cameras;
    /**
     * Passed unchanged to every player made.
     */
    private boolean playAudio;
    /**
     * When set, camera tiles are built as ZoomLayout and the first player gets a controller wired
     * back to this fragment.
     */
    private boolean enableFullScreen;

    /**
     * When set, a text line under the first tile shows the last stream address a player reported.
     */
    private boolean showLabel;
    /**
     * Null until the label is built, so an address reported before then is only stored in
     * labelValue.
     */
    private TextView urlLabel = null;
    /**
     * Last masked stream address; it outlives the view, so a label built in a later onCreateView
     * starts with it rather than empty.
     */
    private String labelValue = "";
    /**
     * Set in onCreateView; every tile and the label are added to its constraintLayout.
     */
    private FVideoStreamBinding binding;
    /**
     * Made on the first setRequestedOrientation(boolean) call and only re-enabled after that;
     * disabled in onDestroy.
     */
    private OrientationEventListener sensorEvent;
    /**
     * Current step of the orientation state machine; null means nothing to watch and makes the
     * listener ignore every reading.
     */
    private SensorStateChangeActions sensorActions;
    /**
     * Players in the order their tiles were built, so index 0 is the first tile's player whenever
     * there is at least one camera.
     */
    private final ArrayList<RtspPlayerView> playerViews = new ArrayList<>();

    /**
     * Packs the four settings under the ARG_ keys; putParcelableArrayList only accepts the list
     * because AbstractCamera is Parcelable.
     */
    public static Bundle createArgs(ArrayList<AbstractCamera> cameras,
                                    boolean playAudio,
                                    boolean enableFullScreen,
                                    boolean showLabel) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_CAMERAS, cameras);
        args.putBoolean(ARG_MODE_PLAY_AUDIO, playAudio);
        args.putBoolean(ARG_MODE_ENABLE_FULLSCREEN, enableFullScreen);
        args.putBoolean(ARG_MODE_SHOW_LABEL, showLabel);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            cameras = getArguments().getParcelableArrayList(ARG_CAMERAS);
            playAudio = getArguments().getBoolean(ARG_MODE_PLAY_AUDIO);
            enableFullScreen = getArguments().getBoolean(ARG_MODE_ENABLE_FULLSCREEN);
            showLabel = getArguments().getBoolean(ARG_MODE_SHOW_LABEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager attaches the
        // returned root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.f_video_stream, container, false);
        // A view made again (e.g. back from the back stack) gets new players in place of the old.
        playerViews.clear();
        // With no cameras neither tiles nor the label are built, leaving the bare layout.
        if (cameras.size() > 0) {
            // A reflection failure in createFrameAndAddToLayout is only logged; tiles attached
            // before it stay in place, and the rest of the grid and the label are not built.
            try {
                createComponentsAndAddToLayout();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass picks the starting orientation; the call also starts or re-enables the
        // sensor listener.
        setRequestedOrientation(isLandscape());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Only the first tile is changed: in landscape its bottom is tied to the parent bottom and
        // its ratio dropped, so its height runs from its top to the bottom of the screen; in
        // portrait a 720 px-wide tile goes back to about 405 px high.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(binding.constraintLayout);
        if (isLandscape) {
            constraintSet.connect(
                    FRAME_IDS[0],
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
            );
            // Remove aspect ratio for full screen mode
            constraintSet.setDimensionRatio(FRAME_IDS[0], null);
        } else {
            // Remove connection from BOTTOM to bring back aspect ratio
            constraintSet.clear(
                    FRAME_IDS[0],
                    ConstraintSet.BOTTOM
            );
            // Bring back aspect ratio
            constraintSet.setDimensionRatio(FRAME_IDS[0], "H,16:9");
        }
        constraintSet.applyTo(binding.constraintLayout);

        // Only the first player is told; with no cameras the list is empty and nothing is called.
        if (playerViews.size() > 0) {
            playerViews.get(0).setFullScreen(isLandscape);
        }
    }

    @Override
    public void onPause() {
        // onPause always comes before onDestroy, so in a full teardown releasePlayer runs twice on
        // each player and has to cope with that.
        for (RtspPlayerView view : playerViews) {
            view.releasePlayer();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        for (RtspPlayerView view : playerViews) {
            view.releasePlayer();
        }
        // The listener exists only once setRequestedOrientation(boolean) has run.
        if (sensorEvent != null) {
            sensorEvent.disable();
        }
        super.onDestroy();
    }

    /**
     * Called from onViewCreated and, as the FullScreenController callback, by the first player's
     * controller. Landscape uses the sensor variant so both landscape sides are allowed, while
     * portrait is fixed upright. The watch state is set before the listener is made or enabled, so
     * its readings are judged against the new request.
     */
    @Override
    public void setRequestedOrientation(boolean landscape) {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            sensorActions = SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorActions = SensorStateChangeActions.WATCH_FOR_PORTRAIT_CHANGES;
        }

        // A listener that gave orientation back has disabled itself, so later calls only re-enable
        // it.
        if (sensorEvent == null) {
            initialiseSensor();
        } else {
            sensorEvent.enable();
        }
    }

    /**
     * Does nothing while the fragment has no activity.
     */
    private void setRequestedOrientation(int orientation) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Readings are degrees clockwise from upright, 0 to 359, or -1 (ORIENTATION_UNKNOWN) when the
     * device lies flat, which falls in none of the ranges below and so leaves the state as it is.
     */
    private void initialiseSensor() {
        sensorEvent = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (sensorActions == null) {
                    return;
                }

                // Forced landscape: once the device is actually held sideways (60–120 or 240–300
                // degrees), the next step waits for it to come back upright; a reading of 90
                // followed later by 10 releases the request.
                if (sensorActions == SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES
                        && (rotation >= 60 && rotation <= 120
                        || rotation >= 240 && rotation <= 300)) {

                    sensorActions = SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD;
                } else if (sensorActions == SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD
                        && (rotation >= 0 && rotation <= 40 || rotation >= 320)) {

                    // The device is back near upright (0–40 or ≥320), so the forced landscape is
                    // released and listening stops.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // The state is cleared before the listener is disabled, so any reading still
                    // delivered returns early.
                    sensorActions = null;
                    sensorEvent.disable();
                } else if (sensorActions == SensorStateChangeActions.WATCH_FOR_PORTRAIT_CHANGES
                        && (rotation >= 300 && rotation <= 359
                        || rotation >= 0 && rotation <= 45)) {

                    // Forced portrait: a reading near upright (300–359 or 0–45) shows the device
                    // matches, and the next step waits for it to be turned sideways.
                    sensorActions = SensorStateChangeActions.SWITCH_FROM_PORTRAIT_TO_STANDARD;
                } else if (sensorActions == SensorStateChangeActions.SWITCH_FROM_PORTRAIT_TO_STANDARD
                        && (rotation <= 300 && rotation >= 240
                        || rotation <= 130 && rotation >= 60)) {

                    // Reached when a device confirmed upright turns to 60–130 or 240–300 degrees,
                    // so 20 followed by 270 gives orientation back to the system, which may then
                    // rotate the screen with the device.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    sensorActions = null;
                    sensorEvent.disable();
                }
            }
        };
        // Enabled at once because this only runs from setRequestedOrientation(boolean), after the
        // watch state is set.
        sensorEvent.enable();
    }

    /**
     * Plans every tile first, then builds them in plan order. One camera gives a single full-width
     * tile; three or five give that tile plus three rows of two, seven tiles in all; any other
     * count gives four rows of two, eight tiles. Tiles past the camera count stay as empty plain
     * frames with no player.
     */
    private void createComponentsAndAddToLayout() throws ReflectiveOperationException {
        ArrayList<FrameConstraints> frameConstraints = new ArrayList<>();

        // Base layout
        if (cameras.size() % 2 != 0 && cameras.size() < 6) {
            frameConstraints.add(
                    new FrameConstraints(
                            FRAME_IDS[0],
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.START,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.END
                    )
            );

            // Row (1,2) hangs from tile 0; i = 2 then gives row (3,4) under tiles 1 and 2, and i =
            // 3 gives row (5,6) under tiles 3 and 4.
            if (cameras.size() > 1) {
                addTwoFramesInARow(
                        frameConstraints,
                        1,
                        2,
                        FRAME_IDS[0],
                        ConstraintSet.BOTTOM,
                        FRAME_IDS[0],
                        ConstraintSet.BOTTOM
                );

                for (int i = 2; i < 4; i++) {
                    int firstFrameIdIndex = (i * 2) - 1;
                    int secondFrameIdIndex = firstFrameIdIndex + 1;

                    addTwoFramesInARow(
                            frameConstraints,
                            firstFrameIdIndex,
                            secondFrameIdIndex,
                            FRAME_IDS[firstFrameIdIndex - 2],
                            ConstraintSet.BOTTOM,
                            FRAME_IDS[secondFrameIdIndex - 2],
                            ConstraintSet.BOTTOM
                    );
                }
            }
        } else {
            // The first row hangs from the parent top.
            addTwoFramesInARow(
                    frameConstraints,
                    0,
                    1,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
            );

            // i = 1, 2 and 3 give rows (2,3), (4,5) and (6,7), each tile hanging from the tile two
            // ids above it in the same column.
            for (int i = 1; i < 4; i++) {
                int firstFrameIdIndex = i * 2;
                int secondFrameIdIndex = firstFrameIdIndex + 1;

                addTwoFramesInARow(
                        frameConstraints,
                        firstFrameIdIndex,
                        secondFrameIdIndex,
                        FRAME_IDS[firstFrameIdIndex - 2],
                        ConstraintSet.BOTTOM,
                        FRAME_IDS[secondFrameIdIndex - 2],
                        ConstraintSet.BOTTOM
                );
            }
        }

        // A frame is built for every planned tile, but a ZoomLayout and a player only where a
        // camera exists, so with two cameras tiles 2 to 7 stay empty.
        for (int i = 0; i < frameConstraints.size(); i++) {
            FrameLayout frameLayout = createFrameAndAddToLayout(
                    enableFullScreen && i < cameras.size() ? ZoomLayout.class : FrameLayout.class,
                    frameConstraints.get(i)
            );

            // Holds the player alone so its ratio can change per tile without touching the grid
            // constraints; it is added to the frame only for camera tiles.
            ConstraintLayout playerLayout = new ConstraintLayout(getContext());
            playerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            if (i < cameras.size()) {
                AbstractCamera camera = cameras.get(i);

                // Each tile's own id from PLAYER_IDS keeps players apart, since the constraint
                // sets below look the player up by getId().
                final RtspPlayerView playerView = RtspPlayerView.newInstance(
                        getContext(),
                        PLAYER_IDS[i],
                        camera,
                        playAudio
                );
                playerView.setVideoChangedListener(
                        new RtspPlayerView.VideoChangedListener() {
                            @Override
                            public void onVideoURIChanged(String streamUri) {
                                if (showLabel) {
                                    // Hide the password part of the stream uri
                                    labelValue = streamUri.replaceFirst(":[^:]+@", ":***@");
                                    if (urlLabel != null) {
                                        urlLabel.setText(MessageFormat.format(
                                                getString(R.string.Stream),
                                                labelValue
                                        ));
                                    }
                                }
                            }

                            @Override
                            public void onVideoSizeChanged(final int width, final int height) {
                                // Each listener captures the playerLayout of its own loop pass, so
                                // it changes only its own tile. The ratio is width over height as
                                // a decimal: 1280×720 gives about 1.78, which replaces the
                                // starting 16:9 and letterboxes the player inside its tile.
                                ConstraintSet playerViewConstraint = new ConstraintSet();
                                playerViewConstraint.clone(playerLayout);
                                playerViewConstraint.setDimensionRatio(
                                        playerView.getId(),
                                        String.valueOf((float) width / (float) height)
                                );
                                playerViewConstraint.applyTo(playerLayout);
                            }
                        }
                );
                // Added in tile order, so the first tile's player is index 0.
                playerViews.add(playerView);
                playerLayout.addView(playerView);

                // All four sides are tied to playerLayout and both sizes are MATCH_CONSTRAINT, so
                // the ratio alone sets the largest box that fits the tile, centred in it.
                ConstraintSet playerViewConstraint = new ConstraintSet();
                playerViewConstraint.clone(playerLayout);
                playerViewConstraint.constrainWidth(
                        playerView.getId(),
                        ConstraintSet.MATCH_CONSTRAINT
                );
                playerViewConstraint.constrainHeight(
                        playerView.getId(),
                        ConstraintSet.MATCH_CONSTRAINT
                );
                playerViewConstraint.connect(
                        playerView.getId(),
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                );
                playerViewConstraint.connect(
                        playerView.getId(),
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP
                );
                playerViewConstraint.connect(
                        playerView.getId(),
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END
                );
                playerViewConstraint.connect(
                        playerView.getId(),
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                );
                playerViewConstraint.setDimensionRatio(
                        playerView.getId(),
                        "H,16:9" // Initial video ratio until video size will be known
                );
                playerViewConstraint.applyTo(playerLayout);

                // This colour shows in the frame's 1 px padding and around a letterboxed player.
                frameLayout.setBackgroundColor(getResources().getColor(
                        R.color.video_background_playing)
                );

                frameLayout.addView(playerLayout);
                // Added after playerLayout, so the animation draws on top of the player.
                frameLayout.addView(playerView.getPlayerAnimationView()); // Show loading animation

                // The subclass decides what a tap on this camera's tile does.
                setVideoFrameOnClickListener(frameLayout, camera);

                //If enableFullScreen is true, pass controller to the first video
                if (i == 0 && enableFullScreen) {
                    // Tile 0 is also the tile onConfigurationChanged stretches in landscape.
                    playerView.addPlayerController(frameLayout, this);
                }
            }
        }

        // The label frame spans the parent width under tile 0 and takes the height of its text; an
        // UNSET bottom and a null ratio make createFrameAndAddToLayout skip both.
        if (showLabel) {
            FrameConstraints frameConstraint = new FrameConstraints(
                    R.id.video_label_frame,
                    ConstraintSet.MATCH_CONSTRAINT,
                    ConstraintSet.WRAP_CONTENT,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    FRAME_IDS[0],
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    ConstraintLayout.LayoutParams.UNSET,
                    ConstraintLayout.LayoutParams.UNSET,
                    null
            );
            FrameLayout frameLayout = createFrameAndAddToLayout(
                    FrameLayout.class,
                    frameConstraint
            );
            urlLabel = new TextView(getContext());
            urlLabel.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            // labelValue may already hold an address from an earlier view or from a player that
            // reported before this label existed.
            urlLabel.setText(MessageFormat.format(getString(R.string.Stream), labelValue));
            urlLabel.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            frameLayout.addView(urlLabel);
        }
    }

    /**
     * Adds two tiles that share a row. The first runs from the parent start to the second's start
     * and the second from the first's end to the parent end, a horizontal chain that splits the
     * width in two: 1080 px gives two 540 px tiles, each about 304 px high by the 16:9 ratio. Each
     * tile's top goes to the given id and side.
     */
    private void addTwoFramesInARow(ArrayList<FrameConstraints> frameConstraints,
                                   int firstFrameIdIndex,
                                   int secondFrameIdIndex,
                                   int firstFrameTopConstraintId,
                                   int firstFrameTopConstraintSide,
                                   int secondFrameTopConstraintId,
                                   int secondFrameTopConstraintSide) {
        frameConstraints.add(
                new FrameConstraints(
                        FRAME_IDS[firstFrameIdIndex],
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START,
                        firstFrameTopConstraintId,
                        firstFrameTopConstraintSide,
                        FRAME_IDS[secondFrameIdIndex],
                        ConstraintSet.START
                )
        );

        frameConstraints.add(
                new FrameConstraints(
                        FRAME_IDS[secondFrameIdIndex],
                        FRAME_IDS[firstFrameIdIndex],
                        ConstraintSet.END,
                        secondFrameTopConstraintId,
                        secondFrameTopConstraintSide,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END
                )
        );
    }

    /**
     * Makes a frame of the given class through its Context constructor, so any class passed must
     * declare one; reflection failures go to the caller. The frame is added before the layout is
     * cloned, so the set carries it along with every frame attached earlier, and applyTo places it
     * while keeping those frames' constraints.
     */
    private FrameLayout createFrameAndAddToLayout(Class<? extends FrameLayout> frameLayoutClass,
                                                  FrameConstraints frameConstraint)
            throws ReflectiveOperationException {
        FrameLayout frameLayout = frameLayoutClass.getDeclaredConstructor(Context.class).newInstance(getContext());
        final int id = frameConstraint.id;
        frameLayout.setId(id);
        // The 1 px inset on every side leaves an edge inside the tile where the frame's own
        // background shows.
        frameLayout.setPadding(
                1,
                1,
                1,
                1
        );
        binding.constraintLayout.addView(frameLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(binding.constraintLayout);
        constraintSet.constrainWidth(id, frameConstraint.width);
        constraintSet.constrainHeight(id, frameConstraint.height);
        constraintSet.connect(
                id,
                ConstraintSet.START,
                frameConstraint.startToId,
                frameConstraint.start
        );
        constraintSet.connect(
                id,
                ConstraintSet.TOP,
                frameConstraint.topToId,
                frameConstraint.top
        );
        constraintSet.connect(
                id,
                ConstraintSet.END,
                frameConstraint.endToId,
                frameConstraint.end
        );
        // Default tiles leave the bottom free so that their ratio sets the height.
        if (frameConstraint.bottom != ConstraintLayout.LayoutParams.UNSET) {
            constraintSet.connect(
                    id,
                    ConstraintSet.BOTTOM,
                    frameConstraint.bottomToId,
                    frameConstraint.bottom
            );
        }
        // The label's plan has no ratio, so its height comes from WRAP_CONTENT alone.
        if (frameConstraint.ratio != null) {
            constraintSet.setDimensionRatio(id, frameConstraint.ratio);
        }
        constraintSet.applyTo(binding.constraintLayout);
        return frameLayout;
    }

    /**
     * Starting orientation, passed to setRequestedOrientation(boolean) once the view exists.
     */
    protected abstract boolean isLandscape();

    /**
     * Called once for each camera tile, with that tile's frame and camera.
     */
    protected abstract void setVideoFrameOnClickListener(FrameLayout frameLayout,
                                                         AbstractCamera camera);

    /**
     * Layout plan for one tile: its id, its width and height modes, a target id and side for each
     * of start, top, end and bottom, and an optional dimension ratio, which
     * createFrameAndAddToLayout turns into ConstraintSet calls. A bottom of UNSET means no bottom
     * link, and a null ratio means no ratio.
     */
    private static class FrameConstraints {
        final int id;
        /**
         * ConstraintSet size modes, such as MATCH_CONSTRAINT or WRAP_CONTENT.
         */
        final int width;
        final int height;
        /**
         * Each field ending in ToId names the view to anchor to, and the field after it names the
         * ConstraintSet side of that view.
         */
        final int startToId;
        final int start;
        final int topToId;
        final int top;
        final int endToId;
        final int end;
        final int bottomToId;
        final int bottom;
        final String ratio;

        /**
         * Default tile: width and height MATCH_CONSTRAINT. There is no bottom link,
         * and "H,16:9" derives the height from the width, so a 1080 px-wide tile is about 608 px
         * high.
         */
        FrameConstraints(int id,
                         int startToId,
                         int start,
                         int topToId,
                         int top,
                         int endToId,
                         int end) {
            this(
                    id,
                    ConstraintSet.MATCH_CONSTRAINT,
                    ConstraintSet.MATCH_CONSTRAINT,
                    startToId,
                    start,
                    topToId,
                    top,
                    endToId,
                    end,
                    ConstraintLayout.LayoutParams.UNSET,
                    ConstraintLayout.LayoutParams.UNSET,
                    "H,16:9"
            );
        }

        /**
         * Stores each value as given, with no checks.
         */
        FrameConstraints(int id,
                         int width,
                         int height,
                         int startToId,
                         int start,
                         int topToId,
                         int top,
                         int endToId,
                         int end,
                         int bottomToId,
                         int bottom,
                         String ratio) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.startToId = startToId;
            this.start = start;
            this.topToId = topToId;
            this.top = top;
            this.endToId = endToId;
            this.end = end;
            this.bottomToId = bottomToId;
            this.bottom = bottom;
            this.ratio = ratio;
        }
    }

    /**
     * Steps of the orientation listener: each WATCH state waits until the device matches the
     * forced orientation, then its SWITCH state waits until the device turns away before the
     * request is handed back.
     */
    private enum SensorStateChangeActions {
        WATCH_FOR_LANDSCAPE_CHANGES,
        SWITCH_FROM_LANDSCAPE_TO_STANDARD,
        WATCH_FOR_PORTRAIT_CHANGES,
        SWITCH_FROM_PORTRAIT_TO_STANDARD
    }
}
