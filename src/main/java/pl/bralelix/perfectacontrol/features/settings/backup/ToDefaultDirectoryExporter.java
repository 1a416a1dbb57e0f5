package pl.bralelix.perfectacontrol.features.settings.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Writes a backup to a text file of the given name in the Downloads directory (for systems without a document
 * picker).
 */
public class ToDefaultDirectoryExporter extends ToUriExporter {

    public ToDefaultDirectoryExporter(Context context, String password) {
        super(context, password);
    }

    public ToDefaultDirectoryExporter setFileName(String fileName) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        directory.mkdirs();
        setUri(Uri.fromFile(new File(directory, fileName + ".txt")));
        return this;
    }
}
