/*
 * Closes an input stream, doing nothing for null and ignoring any IOException from close.
 */
package pl.bralelix.onvifcamera.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }
}
