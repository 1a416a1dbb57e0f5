package pl.bralelix.perfectacontrol.features.settings.backup;

import android.util.Pair;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeDecryptor;
import pl.bralelix.perfectacontrol.features.management.qr.QrCodeEncryptor;

/**
 * The centrals and their cameras kept in a backup.
 * <p>
 * The backup file is text: the hex digits of the model's JSON encrypted as the QR codes are
 * ({@link QrCodeEncryptor}: AES-128/ECB/PKCS5, the key is the MD5 of the password). The JSON is a list of
 * {@code {"central": {...}, "cameras": [{...}, ...]}} with the fields of Central and Camera except database ids,
 * links and what the app caches from the central (version, troubles, notifications, event counters).
 */
public class BackupModel {

    private static final List<String> NOT_BACKED_UP = Arrays.asList("id", "central", "version", "cmeSim1", "cmeSim2",
            "cameras", "notificationList", "crcList", "language", "unreadEventsCount", "firstEventAddress");

    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getDeclaringClass() == Central.class || f.getDeclaringClass() == Camera.class)
                    && NOT_BACKED_UP.contains(f.getName());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private static class Entry {
        Central central;
        List<Camera> cameras;
    }

    private final List<Pair<Central, List<Camera>>> entities = new ArrayList<>();

    public BackupModel(List<Central> centrals) {
        for (Central central : centrals) {
            entities.add(new Pair<>(central, central.getCameras() == null ? new ArrayList<>() : new ArrayList<>(central.getCameras())));
        }
    }

    public List<Pair<Central, List<Camera>>> getEntities() {
        return entities;
    }

    String toText(String password) throws Exception {
        List<Entry> entries = new ArrayList<>();
        for (Pair<Central, List<Camera>> pair : entities) {
            Entry entry = new Entry();
            entry.central = pair.first;
            entry.cameras = pair.second;
            entries.add(entry);
        }
        return QrCodeEncryptor.encryptQRCode(password, GSON.toJson(entries));
    }

    /**
     * The model in a backup's text, or null when the password is wrong or the text is no backup.
     */
    static BackupModel fromText(String text, String password) {
        String json = QrCodeDecryptor.decryptQRCode(text.trim(), password);
        if (json == null) {
            return null;
        }
        try {
            List<Entry> entries = GSON.fromJson(json, new TypeToken<List<Entry>>() {}.getType());
            BackupModel model = new BackupModel(new ArrayList<>());
            for (Entry entry : entries) {
                model.entities.add(new Pair<>(entry.central, entry.cameras == null ? new ArrayList<>() : entry.cameras));
            }
            return model;
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }
}
