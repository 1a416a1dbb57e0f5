/*
 * Abstract base for ManagementActivity pages that runs the subclass's setupFragment only once the
 * fragment is visible, attached and has its views built. Each of the three lifecycle callbacks
 * records its condition and then calls trySetupFragment, so setupFragment runs again whenever a
 * callback fires while all three hold.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.app.Activity;
import androidx.fragment.app.Fragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class ManagementFragment extends Fragment {

    protected ManagementActivity managementActivity;

    protected boolean isVisible;
    protected boolean isViewCreated;

    @AfterViews
    public void onViewsCreated() {
        isViewCreated = true;
        trySetupFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            managementActivity = (ManagementActivity) activity;
        }
        catch (ClassCastException cce) {
            // Fails fast with a clearer message, since every page relies on managementActivity.
            throw new ClassCastException(activity.toString() + " must extend ManagementActivity");
        }
        trySetupFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a later visibility change cannot set up a fragment whose views are gone.
        isViewCreated = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        trySetupFragment();
    }

    private void trySetupFragment() {
        if (isVisible && managementActivity != null && isViewCreated) {
            setupFragment();
        }
    }

    public abstract void setupFragment();
}
