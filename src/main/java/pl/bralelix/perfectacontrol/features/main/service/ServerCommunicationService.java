package pl.bralelix.perfectacontrol.features.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The main screen's helper for reaching a central; bound by MainActivity.
 */
public class ServerCommunicationService extends Service {

    private final IBinder binder = new ServerServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ServerServiceBinder extends Binder {
        public ServerCommunicationService getService() {
            return ServerCommunicationService.this;
        }
    }
}
