/*
 * Adds dependency, argument and view wiring to InputsFragment, and moves four of its UI updates
 * onto the main thread. onCreate swaps in this fragment's own OnViewChangedNotifier and runs
 * init_, which sets up preferences, registers the listener, reads the "user" argument and creates
 * the adapter; it then calls the parent and restores the previous notifier. Once the view exists,
 * onViewCreated fires the notifier, so onViewChanged can look up the list, refresh layout,
 * coordinator and empty-text views before setupRecyclerView runs. The nested builder stores the
 * user in the argument Bundle, the adapter subclass fills in its CentralActivity, and the row view
 * subclass inflates its layout and finds its child views.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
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
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.model.User;

public final class InputsFragment_
        extends InputsFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

  /**
   * Bundle key that both FragmentBuilder_.user and injectFragmentArguments_ use; if the two
   * differ, the user is never read back.
   */
  public static final String USER_ARG = "user";

  private View contentView_;

  /**
   * Notifier owned by this fragment. Only listeners registered while it is the current notifier,
   * which is during onCreate, are told when the view is ready.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Per-instance store behind getBean and putBean, keyed by class, so a second putBean for the
   * same class replaces the first.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap <Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier that was current, so it can be restored at the end.
    // init_ must run between the swap and the restore so its registration lands on this fragment's
    // notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so prefs, user and adapter are already set when the parent's
    // onCreate uses them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView and after onDestroyView this returns null, so every lookup in
    // onViewChanged would give null outside that window.
    if (contentView_ == null) {
      return null;
    }
    return (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent may supply its own view. The default recycler layout is inflated only when it
    // returns null, and it is not attached to the container (attachToRoot false).
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.v_recycler_view, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Dropping the view references after the parent's teardown lets the old view tree be collected
    // while the fragment object lives on. onViewChanged fills them again the next time a view is
    // created.
    super.onDestroyView();
    contentView_ = null;
    this.recyclerView = null;
    this.swipeRefreshLayout = null;
    this.coordinatorLayout = null;
    this.emptyView = null;
  }

  private void init_(Bundle savedInstanceState) {
    // getActivity() is available here because onCreate runs after the fragment is attached.
    this.prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    // The adapter gets the hosting activity. Its init_ sets the CentralActivity field only when
    // the activity is of that type.
    adapter = InputsRecyclerViewAdapter_.getInstance_(getActivity(), this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fired after the parent's onViewCreated. Lookups then go through contentView_, which
    // onCreateView has already set.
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
    // Each id is searched inside contentView_, and an id that is missing from the layout leaves
    // its field null. setupRecyclerView runs only after all four fields are assigned.
    recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
    swipeRefreshLayout = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl);
    coordinatorLayout = (CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout);
    emptyView = (TextView) hasViews.internalFindViewById(R.id.tv_empty_list);
    setupRecyclerView();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    // With no arguments or no "user" key, user keeps its current value. A stored value that is not
    // a User makes the cast throw ClassCastException.
    if (args_ != null) {
      if (args_.containsKey(USER_ARG)) {
        user = ((User) args_.getSerializable(USER_ARG));
      }
    }
  }

  @Override
  public void setEmptyViewVisibility(final int visibility) {
    // Passes the parent call to the main thread through UiThreadExecutor with no delay, so callers
    // on other threads can use it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        InputsFragment_.super.setEmptyViewVisibility(visibility);
      }
    }, 0);
  }

  @Override
  public void setRefreshing(final boolean refreshing) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        InputsFragment_.super.setRefreshing(refreshing);
      }
    }, 0);
  }

  @Override
  public void refreshAdapter(final List<Input> components) {
    // The list is captured by reference, so the parent sees its contents as they are when the task
    // runs, not as they were at the call.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        InputsFragment_.super.refreshAdapter(components);
      }
    }, 0);
  }

  @Override
  public void updateActionMode() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        InputsFragment_.super.updateActionMode();
      }
    }, 0);
  }

  /**
   * args is the Bundle inherited from FragmentBuilder. build creates this subclass rather than the
   * base class so that the wiring above takes effect.
   */
  public static class FragmentBuilder_
          extends FragmentBuilder<FragmentBuilder_, InputsFragment> {

    @Override
    public InputsFragment build() {
      InputsFragment_ fragment_ = new InputsFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    /**
     * Returns the builder so calls can be chained, for example builder().user(u).build().
     */
    public FragmentBuilder_ user(User user) {
      args.putSerializable(USER_ARG, user);
      return this;
    }
  }

  /**
   * Adapter subclass that receives the hosting Context and, optionally, the fragment that created
   * it.
   */
  public static final class InputsRecyclerViewAdapter_
          extends InputsFragment.InputsRecyclerViewAdapter {

    private Context context_;

    private Object rootFragment_;

    private InputsRecyclerViewAdapter_(Context context) {
      context_ = context;
      init_();
    }

    private InputsRecyclerViewAdapter_(Context context, Object rootFragment) {
      context_ = context;
      rootFragment_ = rootFragment;
      init_();
    }

    public static InputsRecyclerViewAdapter_ getInstance_(Context context) {
      return new InputsRecyclerViewAdapter_(context);
    }

    public static InputsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
      return new InputsRecyclerViewAdapter_(context, rootFragment);
    }

    private void init_() {
      // Only a CentralActivity fills the inherited context field. Any other Context logs a warning
      // and leaves the field as it was, so after a rebind with a different Context the earlier
      // activity stays.
      if (context_ instanceof CentralActivity) {
        context = ((CentralActivity) context_);
      } else {
        Log.w("InputsRecyclerViewAdapt", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext CentralActivity won't be populated");
      }
    }

    /**
     * Swaps the raw Context and runs the same type check again.
     */
    public void rebind(Context context) {
      context_ = context;
      init_();
    }
  }

  public static final class InputsFragmentItemView_
          extends InputsFragment.InputsFragmentItemView
          implements HasViews, OnViewChangedListener {

    /**
     * Set once the row layout has been inflated, so calls to onFinishInflate from both build and
     * the framework never inflate it twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public InputsFragmentItemView_(Context context) {
      super(context);
      init_();
    }

    /**
     * A view created in code never gets onFinishInflate from an XML inflater, so build calls it
     * directly to inflate the row and find its views.
     */
    public static InputsFragment.InputsFragmentItemView build(Context context) {
      InputsFragmentItemView_ instance = new InputsFragmentItemView_(context);
      instance.onFinishInflate();
      return instance;
    }

    @Override
    public void onFinishInflate() {
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        // Inflates the row layout as children of this view. The notification that follows then
        // finds nameView, stateView and the alarm icons among them.
        inflate(getContext(), R.layout.i_central_inputs, this);
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      // The parent's onFinishInflate is called on every call, including repeat calls that skip
      // inflation.
      super.onFinishInflate();
    }

    private void init_() {
      // Same swap as the fragment's onCreate: the registration lands on this view's own notifier,
      // then the previous global one is restored.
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
      nameView = (TextView) hasViews.internalFindViewById(R.id.name);
      stateView = (ImageView) hasViews.internalFindViewById(android.R.id.icon1);
      alarmSource1View = (ImageView) hasViews.internalFindViewById(R.id.first1);
      alarmSource2View = (ImageView) hasViews.internalFindViewById(R.id.first2);
    }
  }
}
