/*
 * Extends ArmInfoDialog and fills in its fields and views at runtime through the
 * AndroidAnnotations API. A caller chains values into FragmentBuilder_, and build() hands them to
 * a new instance as its arguments Bundle. In onCreate, init_ registers the fragment with its own
 * notifier, copies the arguments into the inherited fields and creates the adapter. onViewCreated
 * then fires that notifier, and onViewChanged binds the buttons and list before running the setup
 * and data methods in a fixed order. The nested item views inflate their layouts once each and
 * bind their name text view the same way.
 */
package pl.bralelix.perfectacontrol.features.central.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;

public final class ArmInfoDialog_
    extends ArmInfoDialog
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Bundle keys that must match between the builder setters and injectFragmentArguments_;
     * renaming one side alone would silently drop that value.
     */
    public final static String BLOCKED_INPUTS_ARG = "blockedInputs";
    public final static String MODE_ARG = "mode";
    public final static String TROUBLE_STATES_ARG = "troubleStates";
    public final static String TROUBLE_NAMES_ARG = "troubleNames";
    public final static String VIOLATED_INPUTS_ARG = "violatedInputs";
    /**
     * Root view from onCreateView; it is null before onCreateView and after onDestroyView, so
     * internalFindViewById returns null at those times.
     */
    private View contentView_;
    /**
     * Per-fragment notifier; only listeners registered while it is the current notifier receive
     * this fragment's view-changed callback.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by class; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public static ArmInfoDialog_.FragmentBuilder_ builder() {
        return new ArmInfoDialog_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, so init_ registers into this
        // fragment's notifier and the old one is restored afterward. init_ runs before
        // super.onCreate so the argument fields and adapter are already set when the superclass
        // code runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null, not a lookup result, while no view exists, so a caller must not rely on a
     * non-null result outside the view lifetime.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may build its own view; only if it returns null is d_arm_info inflated,
        // with attachToRoot false because the fragment's container attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_arm_info, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After the superclass tears down, the root and bound widgets are cleared so this
        // instance, which can outlive its view, keeps no reference to the old hierarchy.
        super.onDestroyView();
        contentView_ = null;
        positiveBtn = null;
        negativeBtn = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter receives the hosting activity; if that is not a CentralActivity, the
        // adapter's context field is left unset and a warning is logged.
        this.adapter = StringRecyclerViewAdapter_.getInstance_(this.getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass handling, which triggers onViewChanged below with the new
        // view in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves the matching field null rather than throwing.
        positiveBtn = ((Button) hasViews.internalFindViewById(R.id.bt_positive));
        negativeBtn = ((Button) hasViews.internalFindViewById(R.id.bt_negative));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        // Buttons and list are configured first, then the three data sets are filled, and
        // refreshAdapter runs last so the list reflects all of them at once.
        setupButtons();
        setupRecyclerView();
        setTroubleList();
        setViolatedInputsList();
        setBlockedInputsList();
        refreshAdapter();
    }

    private void injectFragmentArguments_() {
        // A missing Bundle or key leaves the field at whatever ArmInfoDialog initialised it to.
        // The casts check only the ArrayList type, not the element type, so wrong elements fail
        // later at use.
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(BLOCKED_INPUTS_ARG)) {
                blockedInputs = ((ArrayList<Boolean> ) args.getSerializable(BLOCKED_INPUTS_ARG));
            }
            if (args.containsKey(VIOLATED_INPUTS_ARG)) {
                violatedInputs = ((ArrayList<Boolean> ) args.getSerializable(VIOLATED_INPUTS_ARG));
            }
            if (args.containsKey(MODE_ARG)) {
                mode = args.getInt(MODE_ARG);
            }
            if (args.containsKey(TROUBLE_STATES_ARG)) {
                troubleStates = ((ArrayList<TroubleState> ) args.getSerializable(TROUBLE_STATES_ARG));
            }
            if (args.containsKey(TROUBLE_NAMES_ARG)) {
                troubleNames = ((ArrayList<TroubleName> ) args.getSerializable(TROUBLE_NAMES_ARG));
            }
        }
    }

    /**
     * Each setter writes one key into args and returns the builder for chaining, e.g.
     * builder().mode(2).troubleStates(list).build() yields a fragment whose mode field becomes 2
     * in onCreate.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<ArmInfoDialog_.FragmentBuilder_, ArmInfoDialog>
    {


        @Override
        public ArmInfoDialog build() {
            // The subclass is created here so that callers typed against ArmInfoDialog still get
            // the version with argument injection and view binding.
            ArmInfoDialog_ fragment_ = new ArmInfoDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ArmInfoDialog_.FragmentBuilder_ blockedInputs(ArrayList<Boolean> blockedInputs) {
            args.putSerializable(BLOCKED_INPUTS_ARG, blockedInputs);
            return this;
        }

        public ArmInfoDialog_.FragmentBuilder_ violatedInputs(ArrayList<Boolean> violatedInputs) {
            args.putSerializable(VIOLATED_INPUTS_ARG, violatedInputs);
            return this;
        }

        /**
         * Stored with putInt, which pairs with the getInt read in injectFragmentArguments_.
         */
        public ArmInfoDialog_.FragmentBuilder_ mode(int mode) {
            args.putInt(MODE_ARG, mode);
            return this;
        }

        public ArmInfoDialog_.FragmentBuilder_ troubleStates(ArrayList<TroubleState> troubleStates) {
            args.putSerializable(TROUBLE_STATES_ARG, troubleStates);
            return this;
        }

        public ArmInfoDialog_.FragmentBuilder_ troubleNames(ArrayList<TroubleName> troubleNames) {
            args.putSerializable(TROUBLE_NAMES_ARG, troubleNames);
            return this;
        }

    }

    /**
     * Adapter variant that fills the inherited context field from the Context it is given.
     */
    public static final class StringRecyclerViewAdapter_
        extends ArmInfoDialog.StringRecyclerViewAdapter
    {

        private Context context_;
        private Object rootFragment_;

        private  StringRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        /**
         * Keeps the owning fragment alongside the context, then applies the same context check as
         * the single-argument constructor.
         */
        private  StringRecyclerViewAdapter_(Context context, Object rootFragment) {
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static ArmInfoDialog_.StringRecyclerViewAdapter_ getInstance_(Context context) {
            return new ArmInfoDialog_.StringRecyclerViewAdapter_(context);
        }

        public static ArmInfoDialog_.StringRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new ArmInfoDialog_.StringRecyclerViewAdapter_(context, rootFragment);
        }

        private void init_() {
            // The context is assigned only when it is a CentralActivity; otherwise the field keeps
            // its previous value and only the warning marks the gap.
            if (context_ instanceof CentralActivity) {
                context = ((CentralActivity) context_);
            } else {
                Log.w("StringRecyclerViewAdapt", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext CentralActivity won't be populated");
            }

        }

        /**
         * Swaps the stored Context and repeats the same check, so passing a non-CentralActivity
         * leaves the earlier context in place.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }
    }

    public static final class StringItemView_
        extends ArmInfoDialog.StringItemView
        implements HasViews, OnViewChangedListener
    {

        /**
         * Guards against inflating i_string twice if onFinishInflate is called both by build() and
         * by the framework.
         */
        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public StringItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * A view constructed in code gets no framework onFinishInflate call, so build() invokes it
         * to inflate the layout and bind nameView before returning.
         */
        public static ArmInfoDialog.StringItemView build(Context context) {
            ArmInfoDialog_.StringItemView_ instance = new ArmInfoDialog_.StringItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Inflates into this view as parent, then notifies so onViewChanged can look up
                // the name field inside the new children.
                inflate(getContext(), R.layout.i_string, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Temporarily swaps in this view's notifier so the registration lands there, then
            // restores the previous one for other components.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        public <T extends View> T internalFindViewById(int id) {
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // A layout without the name id leaves nameView null.
            nameView = ((TextView) hasViews.internalFindViewById(R.id.name));
        }

    }

    /**
     * Same one-time inflate and bind pattern as StringItemView_, but with the i_title layout.
     */
    public static final class TitleItemView_
        extends ArmInfoDialog.TitleItemView
        implements HasViews, OnViewChangedListener
    {

        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public TitleItemView_(Context context) {
            super(context);
            init_();
        }

        public static ArmInfoDialog.TitleItemView build(Context context) {
            ArmInfoDialog_.TitleItemView_ instance = new ArmInfoDialog_.TitleItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                inflate(getContext(), R.layout.i_title, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        public <T extends View> T internalFindViewById(int id) {
            return ((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            nameView = ((TextView) hasViews.internalFindViewById(R.id.name));
        }

    }

}
