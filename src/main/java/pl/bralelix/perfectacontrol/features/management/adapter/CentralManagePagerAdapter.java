/*
 * Supplies the pages of a tabbed management pager. The constructor builds a fixed list of fragment
 * and icon pairs once, and getItem, getPageIcon and getCount all read that same list. The list
 * holds two pages, plus a third camera page on Android KitKat and later. Pages have no text
 * titles; callers take each tab's image from getPageIcon. setPrimaryItem records the fragment the
 * pager currently shows, so other code can reach it through getCurrentFragment.
 */
package pl.bralelix.perfectacontrol.features.management.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.management.fragment.CamerasConfigFragment_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment_;
import pl.bralelix.perfectacontrol.features.management.fragment.NotificationsFragment_;

public final class CentralManagePagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    /**
     * Pages in display order. Indices passed to getItem and getPageIcon index this list directly,
     * so they must be below getCount().
     */
    private final List<Position> positions = new ArrayList<>();

    /**
     * Fragment the pager last reported as primary. It is null until setPrimaryItem first runs.
     */
    private Fragment currentFragment;

    public CentralManagePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        setupPositions();
    }

    private void setupPositions() {
        positions.add(new Position(CentralDataFragment_.builder().build(),
                ContextCompat.getDrawable(context, R.drawable.manipulator_white_24dp)));
        positions.add(new Position(NotificationsFragment_.builder().build(),
                ContextCompat.getDrawable(context, R.drawable.notification_white_24dp)));
        // The camera page exists only on API 19 and later. On older devices getCount() is 2 and
        // index 2 is out of range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            positions.add(new Position(CamerasConfigFragment_.builder().build(),
                    ContextCompat.getDrawable(context, R.drawable.camera_white_24dp)));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in setupPositions rather than creating a new fragment on each
        // call.
        return positions.get(position).fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    public Drawable getPageIcon(int position) {
        return positions.get(position).icon;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Compares by identity, so the field changes only when the pager moves to a different
        // fragment object.
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Pairs a page's fragment with the icon shown on its tab.
     */
    private static class Position {
        private final Fragment fragment;
        private final Drawable icon;

        private Position(Fragment fragment, Drawable icon) {
            this.fragment = fragment;
            this.icon = icon;
        }
    }
}
