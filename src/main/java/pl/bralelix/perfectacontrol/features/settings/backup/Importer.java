package pl.bralelix.perfectacontrol.features.settings.backup;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import io.noties.debug.Debug;
import pl.bralelix.perfectacontrol.R;

/**
 * Reads a backup (the text form {@link BackupModel} describes) from a document the user chose.
 */
public class Importer {

    private final Context context;
    private final Uri uri;
    private String password;

    public Importer(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Importer setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * The backup's centrals and cameras; null, with a message that the import failed, when the file cannot be
     * read or the password is wrong.
     */
    public BackupModel load() {
        BackupModel model = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            model = BackupModel.fromText(IOUtils.toString(in, StandardCharsets.UTF_8), password);
        } catch (IOException e) {
            Debug.e(e, "Reading the backup failed");
        }
        if (model == null) {
            Toast.makeText(context, R.string.import_failed, Toast.LENGTH_SHORT).show();
        }
        return model;
    }
}
