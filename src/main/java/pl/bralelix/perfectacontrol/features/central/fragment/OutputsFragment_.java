/*
 * Adds dependency, argument and view wiring to OutputsFragment, and routes its empty-view, spinner
 * and adapter updates to the main thread. onCreate swaps in this fragment's notifier and runs
 * init_ (preferences, listener, the "user" argument, the adapter) before the parent's onCreate.
 * The parent's onCreate may then replay the sticky OutputsMessage, which already needs the
 * adapter. After the view exists, onViewCreated fires the notifier so onViewChanged can find the
 * list, refresh layout, coordinator and empty-text views before setupRecyclerView. The builder
 * puts the user into the fragment arguments, the adapter subclass fills in its CentralActivity,
 * and the row view subclass inflates the output row and finds its name and switch views.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kyleduo.switchbutton.SwitchButton;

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
import pl.bralelix.perfectacontrol.features.central.model.Output;
import pl.bralelix.perfectacontrol.features.central.model.User;

public final class OutputsFragment_
        extends OutputsFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

  /**
   * Key used both to write the user in FragmentBuilder_.user and to read it in
   * injectFragmentArguments_.
   */
  public static final String USER_ARG = "user";

  private View contentView_;

  /**
   * Notifier that collects this fragment's view listener during onCreate and fires it from
   * onViewCreated.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Class-keyed bean store behind getBean and putBean. Storing a class again overwrites the
   * earlier bean.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap <Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier that was current is kept and restored after super.onCreate, so registrations
    // made during init_ go to this fragment's notifier only.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Must run before super.onCreate: the parent may handle the sticky message there, and that
    // path calls refreshAdapter and uses the user for the access filter.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null while no view exists, so lookups made outside the view's lifetime give null
    // fields.
    if (contentView_ == null) {
      return null;
    }
    return (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The default recycler layout is inflated, without attaching it, only if the parent returns no
    // view.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.v_recycler_view, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // References to the old views are dropped after the parent's teardown; the next onViewChanged
    // sets them again.
    super.onDestroyView();
    contentView_ = null;
    this.recyclerView = null;
    this.swipeRefreshLayout = null;
    this.coordinatorLayout = null;
    this.emptyView = null;
  }

  private void init_(Bundle savedInstanceState) {
    this.prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    // The adapter gets the host activity and this fragment. Its init_ fills the CentralActivity
    // field only if the activity has that type.
    adapter = OutputsRecyclerViewAdapter_.getInstance_(getActivity(), this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the parent's onViewCreated, when contentView_ is set, so the lookups in
    // onViewChanged can succeed.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getBean(Class<T> clazz) {
    return (T) beans_.get(clazz);
  }

  @Override
  public <T> void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // An id missing from the layout leaves that field null. setupRecyclerView is called only after
    // all four fields are assigned.
    recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
    swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
    coordinatorLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout);
    emptyView = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);
    setupRecyclerView();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    // No arguments or no "user" key leaves user unchanged. A stored value of another type fails
    // the cast with ClassCastException.
    if (args_ != null) {
      if (args_.containsKey(USER_ARG)) {
        user = ((User) args_.getSerializable(USER_ARG));
      }
    }
  }

  @Override
  public void setEmptyViewVisibility(final int visibility) {
    // Handed to the main thread through UiThreadExecutor with no delay.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OutputsFragment_.super.setEmptyViewVisibility(visibility);
      }
    }, 0);
  }

  @Override
  public void setRefreshing(final boolean refreshing) {
    // onOutputMessage runs on the thread that posted the event, which is EventBus's default, so
    // calling setRefreshing(false) from there reaches the spinner through this main-thread hop.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OutputsFragment_.super.setRefreshing(refreshing);
      }
    }, 0);
  }

  @Override
  public void refreshAdapter(final List<Output> components) {
    // visibleOutputs is passed by reference. The queued task shows whatever the list holds when it
    // runs, which may already reflect a later prepareVisibleOutputs.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OutputsFragment_.super.refreshAdapter(components);
      }
    }, 0);
  }

  public static class FragmentBuilder_
          extends FragmentBuilder<FragmentBuilder_, OutputsFragment> {

    @Override
    public OutputsFragment build() {
      // Creates this subclass, so the wiring above takes effect, and attaches the Bundle the
      // builder has filled.
      OutputsFragment_ fragment_ = new OutputsFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    /**
     * Serialises the user under USER_ARG and returns the builder for chaining.
     */
    public FragmentBuilder_ user(User user) {
      args.putSerializable(USER_ARG, user);
      return this;
    }
  }

  public static final class OutputsRecyclerViewAdapter_
          extends OutputsFragment.OutputsRecyclerViewAdapter {

    private Context context_;

    private Object rootFragment_;

    private OutputsRecyclerViewAdapter_(Context context) {
      context_ = context;
      init_();
    }

    private OutputsRecyclerViewAdapter_(Context context, Object rootFragment) {
      context_ = context;
      rootFragment_ = rootFragment;
      init_();
    }

    public static OutputsRecyclerViewAdapter_ getInstance_(Context context) {
      return new OutputsRecyclerViewAdapter_(context);
    }

    public static OutputsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
      return new OutputsRecyclerViewAdapter_(context, rootFragment);
    }

    private void init_() {
      // A Context that is not a CentralActivity logs a warning and leaves context as it was; row
      // views are then built from that value.
      if (context_ instanceof CentralActivity) {
        context = ((CentralActivity) context_);
      } else {
        Log.w("OutputsRecyclerViewAdap", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext CentralActivity won't be populated");
      }
    }

    /**
     * Replaces the stored Context and repeats the type check.
     */
    public void rebind(Context context) {
      context_ = context;
      init_();
    }
  }

  public static final class OutputsFragmentItemView_
          extends OutputsFragment.OutputsFragmentItemView
          implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the row twice when onFinishInflate is called by both build and the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutputsFragmentItemView_(Context context) {
      super(context);
      init_();
    }

    /**
     * Calls onFinishInflate itself because a view built in code gets no inflate callback, and
     * nameView and isActiveSwitch must be set before bind runs.
     */
    public static OutputsFragment.OutputsFragmentItemView build(Context context) {
      OutputsFragmentItemView_ instance = new OutputsFragmentItemView_(context);
      instance.onFinishInflate();
      return instance;
    }

    @Override
    public void onFinishInflate() {
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        // The output row is inflated into this view. The notification that follows then finds the
        // name and switch views among its children.
        inflate(getContext(), R.layout.i_central_outputs, this);
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
    }

    private void init_() {
      // Registers this view on its own notifier and then puts the previous global notifier back.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
      return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
      // Both views are looked up inside this row. A missing id leaves the field null, and bind
      // then fails on it.
      nameView = (TextView) hasViews.internalFindViewById(R.id.name);
      isActiveSwitch = (SwitchButton) hasViews.internalFindViewById(R.id.switchWidget);
    }
  }
}
