/*
 * Shows the current list of troubles in a swipe-refresh list and offers a menu action to clear
 * them. Trouble lists and fetching-state flags arrive as EventBus messages, and onCreate registers
 * the fragment and replays any sticky copies so that state is present before views exist. Each
 * trouble update goes through displayVisibleComponents, which refills the adapter, syncs the
 * refresh spinner and invalidates the options menu so that onCreateOptionsMenu recomputes whether
 * clearing is allowed. After layout, refreshAdapter records an estimated bottom edge of the list,
 * which getContentEndPosY exposes. The views, menu item, adapter and prefs are assigned by the
 * subclass TroublesFragment_, not here.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.perfectacontrol.features.central.model.Trouble;
import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ClearTroublesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.DividerItemDecoration;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

public class TroublesFragment extends CentralFragment {

    protected User user;
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected MenuItem clearTroublesAction;
    protected TroublesRecyclerViewAdapter adapter;
    protected Prefs_ prefs;
    /**
     * Last trouble list received, replaced as a whole by each TroubleMessage and never merged; it
     * becomes null if a message carries null, which memoryTroubleExist and refreshAdapter both
     * tolerate.
     */
    private List<Trouble> troubles = new ArrayList<Trouble>();
    /**
     * Mirrors the last FetchTroublesMessage, and is also set true locally when a clear is
     * requested; a later FetchTroublesMessage overwrites it.
     */
    private boolean isFetchingTroubles;
    /**
     * Window Y of the list's estimated bottom edge; stays 0 until the first measured layout pass
     * after refreshAdapter.
     */
    private int listEndPosY;

    @SuppressWarnings({"unused"})
    @Subscribe
    public void onTroubleMessage(TroubleMessage troubleMessage) {
        // Redraws everything that depends on the list, including the menu, because whether the
        // clear action shows depends on the memory troubles in it.
        troubles = troubleMessage.getTroubles();
        displayVisibleComponents();
    }

    @SuppressWarnings({"unused"})
    @Subscribe
    public void onTroubleFetchMessage(FetchTroublesMessage fetchTroublesMessage) {
        isFetchingTroubles = fetchTroublesMessage.isFetching();
        setRefreshing(isFetchingTroubles);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects registering the same subscriber twice, so this guard also limits the
        // sticky replay below to the first registration.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            // A plain @Subscribe handler does not receive sticky events on registration, so events
            // posted before this fragment existed are fed to the handlers by hand.
            TroubleMessage troubleMessage = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
            if(troubleMessage != null) {
                onTroubleMessage(troubleMessage);
            }
            FetchTroublesMessage fetchTroublesMessage = EventBus.getDefault().getStickyEvent(FetchTroublesMessage.class);
            if (fetchTroublesMessage != null) {
                onTroubleFetchMessage(fetchTroublesMessage);
            }
        }
    }

    /**
     * Reached both from the trouble handler and from setupRecyclerView; it refills the list first,
     * then the spinner, then the menu.
     */
    private void displayVisibleComponents() {
        refreshAdapter(troubles);
        setRefreshing(isFetchingTroubles);
        updateClearTroublesVisibility();
    }


    /**
     * Needs recyclerView and adapter already assigned; ends with displayVisibleComponents so data
     * received before the view existed appears at once.
     */
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        displayVisibleComponents();
    }

    protected void setupEmptyListView() {
        emptyView.setText(R.string.empty_troubles);
    }


    /**
     * The null check covers calls made before the view is bound or after onDestroyView cleared it,
     * e.g. a FetchTroublesMessage arriving while the fragment has no view.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The clear action is hidden while a refresh is running; clearTroublesAction must already
        // be set, which the subclass does before calling this.
        boolean clearTroubleVisible = isClearTroubleVisible();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            clearTroubleVisible = false;
        }
        clearTroublesAction.setVisible(clearTroubleVisible);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * True only when a user is known, that user's getClear() is true, and at least one trouble has
     * a non-zero memory value with a zero trouble value.
     */
    boolean isClearTroubleVisible() {
        return getUser() != null && getUser().getClear() && memoryTroubleExist();
    }

    /**
     * Falls back to the sticky UserMessage when no user was passed in; the first non-null result
     * is cached, and null keeps being returned while no such message exists.
     */
    public User getUser() {
        if (user == null) {
            UserMessage userMessage = EventBus.getDefault().getStickyEvent(UserMessage.class);
            if(userMessage != null) {
                user = userMessage.getUser();
            }
        }
        return user;
    }

    @Override
    public int getContentEndPosY() {
        return listEndPosY;
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, where the now-active spinner
     * hides the clear action.
     */
    protected void onClearTroublesAction() {
        clearTroubles();
        getActivity().invalidateOptionsMenu();
    }

    void clearTroubles() {
        isFetchingTroubles = true;
        ClearTroublesMessage clearTroublesMessage = new ClearTroublesMessage();
        EventBus.getDefault().post(clearTroublesMessage);
        setRefreshing(isFetchingTroubles);
    }

    /**
     * Null data leaves the adapter and empty view untouched; otherwise the adapter is emptied and
     * refilled, then a one-shot layout listener measures the list once it has a non-zero size.
     */
    public void refreshAdapter(List<Trouble> data) {
        if (data == null) {
            return;
        }
        adapter.clear();
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Passes where the list still has zero width or height keep the
                            // listener attached and wait for a measured pass.
                            if (recyclerView != null && recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0) {
                                // Removed on the first measured pass, so the calculation runs once
                                // for each refreshAdapter call.
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int recyclerViewLocation[] = new int[2];
                                recyclerView.getLocationInWindow(recyclerViewLocation);
                                int itemCount = adapter.getItemCount();
                                int childViewHeight = 0;
                                if (itemCount > 0) {
                                    // Example: list top at window Y 200, first row 72 px high and
                                    // 5 items give listEndPosY = 200 + 72 * 5 = 560; with no items
                                    // the height stays 0, so the end equals the list's top.
                                    childViewHeight = recyclerView.getChildAt(0).getHeight();
                                }
                                // estimated on-screen end of the list, assuming equal item heights
                                listEndPosY = recyclerViewLocation[1] + (childViewHeight * itemCount);
                                // Lets the host activity recompute logo visibility from the new
                                // end position.
                                activity.updateLogoVisibilityOnCurrentPage();
                            }
                        }
                    }
            );
        }
        if (emptyView != null) {
            // Any item hides the empty view; only an empty list shows it.
            int visibility = data.size() > 0 ? View.GONE : View.VISIBLE;
            emptyView.setVisibility(visibility);
        }
    }

    /**
     * Returns true at the first trouble with memory set and no active trouble; a null or empty
     * list gives false.
     */
    private boolean memoryTroubleExist() {
        if (troubles == null) {
            return false;
        }
        for (Trouble trouble : troubles) {
            if ((trouble.getMemory() != 0) && (trouble.getTrouble() == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only invalidates when the menu exists; the actual show or hide decision is made in
     * onCreateOptionsMenu.
     */
    protected void updateClearTroublesVisibility() {
        if (clearTroublesAction != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Builds each row through TroublesFragment_.TroublesFragmentItemView_.build with the
     * CentralActivity context and leaves binding wholly to the superclass.
     */
    public static class TroublesRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Trouble, TroublesFragmentItemView> {

        /**
         * Filled by TroublesRecyclerViewAdapter_ only when it is given a CentralActivity, and
         * passed to build as it stands.
         */
        protected CentralActivity context;

        @Override
        protected TroublesFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            return TroublesFragment_.TroublesFragmentItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<TroublesFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Row showing a whitespace-normalised trouble name and an icon picked by severity and SIM
     * flag; textTV and iconIV are assigned by the subclass after inflation, so bind must not run
     * before that.
     */
    public static class TroublesFragmentItemView extends RelativeLayout implements Bindable<Trouble> {

        protected TextView textTV;

        protected ImageView iconIV;

        public TroublesFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Trouble trouble) {
            // Trims the ends and collapses runs of spaces, e.g. "  Zone   1 " becomes "Zone 1";
            // tabs inside the name are kept.
            String text = trouble.getName().trim().replaceAll(" +", " ");
            textTV.setText(text);
            int iconResId = getIcon(trouble);
            iconIV.setImageResource(iconResId);
        }

        /**
         * A non-zero trouble value picks the high icons and zero picks the low ones; within each
         * group sim1 wins over sim2 when both flags are set, and neither flag gives the plain
         * icon.
         */
        private int getIcon(Trouble trouble) {
            int iconResId;
            if (trouble.getTrouble() != 0) {
                if (trouble.isSim1CME() || trouble.isSim2CME()) {
                    iconResId = trouble.isSim1CME() ? R.drawable.trouble_high_sim1_yellow_36dp : R.drawable.trouble_high_sim2_yellow_36dp;
                } else {
                    iconResId = R.drawable.trouble_high_yellow_36dp;
                }
            } else {
                if (trouble.isSim1CME() || trouble.isSim2CME()) {
                    iconResId = trouble.isSim1CME() ? R.drawable.trouble_low_sim1_yellow_36dp : R.drawable.trouble_low_sim2_yellow_36dp;
                } else {
                    iconResId = R.drawable.trouble_low_yellow_36dp;
                }
            }
            return iconResId;
        }

    }
}
