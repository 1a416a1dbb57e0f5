package pl.bralelix.perfectacontrol.features.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.InetSocketAddress;

import pl.bralelix.perfectacontrol.app.Prefs_;

/**
 * The main screen's helper for reaching a central; bound by MainActivity. Centrals are reached
 * through the server whose address ("host:port") is the centralServerAddress setting.
 */
public class ServerCommunicationService extends Service {

    private final IBinder binder = new ServerServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives the server's address to the listener: null when the setting is empty or malformed. The
     * host is looked up later, by the connection.
     */
    public void findCentralAddress(OnCentralAddressListener listener) {
        String setting = new Prefs_(this).centralServerAddress().get().trim();
        InetSocketAddress address = null;
        int colon = setting.lastIndexOf(':');
        try {
            address = InetSocketAddress.createUnresolved(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
        } catch (RuntimeException e) {
            // no usable setting
        }
        listener.onCentralAddress(address);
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
