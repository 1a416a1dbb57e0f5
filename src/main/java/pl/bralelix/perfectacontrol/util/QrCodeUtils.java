/*
 * Decodes a QR code from an Android bitmap with ZXing: the pixels are copied out as ARGB ints,
 * turned into luminance, binarized and passed to the QR reader.
 */
package pl.bralelix.perfectacontrol.util;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class QrCodeUtils {

    private QrCodeUtils() {
    }

    /**
     * The text of the QR code in the image, or null when none can be read.
     */
    public static String readQrCodeFromImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies every pixel row by row, with a stride equal to the width, which is the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            // Covers the not found, checksum and format failures alike.
            return null;
        }
    }
}
