/*
 * Completes TroublesFragment by inflating its layout, binding its views, reading its arguments and
 * building its adapter and row views. onCreate installs the fragment's own view-change notifier
 * around init_, which registers the fragment as listener; onViewCreated then fires that notifier,
 * so onViewChanged assigns the list, empty view and spinner and runs the setup methods.
 * onDestroyView nulls those view fields so later message handling skips them. setRefreshing,
 * refreshAdapter and updateClearTroublesVisibility are re-routed onto the UI thread, so callers on
 * any thread reach the views there. A builder passes the user as a serializable argument.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.model.Trouble;
import pl.bralelix.perfectacontrol.features.central.model.User;

public final class TroublesFragment_ extends TroublesFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Argument key shared by the builder's user() and injectFragmentArguments_.
     */
    public final static String USER_ARG = "user";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private android.view.View contentView_;

    public TroublesFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap init_: init_ registers this fragment with whichever notifier is
        // current, so it lands on onViewChangedNotifier_, and the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so lookups made then yield null
        // views.
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the superclass view when it returns one; otherwise inflates the central list
        // layout unattached, leaving attachment to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_central_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these makes the checks in setRefreshing and refreshAdapter skip work once the
        // view is gone; the adapter and menu item are kept.
        contentView_ = null;
        emptyView = null;
        recyclerView = null;
        swipeRefreshLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Runs before super.onCreate, so prefs, the user argument and the adapter exist when the
        // sticky replay there reaches refreshAdapter.
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter receives the activity and wires its CentralActivity field only when the
        // activity is one.
        adapter = TroublesRecyclerViewAdapter_.getInstance_(getActivity(), this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged for this fragment once the view exists, through the notifier it
        // registered with in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Beans keyed by class; a second put for the same class replaces the first, and get returns
     * null for an unknown class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    @SuppressWarnings(value = { "unchecked", "cast" })
    public <T extends Object> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T extends Object> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These IDs must be present in the inflated layout, since setupRecyclerView, run right
        // after, uses the list directly.
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_list));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl));
            setupRecyclerView();
            setupEmptyListView();
    }

    /**
     * Only a present "user" key sets the field; without it user stays null and getUser falls back
     * to the sticky UserMessage.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(USER_ARG)) {
                user = ((User) args_.getSerializable(USER_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The clear item is captured before the parent method runs, because that method sets its
        // visibility directly.
        inflater.inflate(R.menu.central_troubles_actions, menu);
        clearTroublesAction = menu.findItem(R.id.action_clear_troubles);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Consumes the clear item; any other item goes to the parent.
        if (item.getItemId() == R.id.action_clear_troubles) {
            onClearTroublesAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setRefreshing(final boolean isRefreshing) {
        // Hands the spinner update to the UI thread executor with zero delay instead of touching
        // the view on the caller's thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.setRefreshing(isRefreshing);
            }
        }
        , 0L);
    }

    @Override
    public void refreshAdapter(final List<Trouble> data) {
        // The task binds the list reference passed in, even if the troubles field is replaced
        // before it runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.refreshAdapter(data);
            }
        }
        , 0L);
    }

    @Override
    protected void updateClearTroublesVisibility() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TroublesFragment_.super.updateClearTroublesVisibility();
            }
        }
        , 0L);
    }

    /**
     * Always creates a TroublesFragment_ rather than the base class, so the view wiring above is
     * present; the user set via user() travels in the argument Bundle.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, TroublesFragment>
    {


        @Override
        public TroublesFragment build() {
            TroublesFragment_ fragment_ = new TroublesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ user(User user) {
            args.putSerializable(USER_ARG, user);
            return this;
        }

    }

    /**
     * Row view that inflates its layout into itself on the first onFinishInflate and then binds
     * its text and icon views.
     */
    public static final class TroublesFragmentItemView_
            extends TroublesFragment.TroublesFragmentItemView
            implements HasViews, OnViewChangedListener
    {

        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public TroublesFragmentItemView_(Context context) {
            super(context);
            init_();
        }

        public static TroublesFragment.TroublesFragmentItemView build(Context context) {
            TroublesFragmentItemView_ instance = new TroublesFragmentItemView_(context);
            // Called by hand because a view created in code gets no onFinishInflate from an
            // inflater; without it the row would have no children and null fields.
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            // The flag keeps a repeated onFinishInflate from inflating the layout a second time.
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_central_troubles, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Registers with this view's own notifier only, restoring the previous notifier
            // straight after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends android.view.View> T internalFindViewById(int id) {
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            textTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
            iconIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon1));
        }

    }

    /**
     * Creates the adapter and fills its CentralActivity field from the supplied context.
     */
    public static final class TroublesRecyclerViewAdapter_
            extends TroublesFragment.TroublesRecyclerViewAdapter
    {

        private Context context_;
        private Object rootFragment_;

        private TroublesRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        private TroublesRecyclerViewAdapter_(Context context, Object rootFragment) {
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static TroublesRecyclerViewAdapter_ getInstance_(Context context) {
            return new TroublesRecyclerViewAdapter_(context);
        }

        public static TroublesRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new TroublesRecyclerViewAdapter_(context, rootFragment);
        }

        private void init_() {
            // A context that is not a CentralActivity is only logged, and the field keeps whatever
            // value it had, null on first init.
            if (context_ instanceof CentralActivity) {
                context = ((CentralActivity) context_);
            } else {
                Log.w("TroublesRecyclerViewAda", ((("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext CentralActivity won't be populated")));
            }
        }

        /**
         * Swaps the context and reruns the same wiring as construction.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

}
