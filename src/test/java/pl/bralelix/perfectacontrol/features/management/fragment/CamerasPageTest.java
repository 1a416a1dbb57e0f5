package pl.bralelix.perfectacontrol.features.management.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.ModifyCentralActivity_;
import pl.bralelix.perfectacontrol.widget.ReorderItemTouchHelperCallback;

/** The cameras page of the central editor. */
public class CamerasPageTest extends AppTest {

    static final String MAC = "0011AABBCCDD";

    /** Runs the main looper (and lets other threads work) until the condition holds, 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    Central storeCentral(String name, String mac, String... cameras) throws Exception {
        Central central = new Central(null, 0L, name, mac, "1234567890ABCDEF", "1234", 0);
        db.getCentralsDao().create(central);
        List<Camera> list = new ArrayList<>();
        for (String cameraName : cameras) {
            Camera camera = new Camera();
            camera.setName(cameraName);
            camera.setAddress("192.0.2.1");
            camera.setPort(554);
            camera.setPath("live");
            list.add(camera);
        }
        db.getCameraDao().createOrUpdateCamerasForCentral(list, central);
        return central;
    }

    /** The modify screen of the central, on its cameras page. */
    static CamerasConfigFragment_ openCamerasPage(ModifyCentralActivity_ activity) throws InterruptedException {
        activity.goToPage(2);
        waitFor(() -> activity.getFragmentAtPosition(2) != null && activity.getFragmentAtPosition(2).getView() != null);
        return (CamerasConfigFragment_) activity.getFragmentAtPosition(2);
    }

    ModifyCentralActivity_ modify(Central central) {
        return Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app).centralId(central.getId()).get()).setup().get();
    }

    static DialogFragment dialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static void fill(DialogFragment dialog, int field, String text) {
        ((EditText) dialog.getView().findViewById(field)).setText(text);
    }

    static List<String> rows(CamerasConfigFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /** The page's own drag callback, as its ItemTouchHelper calls it. */
    static ReorderItemTouchHelperCallback dragCallback(RecyclerView list) throws ReflectiveOperationException {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ReorderItemTouchHelperCallback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no drag helper");
    }

    @Test
    public void addEditRemoveAndReorderAreSavedWithTheCentral() throws Exception {
        Central central = storeCentral("Home", MAC, "Gate", "Yard");
        ModifyCentralActivity_ activity = modify(central);
        CamerasConfigFragment_ page = openCamerasPage(activity);
        assertEquals(List.of("Gate", "Yard"), rows(page));

        page.getView().findViewById(R.id.fab_add_manually).performClick();
        DialogFragment details = dialog(activity);
        fill(details, R.id.et_camera_name, "Garden");
        fill(details, R.id.et_camera_address, "192.0.2.7");
        fill(details, R.id.et_camera_port, "8554");
        fill(details, R.id.et_camera_path, "stream/main?channel=1");
        details.getView().findViewById(R.id.bt_positive).performClick();
        assertEquals(List.of("Gate", "Yard", "Garden"), rows(page));

        RecyclerView list = page.getView().findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        details = dialog(activity);
        assertEquals("Gate", ((EditText) details.getView().findViewById(R.id.et_camera_name)).getText().toString());
        fill(details, R.id.et_camera_name, "Front gate");
        details.getView().findViewById(R.id.bt_positive).performClick();
        assertEquals(List.of("Front gate", "Yard", "Garden"), rows(page));

        list.getChildAt(1).findViewById(android.R.id.icon).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Front gate", "Garden"), rows(page));

        ReorderItemTouchHelperCallback drag = dragCallback(list);
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, list.findViewHolderForAdapterPosition(1));
        assertEquals(List.of("Garden", "Front gate"), rows(page));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(activity::isFinishing);
        List<String> saved = new ArrayList<>();
        for (Camera camera : db.getCentralsDao().queryForId(central.getId()).getCameras()) {
            saved.add(camera.getName() + " " + camera.getNumber() + " " + camera.getPort() + " " + camera.getPath());
        }
        assertEquals(List.of("Garden 0 8554 stream/main?channel=1", "Front gate 1 554 live"), saved);
    }
}
