package pl.bralelix.perfectacontrol.features.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.bralelix.perfectacontrol.app.Prefs_;

/**
 * The main screen's helper for reaching a central; bound by MainActivity. Centrals are reached
 * through the server whose address ("host:port") is the centralServerAddress setting.
 */
public class ServerCommunicationService extends Service {

    private final IBinder binder = new ServerServiceBinder();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Looks the server's address up away from the main thread and gives it to the listener on the
     * main thread: null when the setting is empty, malformed or names an unknown host.
     */
    public void findCentralAddress(OnCentralAddressListener listener) {
        String setting = new Prefs_(this).centralServerAddress().get().trim();
        executor.execute(() -> {
            InetSocketAddress address = null;
            int colon = setting.lastIndexOf(':');
            try {
                address = new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
            } catch (RuntimeException e) {
                // no usable setting
            }
            InetSocketAddress result = address == null || address.isUnresolved() ? null : address;
            handler.post(() -> listener.onCentralAddress(result));
        });
    }

    public interface OnCentralAddressListener {
        void onCentralAddress(InetSocketAddress address);
    }

    public class ServerServiceBinder extends Binder {
        public ServerCommunicationService getService() {
            return ServerCommunicationService.this;
        }
    }
}
