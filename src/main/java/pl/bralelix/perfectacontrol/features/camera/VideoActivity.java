package pl.bralelix.perfectacontrol.features.camera;

import androidx.appcompat.app.AppCompatActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import pl.bralelix.perfectacontrol.R;

/**
 * The video screen: the cameras of one central.
 */
@EActivity(R.layout.a_video)
public class VideoActivity extends AppCompatActivity {

    @Extra
    protected long centralId;
    @Extra
    protected boolean startedFromCentral;
}
