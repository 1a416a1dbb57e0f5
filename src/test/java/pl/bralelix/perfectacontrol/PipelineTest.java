package pl.bralelix.perfectacontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bralelix.perfectacontrol.app.Perfecta_;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    @Test
    public void app() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Perfecta_);
    }
}
