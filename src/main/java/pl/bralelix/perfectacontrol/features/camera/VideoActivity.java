/*
 * Shows the cameras of one central in a grid. On a first start, onCreate loads the central by the
 * centralId extra, sets the title to its name, wraps each of its cameras in a CentralCamera and
 * puts a CentralVideoStreamFragment in place. showCameras is also called back by that fragment to
 * replace the grid with a reordered list.
 */
package pl.bralelix.perfectacontrol.features.camera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import java.sql.SQLException;
import java.util.ArrayList;

import io.noties.debug.Debug;
import pl.bralelix.android.rtsp.model.AbstractCamera;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;

/**
 * The video screen: the cameras of one central, playing in a grid.
 */
@EActivity(R.layout.a_video)
public class VideoActivity extends AppCompatActivity {

    /**
     * Injected from the intent extra by AndroidAnnotations.
     */
    @Extra
    protected long centralId;
    @Extra
    protected boolean startedFromCentral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the FragmentManager restores the grid with its
        // own arguments, and loading again would throw away a reordered list.
        if (savedInstanceState == null) {
            showCameras(loadCameras());
        }
    }

    private ArrayList<AbstractCamera> loadCameras() {
        ArrayList<AbstractCamera> cameras = new ArrayList<>();
        // Every getHelper is matched by releaseHelper in finally, so the shared helper's use count
        // stays balanced even when the query fails.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            Central central = databaseHelper.getCentralsDao().queryForId(centralId);
            // If no central has this id, the list stays empty and the title is left unchanged.
            if (central != null) {
                setTitle(central.getName());
                // A camera that uses the central's address is reached at the host of the central's server setting.
                String server = new Prefs_(this).centralServerAddress().get();
                // Only the last colon and what follows it are cut off: "host:8080" gives "host",
                // "host" stays as it is, and "a:b:c" gives "a:b".
                String centralHost = server.contains(":") ? server.substring(0, server.lastIndexOf(':')) : server;
                for (Camera camera : central.getCameras()) {
                    cameras.add(new CentralCamera(camera, centralHost));
                }
            }
        } catch (SQLException e) {
            // Whatever cameras were added before the failure are kept and still shown.
            Debug.e(e, "Loading the central's cameras failed");
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Empty when the central is missing or the query failed; the grid is still shown.
        return cameras;
    }

    /**
     * Package-private so CentralVideoStreamFragment can call it; each call replaces the current
     * grid with a new fragment built from the given order.
     */
    void showCameras(ArrayList<AbstractCamera> cameras) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, CentralVideoStreamFragment.newInstance(cameras))
                .commit();
    }
}
