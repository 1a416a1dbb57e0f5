/*
 * A list tab that shows components of type T in a RecyclerView, lets taps toggle their selected
 * flag, and opens, refreshes or closes the activity's action mode from the selection count. After
 * the views are bound, setupRecyclerView wires the adapter and click listener and shows the
 * components the subclass already holds. refreshAdapter replaces the adapter contents, switches
 * the empty view, and after the next layout with a non-zero height estimates where the list ends
 * so the activity can place its logo. Subclasses supply the lists, the adapter and the action mode
 * callback. The callback clears the selection on close and restores the status bar colour that
 * prepareStatusBar saved.
 */
package pl.bralelix.perfectacontrol.features.central.fragment.abs;

import android.view.ActionMode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.List;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.model.abs.CentralComponent;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.DividerItemDecoration;

/**
 * A tab listing parts of the central (zones, inputs, outputs). Tapping a row selects it; while
 * rows are selected the screen shows the tab's action mode.
 */
@EFragment
public abstract class CentralComponentsFragment<T extends CentralComponent> extends CentralFragment {

    /**
     * The bound views are null until the view exists, so setRefreshing, setEmptyViewVisibility and
     * refreshAdapter check them before use.
     */
    @ViewById(android.R.id.list)
    protected RecyclerView recyclerView;
    @ViewById(R.id.srl)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.coordinatorLayout)
    protected CoordinatorLayout coordinatorLayout;
    @ViewById(R.id.tv_empty_list)
    protected TextView emptyView;

    @FragmentArg
    protected User user;

    /** Window Y where the list ends, measured after each refresh. */
    private int listEndPosY;
    /**
     * Status bar colour saved by prepareStatusBar; it stays 0 if that was never called, and
     * onDestroyActionMode then leaves the bar as it is.
     */
    private int statusBarColor;

    public abstract List<T> getVisibleComponents();

    public abstract void displayVisibleComponents();

    /**
     * countSelectedComponents and deselectAll read this list, and deselectAll treats its indexes
     * as adapter positions, so its order must match the adapter's.
     */
    protected abstract List<T> getVisibleComponentList();

    public abstract ClickableRecyclerViewAdapter<T, ?> getAdapter();

    public abstract CentralActionModeCallback getActionModeCallback();

    public User getUser() {
        return user;
    }

    @AfterViews
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(getAdapter());
        getAdapter().setOnItemClickListener((component, view, position) -> {
            // A false return leaves the row's selected flag and the action mode untouched.
            if (!onItemClick(component, view, position)) {
                return;
            }
            component.selected = !component.selected;
            getAdapter().notifyItemChanged(position);
            ActionMode actionMode = activity.getActionMode();
            // The count is taken after the toggle, so unselecting the last selected row closes the
            // mode; selecting a first row with no mode open starts one, and any other change
            // invalidates the open mode so it can redraw.
            if (countSelectedComponents() == 0) {
                activity.finishActionMode();
            } else if (actionMode == null) {
                activity.startActionMode(getActionModeCallback());
            } else {
                actionMode.invalidate();
            }
        });
        // Shows what arrived before the view existed.
        refreshAdapter(getVisibleComponentList());
    }

    /**
     * Whether a tap may select the row.
     */
    protected boolean onItemClick(T component, View view, int position) {
        // The default lets every tap select; subclasses override this to refuse a tap.
        return true;
    }

    public int countSelectedComponents() {
        int count = 0;
        for (T component : getVisibleComponentList()) {
            if (component.selected) {
                count++;
            }
        }
        return count;
    }

    protected void deselectAll() {
        List<T> components = getVisibleComponentList();
        // Only rows whose flag actually changes are redrawn.
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).selected) {
                components.get(i).selected = false;
                getAdapter().notifyItemChanged(i);
            }
        }
    }

    /**
     * One bit for each component, set when it is selected: component N is bit N % 8 of byte N / 8.
     */
    protected byte[] createSelectedBits(List<T> components) {
        // The size rounds up to whole bytes: 10 components give (10 + 7) / 8 = 2 bytes, and
        // component 9 sets bit 1 of byte 1; an empty list gives an empty array.
        byte[] bits = new byte[(components.size() + 7) / 8];
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).selected) {
                bits[i / 8] |= 1 << (i % 8);
            }
        }
        return bits;
    }

    @UiThread
    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @UiThread
    public void setEmptyViewVisibility(int visibility) {
        if (emptyView != null) {
            emptyView.setVisibility(visibility);
        }
    }

    /**
     * AndroidAnnotations runs this on the UI thread, so background handlers may call it directly.
     */
    @UiThread
    public void refreshAdapter(List<T> components) {
        if (getAdapter() == null) {
            return;
        }
        // The contents are replaced, not merged, and every row is rebound.
        getAdapter().clear();
        getAdapter().addAll(components);
        getAdapter().notifyDataSetChanged();
        setEmptyViewVisibility(components.isEmpty() ? View.VISIBLE : View.GONE);
        if (recyclerView != null) {
            // The listener removes itself on the first layout where the list has a height, so each
            // refresh measures once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (recyclerView != null && recyclerView.getHeight() > 0) {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int[] location = new int[2];
                        recyclerView.getLocationInWindow(location);
                        // The end is estimated from the first row's height: a list top at 200 with
                        // 60-pixel rows and 5 items gives 500. An empty list gives the list's top.
                        int rowHeight = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0).getHeight() : 0;
                        listEndPosY = location[1] + rowHeight * getAdapter().getItemCount();
                        activity.updateLogoVisibilityOnCurrentPage();
                    }
                }
            });
        }
    }

    /**
     * Stays 0 until the first measured layout after a refresh.
     */
    @Override
    public int getContentEndPosY() {
        return listEndPosY;
    }

    /**
     * Colours the status bar like the action mode while it shows.
     */
    protected void prepareStatusBar() {
        // The current colour is saved before it is overwritten so that closing the mode can
        // restore it.
        statusBarColor = activity.getWindow().getStatusBarColor();
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.central_action_mode));
    }

    /**
     * Adapter of a list whose rows are central components.
     */
    public abstract static class CentralComponentRecyclerViewAdapter<T, V extends View & Bindable<T>>
            extends ClickableRecyclerViewAdapter<T, V> {
    }

    /**
     * Closing the action mode ends the selection, except when the screen closes it for a page
     * change.
     */
    public abstract class CentralActionModeCallback implements ActionMode.Callback {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When the activity closes the mode for a page change, the selection is kept, so it is
            // still there on return to the tab.
            if (!activity.isSwitchingPage()) {
                deselectAll();
            }
            if (statusBarColor != 0) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }
}
