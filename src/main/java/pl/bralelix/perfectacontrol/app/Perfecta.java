package pl.bralelix.perfectacontrol.app;

import android.app.Application;

import org.androidannotations.annotations.EApplication;

import io.noties.debug.AndroidLogDebugOutput;
import io.noties.debug.Debug;

@EApplication
public class Perfecta extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.init(new AndroidLogDebugOutput(true));
    }
}
