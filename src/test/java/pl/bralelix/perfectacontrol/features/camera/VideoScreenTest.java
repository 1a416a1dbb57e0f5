/*
 * Drives the camera screen end to end under Robolectric: a main-screen row holding two cameras
 * opens the video screen, with one camera pointing at a local RTSP peer that serves the stream and
 * the other at a port where nothing listens. The helpers supply by hand what the emulated
 * framework needs from outside: surface creation, multi-finger touch events and a polling wait
 * that idles the main looper between checks. The single test then checks, in order, the loading
 * and error tiles, SD/HD switching, full screen with its orientation, pinch zoom, rebuilding the
 * grid's view and the release of the sensor listener when the screen is destroyed.
 */
package pl.bralelix.perfectacontrol.features.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

import pl.bralelix.android.rtsp.view.RtspPlayerView;
import pl.bralelix.onvifcamera.R;
import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import stubs.onvif.RtspPeer;

public class VideoScreenTest extends AppTest {

    private RtspPeer peer;

    @After
    public void tearDown() throws Exception {
        // Closes the peer created at the start of the test, so its port and threads are not
        // carried into the next test.
        peer.close();
    }

    /** Lets the players' threads and the main looper run until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs up to 250 rounds of a 20 ms sleep plus one main-looper idle, about 5 s in
        // all, and stops as soon as the condition holds. The condition is read once more for the
        // assertion, so a condition that turns true only on the last round still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static int closedPort() throws java.io.IOException {
        // Port 0 lets the system pick a free port. Try-with-resources closes the socket before the
        // number is used, so nothing listens there, and the Garden camera's connection fails and
        // its tile shows the error.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Camera camera(String name, int port, String path) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setAddress("127.0.0.1");
        camera.setPort(port);
        camera.setPath(path);
        // These are the same login and password the peer is built with, so the Gate camera's
        // credentials match.
        camera.setLogin("admin");
        camera.setPassword("p@ss word");
        return camera;
    }

    static void createSurface(RtspPlayerView player) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player).getFakeSurfaceHolder();
        // Calls surfaceCreated on every callback registered with the view's fake holder, as a real
        // surface would. The awaits that follow rely on the players having been handed this
        // surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static boolean errorShown(VideoActivity activity, int frame) {
        return activity.findViewById(frame).findViewById(R.id.player_error).isShown();
    }

    static boolean loaded(VideoActivity activity, int frame) {
        View loading = activity.findViewById(frame).findViewById(R.id.player_loading);
        // A tile in error never counts as loaded, because both the loading view and the error view
        // must be hidden.
        return !loading.isShown() && !errorShown(activity, frame);
    }

    /** Two fingers go down 200 px apart on the view and spread to 400, then 600 px. */
    static void pinch(View view) {
        // All four events share one down time. The second event carries pointer index 1 shifted
        // into the action's index bits. With a halfSpan of 100, the single first pointer sits at x
        // 300, and the two pointers then sit at 300 and 500.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, 100));
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        view.dispatchTouchEvent(fingers(time + 20, MotionEvent.ACTION_MOVE, 2, 200));
        view.dispatchTouchEvent(fingers(time + 40, MotionEvent.ACTION_MOVE, 2, 300));
    }

    static MotionEvent fingers(long time, int action, int count, float halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits halfSpan to the left of x 400 and pointer 1 halfSpan to the right,
            // both at y 100. For example, a halfSpan of 300 gives 100 and 700, a span of 600.
            coords[i].x = 400 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 100;
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0. The down time and the event time are both time.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void mainScreenRowOpensTheCentralsCamerasPlaying() throws Exception {
        peer = new RtspPeer("127.0.0.1", 0, "admin", "p@ss word");
        peer.addStream("/stream/main?channel=1", new RtspPeer.StreamSpec(1920, 1080, true));
        Central central = new Central(null, 0L, "Home", "0011AABBCCDD", "1234567890ABCDEF", "1234", 0);
        // The central is stored before the cameras, because the cameras are saved against it.
        db.getCentralsDao().create(central);
        db.getCameraDao().createOrUpdateCamerasForCentral(java.util.List.of(
                camera("Gate", peer.getPort(), "stream/main?channel=1"),
                camera("Garden", closedPort(), "stream/main?channel=1")), central);

        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Gives the sensor manager an accelerometer, so the screen's sensor listener can register;
        // the last assertion checks that no listener is left.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView list = main.findViewById(pl.bralelix.perfectacontrol.R.id.recycler_view);
        // Under Robolectric the click only records the started intent, so the video screen is
        // built from that intent by hand on the next lines.
        list.getChildAt(0).findViewById(pl.bralelix.perfectacontrol.R.id.video).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        ActivityController<VideoActivity_> screen = Robolectric.buildActivity(VideoActivity_.class, video).setup();
        VideoActivity activity = screen.get();
        assertEquals("Home", activity.getTitle().toString());

        RtspPlayerView first = activity.findViewById(R.id.video_player_0);
        createSurface(first);
        createSurface(activity.findViewById(R.id.video_player_1));
        // Gate must load from the peer, while Garden must show its error, because nothing listens
        // on its port.
        await(() -> loaded(activity, R.id.video_frame_0) && errorShown(activity, R.id.video_frame_1));

        // SD/HD: a new player asks for the stream again; full screen turns the screen.
        first.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The SD/HD and full-screen buttons are checked on the first player, which received the
        // touch just before.
        activity.findViewById(R.id.button_sd_hd).performClick();
        assertTrue(first.isStreamHD());
        // After switching to HD, the tile must load again from the peer before full screen is
        // tried.
        await(() -> loaded(activity, R.id.video_frame_0));
        activity.findViewById(R.id.button_fullscreen).performClick();
        assertTrue(first.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // A pinch zooms a camera's tile; a tile without a camera ignores it.
        pinch(activity.findViewById(R.id.video_frame_2));
        // The pinch on frame 2 goes first and must pass without effect, since that tile has no
        // camera; only the zoom of frame 0 is checked, through its player's scale.
        pinch(activity.findViewById(R.id.video_frame_0));
        assertTrue(first.getScaleX() > 1);

        // A grid whose view is made again turns its new first tile full screen; leaving stops the sensor.
        Fragment grid = activity.getSupportFragmentManager().findFragmentById(pl.bralelix.perfectacontrol.R.id.fragment);
        // Detaching and then attaching with commitNow destroys and rebuilds the fragment's view at
        // once, so player 0 is looked up again below.
        activity.getSupportFragmentManager().beginTransaction().detach(grid).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(grid).commitNow();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new view only goes full screen once the landscape configuration arrives.
        screen.configurationChange(landscape);
        assertTrue(((RtspPlayerView) activity.findViewById(R.id.video_player_0)).isFullScreen());
        screen.pause().stop().destroy();
        // An empty listener list after destroy shows the screen unregistered from the
        // accelerometer.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
