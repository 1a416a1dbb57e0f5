/*
 * Tests the cameras page, page 2 of the central editor's pager. It covers adding, editing,
 * removing and reordering cameras by hand, adding them from an ONVIF camera found on the network,
 * restoring a preview after the screen is recreated, and moving a camera to another central by QR
 * code. The static helpers open that page, wait for dialog fragments, fill and press them, and
 * read the list's rows as shown. Peers run on loopback: a stub ONVIF camera answers discovery and
 * login, and an RTSP peer serves the streams a preview plays. Changes stay on the page until the
 * editor's save action writes them with the central.
 */
package pl.bralelix.perfectacontrol.features.management.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.onvif.OnvifFragment;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifExternalDataDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifLoginDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifStreamsDialogFragment;
import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.ModifyCentralActivity_;
import pl.bralelix.perfectacontrol.features.management.QrCodeTest;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog;
import pl.bralelix.perfectacontrol.widget.ReorderItemTouchHelperCallback;
import stubs.onvif.OnvifCamera;
import stubs.onvif.RtspPeer;

/** The cameras page of the central editor. */
public class CamerasPageTest extends AppTest {

    /**
     * The MAC most stored centrals get; the second central in the QR test uses a different one, so
     * the two differ.
     */
    static final String MAC = "0011AABBCCDD";

    /**
     * Stores a central with a fixed code and user, then its cameras in the given order. All
     * cameras share one address, port 554 and path "live", so they differ only by name.
     */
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
        // goToPage makes the pager create the page. Waiting until both the fragment and its view
        // exist keeps tests from touching the page before it is built.
        activity.goToPage(2);
        waitFor(() -> activity.getFragmentAtPosition(2) != null && activity.getFragmentAtPosition(2).getView() != null);
        return (CamerasConfigFragment_) activity.getFragmentAtPosition(2);
    }

    /**
     * Opens the editor for the stored central by its id, through the screen's intent builder.
     */
    ModifyCentralActivity_ modify(Central central) {
        return Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app).centralId(central.getId()).get()).setup().get();
    }

    /**
     * Idles first so that a dialog fragment shown by a click is committed. The page's dialogs use
     * the tag "dialog".
     */
    static DialogFragment dialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static void fill(DialogFragment dialog, int field, String text) {
        ((EditText) dialog.getView().findViewById(field)).setText(text);
    }

    /**
     * Idles so adapter changes are laid out, then reads each child's text1. Only attached children
     * are read, so a row scrolled out of view would be missing.
     */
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
        // ItemTouchHelper attaches itself as one of the list's item decorations. Its private
        // mCallback field holds the callback the page gave it, read here by reflection so the test
        // can call it as a drag would.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ReorderItemTouchHelperCallback) callback.get(list.getItemDecorationAt(i));
            }
        }
        // A list with no drag helper fails the test.
        throw new AssertionError("no drag helper");
    }

    @Test
    public void addEditRemoveAndReorderAreSavedWithTheCentral() throws Exception {
        // Two cameras, Gate and then Yard, are shown in that order.
        Central central = storeCentral("Home", MAC, "Gate", "Yard");
        ModifyCentralActivity_ activity = modify(central);
        CamerasConfigFragment_ page = openCamerasPage(activity);
        assertEquals(List.of("Gate", "Yard"), rows(page));

        // The manual add dialog takes a name, address, port and path, and the new camera goes to
        // the end of the list.
        page.getView().findViewById(R.id.fab_add_manually).performClick();
        DialogFragment details = dialog(activity);
        fill(details, R.id.et_camera_name, "Garden");
        fill(details, R.id.et_camera_address, "192.0.2.7");
        fill(details, R.id.et_camera_port, "8554");
        fill(details, R.id.et_camera_path, "stream/main?channel=1");
        details.getView().findViewById(R.id.bt_positive).performClick();
        assertEquals(List.of("Gate", "Yard", "Garden"), rows(page));

        RecyclerView list = page.getView().findViewById(android.R.id.list);
        // Tapping a row opens the same dialog filled with that camera, here Gate, and confirming
        // replaces the row in place.
        list.getChildAt(0).performClick();
        details = dialog(activity);
        assertEquals("Gate", ((EditText) details.getView().findViewById(R.id.et_camera_name)).getText().toString());
        fill(details, R.id.et_camera_name, "Front gate");
        details.getView().findViewById(R.id.bt_positive).performClick();
        assertEquals(List.of("Front gate", "Yard", "Garden"), rows(page));

        // The row's icon asks for confirmation before removing. After the positive button and
        // idling, Yard is gone.
        list.getChildAt(1).findViewById(android.R.id.icon).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Front gate", "Garden"), rows(page));

        ReorderItemTouchHelperCallback drag = dragCallback(list);
        // onMove swaps rows 0 and 1 as a drag would. clearView then ends the drag on the moved
        // row, which is now at position 1.
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, list.findViewHolderForAdapterPosition(1));
        assertEquals(List.of("Garden", "Front gate"), rows(page));

        // Nothing is stored before this save action; waiting for the editor to finish makes sure
        // the write is done.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(activity::isFinishing);
        List<String> saved = new ArrayList<>();
        for (Camera camera : db.getCentralsDao().queryForId(central.getId()).getCameras()) {
            saved.add(camera.getName() + " " + camera.getNumber() + " " + camera.getPort() + " " + camera.getPath());
        }
        // The stored cameras come back in the new order, numbered 0 and 1 to match it. Garden
        // keeps the port and path typed for it, and Front gate keeps the port and path it was
        // stored with.
        assertEquals(List.of("Garden 0 8554 stream/main?channel=1", "Front gate 1 554 live"), saved);
    }

    /** The shown dialog fragment of this class, other than the one given, once the flow shows it. */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T awaitDialog(FragmentActivity activity, Class<T> type, Object not) throws InterruptedException {
        // found is an array so the polling lambda can set it. When several fragments match, the
        // last one in the manager's list is kept. The "not" argument lets a caller wait for a
        // fresh instance while an earlier one of the same class is still listed.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f != not && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /**
     * Idling after the click lets the button's handler run, along with any dialog it shows next.
     */
    static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for a login dialog other than the previous one, so after a refused login it waits for
     * the next prompt. It returns the dialog so that a later call can skip it.
     */
    static Object login(FragmentActivity activity, Object previous, String user, String password) throws InterruptedException {
        OnvifLoginDialogFragment login = awaitDialog(activity, OnvifLoginDialogFragment.class, previous);
        ((EditText) login.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.et_username)).setText(user);
        ((EditText) login.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.et_password)).setText(password);
        press(login, AlertDialog.BUTTON_POSITIVE);
        return login;
    }

    @Test
    public void discoveredCameraAsksForLoginAndItsChosenStreamsBecomeCameras() throws Exception {
        // The system picks the ports for both the RTSP peer and the ONVIF camera. The camera is
        // given the peer's loopback address for its streams, and both are closed when the block
        // ends.
        try (RtspPeer peer = new RtspPeer("127.0.0.1", 0, null, null);
             OnvifCamera camera = new OnvifCamera("Front Door", "admin", "secret", "127.0.0.1", 0, "127.0.0.1", 0, "127.0.0.1:" + peer.getPort())) {
            // There are two profiles, but only the main path has a stream on the RTSP peer, and
            // that stream is the one previewed and chosen.
            camera.addProfile(new OnvifCamera.Profile("main", "/stream/main?channel=1"));
            camera.addProfile(new OnvifCamera.Profile("sub", "/stream/sub"));
            peer.addStream("/stream/main?channel=1", new RtspPeer.StreamSpec(1280, 720, false));
            // The page's discovery preferences point at the stub camera's discovery port on
            // loopback.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(OnvifFragment.DISCOVERY_ADDRESS_PREF, "127.0.0.1")
                    .putInt(OnvifFragment.DISCOVERY_PORT_PREF, camera.getDiscoveryPort()).apply();
            // The connectivity shadow reports a connected Wi-Fi network as active.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            ModifyCentralActivity_ activity = modify(storeCentral("Home", MAC));
            CamerasConfigFragment_ page = openCamerasPage(activity);

            // The automatic add button lists the devices found, and the first one, the stub
            // camera, is picked.
            page.getView().findViewById(R.id.fab_add_auto).performClick();
            OnvifDevicesDialogFragment devices = awaitDialog(activity, OnvifDevicesDialogFragment.class, null);
            ((AlertDialog) devices.getDialog()).getListView().performItemClick(null, 0, 0);
            // The inner login with a wrong password is refused, so a second login dialog shows.
            // The outer call waits for that one and gives the right password.
            login(activity, login(activity, null, "admin", "wrong"), "admin", "secret");

            // A stream's preview plays in a dialog, and a tap on it returns to the streams.
            OnvifStreamsDialogFragment streams = awaitDialog(activity, OnvifStreamsDialogFragment.class, null);
            ListView list = streams.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.lv_streams);
            // Previewing the first stream opens a video dialog. The wait ends once neither the
            // problem view nor the buffering indicator shows, that is, once the stream plays.
            list.getChildAt(0).findViewById(pl.bralelix.onvifcamera.R.id.bt_preview).performClick();
            View video = awaitDialog(activity, VideoFragment.class, null).getView();
            waitFor(() -> video.findViewById(pl.bralelix.onvifcamera.R.id.l_problem_wrapper).getVisibility() == View.GONE
                    && video.findViewById(pl.bralelix.onvifcamera.R.id.pb_buffering).getVisibility() == View.GONE);
            // A tap on the video closes it and shows the streams again in a new dialog, so the old
            // dialog is passed as the one to skip.
            video.findViewById(pl.bralelix.onvifcamera.R.id.fl_wrapper).performClick();
            streams = awaitDialog(activity, OnvifStreamsDialogFragment.class, streams);
            list = streams.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.lv_streams);
            ((CheckBox) list.getChildAt(0).findViewById(pl.bralelix.onvifcamera.R.id.cb_stream)).setChecked(true);
            press(streams, AlertDialog.BUTTON_POSITIVE);
            OnvifExternalDataDialogFragment external = awaitDialog(activity, OnvifExternalDataDialogFragment.class, null);
            ((EditText) external.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.et_address)).setText("cam.example.net");
            ((EditText) external.getDialog().findViewById(pl.bralelix.onvifcamera.R.id.et_port)).setText("10554");
            press(external, AlertDialog.BUTTON_POSITIVE);
            // The devices dialog shows again as a new instance, and confirming it ends the flow.
            press(awaitDialog(activity, OnvifDevicesDialogFragment.class, devices), AlertDialog.BUTTON_POSITIVE);

            assertEquals(List.of("main"), rows(page));
            // The added camera takes the external address and port, the profile's path without its
            // leading slash, and the login that succeeded.
            Camera added = page.adapter.getItems().get(0);
            assertEquals("cam.example.net:10554/stream/main?channel=1 admin secret", added.getAddress() + ":"
                    + added.getPort() + "/" + added.getPath() + " " + added.getLogin() + " " + added.getPassword());
        }
    }

    @Test
    public void previewThatWasStartingPlaysWhenTheScreenIsRestored() throws Exception {
        // This socket accepts connections but never answers, so the preview stays in its starting
        // state.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pl.bralelix.onvifcamera.model.Camera camera = new pl.bralelix.onvifcamera.model.Camera();
        camera.setName("Gate");
        camera.setAddress("127.0.0.1");
        camera.setPort(silent.getLocalPort());
        camera.setPath("live");
        // The arguments a video dialog is shown with: a dialog flag and the camera to play. That
        // camera is the library's model class, not the app's Camera.
        Bundle args = new Bundle();
        args.putBoolean("isDialog", true);
        args.putSerializable("camera", camera);
        Intent intent = ModifyCentralActivity_.intent(app).centralId(storeCentral("Home", MAC).getId()).get();
        ActivityController<ModifyCentralActivity_> screen = Robolectric.buildActivity(ModifyCentralActivity_.class, intent).setup();
        VideoFragment preview = new VideoFragment();
        preview.setArguments(args);
        // The dialog is shown under the "dialog" tag on the editor's fragment manager, so it is
        // saved with the activity state.
        preview.show(screen.get().getSupportFragmentManager(), "dialog");
        ShadowLooper.idleMainLooper();

        // The process goes while the silent camera keeps the preview starting; the camera then answers.
        Bundle saved = new Bundle();
        // Closing the silent socket frees its port, so the RTSP peer can listen on the same port
        // the camera points at.
        screen.pause().stop().saveInstanceState(saved).destroy();
        silent.close();
        try (RtspPeer peer = new RtspPeer("127.0.0.1", camera.getPort(), null, null)) {
            peer.addStream("/live", new RtspPeer.StreamSpec(1280, 720, false));
            // Rebuilding the editor from the same intent with the saved bundle restores the video
            // dialog, which must now start playing from the peer.
            ModifyCentralActivity_ restored = Robolectric.buildActivity(ModifyCentralActivity_.class, intent).setup(saved).get();
            View video = awaitDialog(restored, VideoFragment.class, null).getView();
            waitFor(() -> video.findViewById(pl.bralelix.onvifcamera.R.id.l_problem_wrapper).getVisibility() == View.GONE
                    && video.findViewById(pl.bralelix.onvifcamera.R.id.pb_buffering).getVisibility() == View.GONE);
        }
    }

    /**
     * The same password step as in QrCodeTest, done through this class's dialog and fill helpers.
     */
    void enterPassword(FragmentActivity activity, String password) {
        DialogFragment dialog = dialog(activity);
        fill(dialog, R.id.et_password, password);
        dialog.getView().findViewById(R.id.bt_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the image in the page's QR menu, as the image chooser would give it back. */
    void pickImage(ModifyCentralActivity_ activity, CamerasConfigFragment page, Uri image) {
        // Item 1 of the QR menu picks the image source, and the chooser's intent is answered with
        // the given URI as the picked file.
        page.getView().findViewById(R.id.fab_add_qr).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Export draws the camera's QR code and import decodes the picked PNG, so this test needs
     * native graphics and the decoding MediaStore shadow from QrCodeTest.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = QrCodeTest.DecodingImages.class)
    public void exportedCameraQrCodeImportsOnAnotherCentralWithItsPassword() throws Exception {
        // Home has one camera, Gate, while Office has none, so the imported camera is Office's
        // only row.
        Central home = storeCentral("Home", MAC, "Gate");
        Central office = storeCentral("Office", "0011AABBCCEE");
        ModifyCentralActivity_ activity = modify(home);
        CamerasConfigFragment_ page = openCamerasPage(activity);
        RecyclerView list = page.getView().findViewById(android.R.id.list);
        // Exporting row 0 asks for a password, here "secret1", and then shows the code in the
        // export dialog.
        list.getChildAt(0).findViewById(R.id.export).performClick();
        enterPassword(activity, "secret1");
        QrExportDialog export = (QrExportDialog) dialog(activity);
        ImageView code = export.getView().findViewById(R.id.generated_qr);
        File file = new File(app.getCacheDir(), "camera.png");
        // The exported bitmap is written as a PNG in the cache, to be picked as an image in the
        // other central's editor.
        try (FileOutputStream png = new FileOutputStream(file)) {
            ((BitmapDrawable) code.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The first editor is finished without saving.
        activity.finish();

        ModifyCentralActivity_ other = modify(office);
        CamerasConfigFragment_ otherPage = openCamerasPage(other);
        pickImage(other, otherPage, Uri.fromFile(file));
        // A password other than the export's gives the failure message.
        enterPassword(other, "secret2");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.qr_scan_failed_or_bad_password), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        pickImage(other, otherPage, Uri.fromFile(file));
        // With the export's password the details dialog opens filled from the code. Confirming it
        // adds the camera with Gate's address, port and path.
        enterPassword(other, "secret1");
        DialogFragment details = dialog(other);
        assertEquals("192.0.2.1", ((EditText) details.getView().findViewById(R.id.et_camera_address)).getText().toString());
        details.getView().findViewById(R.id.bt_positive).performClick();
        assertEquals(List.of("Gate"), rows(otherPage));
        Camera imported = otherPage.adapter.getItems().get(0);
        assertEquals("192.0.2.1:554/live", imported.getAddress() + ":" + imported.getPort() + "/" + imported.getPath());
    }
}
