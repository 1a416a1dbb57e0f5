/*
 * Tests QR transfer of a central's data. A JSON record is encrypted with a password into a QR
 * text, drawn as a bitmap, and read back either from the scanner's result or by decoding a picked
 * image. Each import and each export first asks for a password in a dialog fragment tagged
 * "dialog". Native graphics mode gives the bitmaps real pixels, and the MediaStore shadow below
 * decodes the picked file, so the image path runs through real QR decoding.
 */
package pl.bralelix.perfectacontrol.features.management;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeDecryptor;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeEncryptor;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeScannerActivity_;
import pl.bralelix.perfectacontrol.features.management.qr.QrExportDialog;
import pl.bralelix.perfectacontrol.util.QrCodeUtils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QrCodeTest.DecodingImages.class)
public class QrCodeTest extends ManagementTest {

    /** Robolectric's MediaStore gives a blank bitmap; this one decodes the picked image. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImages {
        /**
         * Replaces MediaStore.Images.Media.getBitmap for every test in the class. The stream is
         * closed by try-with-resources once decoding ends, and a file that is not an image yields
         * BitmapFactory's null.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The record that import reads and export writes: the name, the code under "id", the IMEI or
     * MAC, and the central type.
     */
    private static final String JSON = "{\"name\":\"Home\",\"id\":\"" + CODE + "\",\"imeiOrMac\":\"" + IMEI + "\",\"device\":\"PERFECTA\"}";

    /**
     * Idling first lets the password fragment's transaction commit, so the tag lookup finds it.
     * Idling afterwards lets the click's outcome reach the screen.
     */
    private static void enterPassword(FragmentActivity activity, String password) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.et_password)).setText(password);
        dialog.getView().findViewById(R.id.bt_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the data page's QR button and picks the given source (0 scanner, 1 image). */
    private static ShadowActivity.IntentForResult pickQrSource(CreateCentralActivity_ activity, int source) {
        activity.findViewById(R.id.qrCodeButton).performClick();
        // The list item picks the source, and the started intent is taken so the test can answer
        // it in place of the scanner or chooser.
        latestDialog().getListView().performItemClick(null, source, source);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void importFillsTheFieldsFromAnImageOrTheScannerAfterThePassword() throws Exception {
        new Prefs_(app).edit().centralDataIntroShown().put(true).apply();
        // The record is encrypted with "secret1", so only that password unlocks it below.
        String qrText = QrCodeEncryptor.encryptQRCode("secret1", JSON);
        File file = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the decoder sees the code exactly as it was drawn.
            QrExportDialog.generateQrBitmap(qrText).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Uri image = Uri.fromFile(file);
        CreateCentralActivity_ activity = Robolectric.buildActivity(CreateCentralActivity_.class).setup().get();
        CentralDataFragment page = dataPage(activity);

        ShadowActivity.IntentForResult scan = pickQrSource(activity, 0);
        assertEquals(QrCodeScannerActivity_.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's answer carries the raw QR text in the "central data" extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("central data", qrText));
        // A wrong password gives the failure message and leaves the name field empty, so nothing
        // is filled from a code that failed to decrypt.
        enterPassword(activity, "wrong1");
        assertEquals(app.getString(R.string.qr_scan_failed_or_bad_password), dialogMessage());
        assertEquals("", page.nameET.getText().toString());
        latestDialog().dismiss();

        ShadowActivity.IntentForResult choose = pickQrSource(activity, 1);
        // The chooser's answer carries the file's URI, which the page turns into a bitmap through
        // the MediaStore shadow.
        shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(image));
        enterPassword(activity, "secret1");

        assertEquals("Home", page.nameET.getText().toString());
        assertEquals("35-209900-123456-7", page.imeiOrMacET.getText().toString());
        // The code field shows the code in spaced pairs, while the central keeps it without
        // spaces.
        assertEquals("00 11 22 33 44 55 66 AA", page.codeET.getText().toString());
        assertEquals(CODE, activity.getCentral().getCode());
    }

    @Test
    public void exportFromTheMainScreenGivesACodeTheImportReads() throws Exception {
        // Only one central is stored, so it is the first row of the main list.
        db.getCentralsDao().create(new Central(null, 1L, "Home", IMEI, CODE, "1234", 0));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);

        list.getChildAt(0).findViewById(R.id.actions).performClick();
        // The popup is not tapped. Its click listener is called with the export item, as a tap on
        // that item would call it.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_centrals_qr_export));
        enterPassword(main, "secret1");

        QrExportDialog export = (QrExportDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ImageView image = export.getView().findViewById(R.id.generated_qr);
        // The QR code is read back from the export dialog's bitmap and decrypted with the export
        // password. The result must equal the JSON that import expects, so export and import agree
        // on the format.
        String qrText = QrCodeUtils.readQrCodeFromImage(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals("{\"name\":\"Home\",\"id\":\"" + CODE + "\",\"imeiOrMac\":\"" + IMEI + "\",\"device\":\"PERFECTA\"}",
                QrCodeDecryptor.decryptQRCode(qrText, "secret1"));
    }
}
