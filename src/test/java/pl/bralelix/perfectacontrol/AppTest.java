package pl.bralelix.perfectacontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.features.main.service.ServerCommunicationService;

/**
 * Base of the app's tests: binding a service of the app gives its real binder, as Android does in one process,
 * and each test starts with a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected DatabaseHelper db;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ServerCommunicationService service = Robolectric.buildService(ServerCommunicationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerCommunicationService.class), service.onBind(new Intent()));
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void closeDatabase() {
        db.close();
        OpenHelperManager.setHelper(null);
    }

    /** Runs the main looper (letting other threads work) until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
