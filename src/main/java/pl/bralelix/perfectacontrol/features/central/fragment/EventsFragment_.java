/*
 * Extends EventsFragment with its lifecycle wiring. onCreate runs init_, which creates Prefs_,
 * registers the fragment for view callbacks, builds the adapter and turns on the options menu.
 * onCreateView inflates f_central_events unless the superclass supplies a view. onViewCreated then
 * fires the notifier, so onViewChanged can look up the four child views and run the base setup
 * methods; onDestroyView clears those references again. The three refresh methods are moved onto
 * the main thread. The nested classes build the adapter and the two row views, each inflating its
 * layout once and binding its children through the same notifier pattern.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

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
import pl.bralelix.perfectacontrol.features.central.model.EventDetail;

public final class EventsFragment_
  extends EventsFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Listeners registered during init_ end up here, and onViewCreated fires them once the content
   * view exists.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // registerOnViewChangedListener attaches to whichever notifier is current. This fragment's own
    // notifier is installed first and the previous one put back afterwards; without the swap,
    // onViewChanged would be registered elsewhere and the view fields would never be assigned.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so prefs and adapter are already set when the base class's
    // onCreate executes.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    // contentView_ is only non-null between onCreateView and onDestroyView, so lookups outside
    // that window return null.
    return ((contentView_ == null)?null:contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view returned by the superclass takes precedence; the layout is inflated only as a
    // fallback. attachToRoot is false because the fragment manager adds the view to the container
    // itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.f_central_events, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping these references lets the old view hierarchy go while the fragment instance lives
    // on. onViewChanged reassigns all four fields on the next onViewCreated.
    contentView_ = null;
    upActionButton = null;
    recyclerView = null;
    emptyView = null;
    swipeRefreshLayout = null;
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    adapter = EventsRecyclerViewAdapter_.getInstance_(getActivity(), this);
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public<T> T getBean(Class<T> beanClass) {
    // The cast is unchecked, and a class that was never passed to putBean yields null.
    return ((T) beans_.get(beanClass));
  }

  @Override
  public<T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any id missing from the layout leaves its field null. The two setup calls run only after all
    // four fields are assigned, so they can use any of them.
    upActionButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab_up));
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
    emptyView = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_list));
    swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srl));
    setupEmptyListView();
    setupRecyclerView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is inflated before the base call, so its items come ahead of anything the base
    // class adds.
    inflater.inflate(R.menu.central_events_actions, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only filter and send are consumed here and reported as handled; every other id is passed to
    // the base class.
    switch (item.getItemId()) {
      case R.id.action_filter:
        onFilterAction();
        return true;
      case R.id.action_send:
        onSendAction();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setTopRefreshing(final boolean isRefreshing) {
    // With an empty id and zero delay, the superclass body is scheduled on the main thread.
    // Callers on any thread can then touch the refresh indicator.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EventsFragment_.super.setTopRefreshing(isRefreshing);
      }
    }, 0L);
  }

  @Override
  public void setBottomRefreshing(final boolean isRefreshing) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EventsFragment_.super.setBottomRefreshing(isRefreshing);
      }
    }, 0L);
  }

  @Override
  public void refreshAdapter(final List<EventDetail> events, final List<Integer> filters) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Both lists are captured as passed and handed to the base method when the task runs on
        // the main thread.
        EventsFragment_.super.refreshAdapter(events, filters);
      }
    }, 0L);
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, EventsFragment> {


    @Override
    public EventsFragment build() {
      EventsFragment_ fragment_ = new EventsFragment_();
      // args holds whatever was collected through the builder. Creating EventsFragment_ rather
      // than EventsFragment is what gives the result the wiring above.
      fragment_.setArguments(args);
      return fragment_;
    }
  }

  public final static class EventsRecyclerViewAdapter_
      extends EventsRecyclerViewAdapter
  {

    private Context context_;
    private Object rootFragment_;

    private EventsRecyclerViewAdapter_(Context context) {
      super();
      context_ = context;
      init_();
    }

    private EventsRecyclerViewAdapter_(Context context, Object rootFragment) {
      super();
      context_ = context;
      rootFragment_ = rootFragment;
      init_();
    }

    public static EventsRecyclerViewAdapter_ getInstance_(Context context) {
      return new EventsRecyclerViewAdapter_(context);
    }

    public static EventsRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
      return new EventsRecyclerViewAdapter_(context, rootFragment);
    }

    private void init_() {
      // The context field is assigned only for a CentralActivity; any other context is logged and
      // leaves the field unchanged, which is null on first construction.
      if (context_ instanceof CentralActivity) {
        context = ((CentralActivity) context_);
      } else {
        Log.w("EventsRecyclerViewAdapt", ("Due to Context class "+ context_.getClass().getSimpleName())+", the @RootContext CentralActivity won't be populated");
      }
    }

    /**
     * Re-running init_ with a non-CentralActivity context keeps the previously assigned
     * CentralActivity in context.
     */
    public void rebind(Context context) {
      context_ = context;
      init_();
    }

  }

  public final static class EventFooterItemView_
      extends EventFooterItemView
      implements HasViews, OnViewChangedListener
  {

    /**
     * build calls onFinishInflate by hand, and the framework may call it again; this flag keeps
     * the layout from being inflated twice.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EventFooterItemView_(Context context) {
      super(context);
      init_();
    }

    public static EventFooterItemView build(Context context) {
      EventFooterItemView_ instance = new EventFooterItemView_(context);
      // A view created through the constructor never passes through XML inflation, so
      // onFinishInflate is called here to inflate the layout and bind bottomProgressView.
      instance.onFinishInflate();
      return instance;
    }

    @Override
    public void onFinishInflate() {
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        // Passing this as the root attaches the footer layout's children directly to this view.
        inflate(getContext(), R.layout.i_central_events_footer, this);
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
    }

    private void init_() {
      // This is the same swap as in the fragment's onCreate, so onViewChanged lands on this view's
      // own notifier.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
      return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
      // Stays null if the footer layout has no bottom_progress id.
      bottomProgressView = ((ProgressBar) hasViews.internalFindViewById(R.id.bottom_progress));
    }

  }

  public final static class EventDetailsItemView_
      extends EventDetailsItemView
      implements HasViews, OnViewChangedListener
  {

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EventDetailsItemView_(Context context) {
      super(context);
      init_();
    }

    public static EventDetailsItemView build(Context context) {
      EventDetailsItemView_ instance = new EventDetailsItemView_(context);
      // As with the footer, the manual onFinishInflate call inflates i_central_events and assigns
      // the six child fields before the instance is returned.
      instance.onFinishInflate();
      return instance;
    }

    @Override
    public void onFinishInflate() {
      if (!alreadyInflated_) {
        alreadyInflated_ = true;
        inflate(getContext(), R.layout.i_central_events, this);
        onViewChangedNotifier_.notifyViewChanged(this);
      }
      super.onFinishInflate();
    }

    private void init_() {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
      return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
      // All six fields are assigned on every notification; an id absent from the row layout leaves
      // its field null.
      iconIV = ((ImageView) hasViews.internalFindViewById(R.id.iv_circle));
      titleTV = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
      nameTV = ((TextView) hasViews.internalFindViewById(R.id.tv_name));
      dateTV = ((TextView) hasViews.internalFindViewById(R.id.tv_date));
      zoneTV = ((TextView) hasViews.internalFindViewById(R.id.tv_zone));
      viewLL = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_view));
    }

  }

}
