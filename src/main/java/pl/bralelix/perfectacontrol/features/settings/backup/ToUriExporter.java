/*
 * Keeps the password given at construction and takes the target document and the backup through
 * chained setters. export() turns the model into text with that password and writes it as UTF-8,
 * so setUri and setModel must both be called before it.
 */
package pl.bralelix.perfectacontrol.features.settings.backup;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a backup (the text form {@link BackupModel} describes) to a document the user chose.
 */
public class ToUriExporter {

    private final Context context;
    private final String password;
    private Uri uri;
    private BackupModel model;

    public ToUriExporter(Context context, String password) {
        this.context = context;
        this.password = password;
    }

    public ToUriExporter setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ToUriExporter setModel(BackupModel model) {
        this.model = model;
        return this;
    }

    /**
     * try-with-resources closes the stream even when writing throws, and any exception reaches the
     * caller.
     */
    public void export() throws Exception {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(model.toText(password).getBytes(StandardCharsets.UTF_8));
        }
    }
}
