/*
 * Builds two pager pages once, in the constructor, each pairing a new fragment with an icon loaded
 * through the given context. Position 0 is the central data form and position 1 the notifications
 * list, and getItem, getPageIcon and getCount all index that one list. setPrimaryItem records the
 * fragment the pager last made primary, so callers can reach it through getCurrentFragment.
 */
package pl.bralelix.perfectacontrol.features.managment.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.managment.fragment.CentralDataFragment_;
import pl.bralelix.perfectacontrol.features.managment.fragment.NotificationsFragment_;

public final class CentralManagePagerAdapter extends FragmentPagerAdapter {
  private final Context context;
  /**
   * List order is page order. It is filled only in the constructor, so the count stays at two.
   */
  private final List<Position> positions = new ArrayList<>();
  /**
   * Null until the pager first calls setPrimaryItem.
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
  }

  @Override
  public Fragment getItem(int position) {
    // Returns the same instance on every call for a position, because the fragments are built
    // once.
    return positions.get(position).fragment;
  }

  @Override public CharSequence getPageTitle(int position) {
    // No text title; each page is identified by its drawable from getPageIcon instead.
    return null;
  }

  public Drawable getPageIcon(int position) {
    return positions.get(position).icon;
  }

  @Override
  public int getCount() {
    return positions.size();
  }

  @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
    // Compares by identity, so the field is reassigned only when the pager switches to another
    // page object.
    if (getCurrentFragment() != object) {
      currentFragment = ((Fragment) object);
    }
    // The superclass call still runs, so the FragmentPagerAdapter keeps its own primary-item
    // handling.
    super.setPrimaryItem(container, position, object);
  }

  /**
   * Get the current fragment
   */
  public Fragment getCurrentFragment() {
    return currentFragment;
  }

  private class Position {
    private final Fragment fragment;
    private final Drawable icon;

    private Position(Fragment fragment, Drawable icon) {
      this.fragment = fragment;
      this.icon = icon;
    }
  }
}
