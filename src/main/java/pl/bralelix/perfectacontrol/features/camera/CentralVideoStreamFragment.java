/*
 * Extends the RTSP library's video grid with a click rule for tiles. Clicking a tile reorders the
 * camera list held in the fragment's arguments and asks VideoActivity to show a new grid with that
 * list, so the selected camera moves to the first tile. The hosting activity must be a
 * VideoActivity.
 */
package pl.bralelix.perfectacontrol.features.camera;

import android.content.res.Configuration;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.bralelix.android.rtsp.fragments.VideoStreamFragment;
import pl.bralelix.android.rtsp.model.AbstractCamera;

/**
 * The video grid of one central's cameras. Tapping a tile brings its camera to the first tile,
 * the one with the SD/HD and full-screen controls.
 */
public class CentralVideoStreamFragment extends VideoStreamFragment {

    public static CentralVideoStreamFragment newInstance(ArrayList<AbstractCamera> cameras) {
        CentralVideoStreamFragment fragment = new CentralVideoStreamFragment();
        // The three flags are passed to the library's createArgs as they stand.
        fragment.setArguments(createArgs(cameras, true, true, false));
        return fragment;
    }

    @Override
    protected boolean isLandscape() {
        // Read from the current configuration on each call, so it follows rotation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void setVideoFrameOnClickListener(FrameLayout frameLayout, AbstractCamera camera) {
        frameLayout.setOnClickListener(v -> {
            // The same list that is stored in this fragment's arguments; it is reordered in place
            // before being passed on.
            ArrayList<AbstractCamera> cameras = getArguments().getParcelableArrayList(ARG_CAMERAS);
            // A camera already first (index 0) or not found (-1) changes nothing. A click on C in
            // [A, B, C] gives [C, A, B].
            if (cameras.indexOf(camera) > 0) {
                cameras.remove(camera);
                cameras.add(0, camera);
                ((VideoActivity) requireActivity()).showCameras(cameras);
            }
        });
    }
}
