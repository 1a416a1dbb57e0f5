package pl.bralelix.perfectacontrol.features.central.fragment.abs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.features.central.CentralActivity;

/**
 * A tab of the central screen. The subclasses register on the EventBus in onCreate; they are
 * unregistered here when they are destroyed, so a closed screen hears no later session.
 */
public abstract class CentralFragment extends Fragment {

    protected CentralActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (CentralActivity) context;
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Window Y where the tab's content ends; the screen shows its logo only below it.
     */
    public abstract int getContentEndPosY();
}
