package pl.bralelix.perfectacontrol.features.notification;



import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;
import java.util.Map;

import pl.bralelix.perfectacontrol.AppTest;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.push_client_android.PushConfig;
import stubs.push.PushServer;

/**
 * Base of the push tests: the stand-in push server on a free loopback port, the app's push client pointed at
 * it, and the push service as the system starts it.
 */
public abstract class PushTest extends AppTest {

    protected static final String CODE = "1234567890ABCDEF";

    protected PushServer pushServer;

    @Before
    public void startPushServer() throws Exception {
        pushServer = new PushServer(0).start();
        PushConfig.setServerAddress(pushServer.address());
    }

    @After
    public void stopPushServer() {
        PushConfig.setServerAddress(null);
        pushServer.stop();
    }

    /** A central the push server knows, stored in the app with its notifications on or off. */
    protected Central store(String name, String imeiOrMac, boolean notificationsOn, boolean synchronizedWithServer) throws Exception {
        Central central = new Central(null, 0L, name, imeiOrMac, CODE, "1234", 0);
        central.setNotificationsOn(notificationsOn);
        central.setNotificationServiceEnabled(true);
        central.setNotificationsFilter("1111111");
        central.setSynchronizedWithNotificationsServer(synchronizedWithServer);
        db.getCentralsDao().create(central);
        pushServer.addDevice(new PushServer.Device(central.getDeviceId(), CODE, "PERFECTA", true));
        return central;
    }

    protected MyGcmListenerService pushService() {
        return org.robolectric.Robolectric.buildService(MyGcmListenerService_.class).create().get();
    }

    /** A data message as the push system hands it over: key, value, key, value, ... */
    protected static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage.Builder("x").setData(data).build();
    }
}
