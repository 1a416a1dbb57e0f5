/*
 * Wires a camera-management fragment subclass: its helpers and adapter are set before the parent's
 * onCreate runs, a fallback layout is inflated if the parent supplies no view, and list and
 * floating add buttons are bound once the view exists. A notifier swapped in around onCreate
 * collects this fragment as a view-change listener, and onViewCreated fires it so lookups run
 * against the stored content view. onActivityResult unpacks extras by request code into typed
 * calls on parent handlers. Nested classes give a builder that passes arguments, an adapter
 * subclass holding context and app, and a list-item view that inflates its layout once.
 */
package pl.bralelix.perfectacontrol.features.management.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta_;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.util.NotifServerHelper_;

public final class CamerasConfigFragment_
        extends CamerasConfigFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Keys read from result extras in onActivityResult; a sender using a different key makes the
     * matching handler receive null.
     */
    public static final String CENTRAL_DATA_EXTRA = "central data";
    public static final String PASSWORD_EXTRA = "password";
    public static final String CAMERA_EXTRA = "camera";
    public static final String CAMERAS_TO_ADD_EXTRA = "cameras_to_add";
    public static final String ADDRESS_EXTRA = "address";
    /**
     * Holds the listeners registered while onCreate has this notifier swapped in; it is fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Backs getBean and putBean; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier means the registerOnViewChangedListener call in
        // init_ attaches here, and restoring the previous one afterwards leaves any enclosing
        // notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so prefs, app, notifServerHelper and adapter are
        // already set when the parent's onCreate uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, in which case onViewChanged
        // gets null views and skips wiring their click listeners.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated here only when the parent returns no view; attachToRoot is false
        // because the fragment's container attaches the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_manage_camerasconfig, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping view references once the view is gone; onViewChanged assigns them again when a
        // new view is created.
        contentView_ = null;
        recyclerView = null;
        fab = null;
        fab_manually = null;
        fab_add_by_ip = null;
        fab_auto = null;
        fab_qr = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        // Registers with whichever notifier onCreate swapped in, which is onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Perfecta_.getInstance();
        // Both helpers receive this fragment as their second argument, next to the hosting
        // activity.
        notifServerHelper = NotifServerHelper_.getInstance_(getActivity(), this);
        adapter = CameraRecyclerViewAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged only after the parent's onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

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
        // The list is looked up by the platform list id, not an app id.
        recyclerView = (RecyclerView) hasViews.internalFindViewById(android.R.id.list);
        fab = (FloatingActionsMenu) hasViews.internalFindViewById(R.id.fab_menu);
        fab_manually = (FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_manually);
        fab_add_by_ip = (FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_by_ip);
        fab_auto = (FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_auto);
        fab_qr = (FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_qr);
        {
            // Each button is wired only if the layout contains it, so a missing button is skipped
            // instead of throwing.
            if (fab_manually != null) {
                fab_manually.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CamerasConfigFragment_.this.onAddManuallyButtonClick();
                    }
                });
            }
        }
        {
            if (fab_add_by_ip != null) {
                fab_add_by_ip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CamerasConfigFragment_.this.onAddByIpButtonClick();
                    }
                });
            }
        }
        {
            if (fab_auto != null) {
                fab_auto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CamerasConfigFragment_.this.onAddAutoButtonClick();
                    }
                });
            }
        }
        {
            if (fab_qr != null) {
                fab_qr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CamerasConfigFragment_.this.onAddQrButtonClick();
                    }
                });
            }
        }
        // These three parent hooks run after all fields and click listeners are bound, in this
        // order.
        onViewsCreated();
        setupDebugControls();
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes map to handlers: 1 manual dialog, 2 ONVIF list, 3 QR scan, 4 import, 5
        // image pick, 6 address. For codes other than 5 a null intent or null extras becomes an
        // empty Bundle, so a cancelled scan with no data calls onQRCodeScanningResult(resultCode,
        // null). Unknown codes are ignored.
        switch (requestCode) {
            case 3:
                Bundle qr_scanning_extras = (((data!= null ) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                onQRCodeScanningResult(resultCode, qr_scanning_extras.getString(CENTRAL_DATA_EXTRA));
                break;
            case 4:
                Bundle imported_extras = (((data!= null ) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                onImportCamera(resultCode, imported_extras.getString(PASSWORD_EXTRA));
                break;
            case 1:
                Bundle manual_result_extras = (((data!= null ) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                // getSerializable returns null when the key is absent, so the handler may receive
                // a null camera.
                onManualDialogResult(resultCode, (Camera) manual_result_extras.getSerializable(CAMERA_EXTRA));
                break;
            case 6:
                Bundle address_extras = (((data!= null ) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                onCameraAddress(resultCode, address_extras.getString(ADDRESS_EXTRA));
                break;
            case 2:
                Bundle onvif_extras = (((data!= null ) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                // Passed as a raw ArrayList; its element type is not checked here.
                onOnvifDialogResult(resultCode, (ArrayList) onvif_extras.getSerializable(CAMERAS_TO_ADD_EXTRA));
                break;
            case 5:
                // The raw intent is passed on and may be null.
                onQrCodeImageSelected(resultCode, data);
                break;
            default:
                break;
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, CamerasConfigFragment> {

        @Override
        public CamerasConfigFragment build() {
            // Creates the subclass so the wiring above applies, with the arguments collected by
            // the builder.
            CamerasConfigFragment_ fragment_ = new CamerasConfigFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    /**
     * Adapter subclass that fills the parent's app and context fields from the context it was
     * created with.
     */
    public static final class CameraRecyclerViewAdapter_
            extends pl.bralelix.perfectacontrol.features.management.fragment.CamerasConfigFragment.CameraRecyclerViewAdapter {

        private Context context_;
        private Object rootFragment_;

        private CameraRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        private CameraRecyclerViewAdapter_(Context context, Object rootFragment) {
            context_ = context;
            rootFragment_ = rootFragment;
            init_();
        }

        public static CameraRecyclerViewAdapter_ getInstance_(Context context) {
            return new CameraRecyclerViewAdapter_(context);
        }

        public static CameraRecyclerViewAdapter_ getInstance_(Context context, Object rootFragment) {
            return new CameraRecyclerViewAdapter_(context, rootFragment);
        }

        /**
         * Copies the stored context into the parent's context field; called from every constructor
         * and from rebind.
         */
        private void init_() {
            app = Perfecta_.getInstance();
            context = context_;
        }

        /**
         * Swaps in a new context and reruns init_, which also reassigns app.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

    public static final class CameraItemView_
            extends pl.bralelix.perfectacontrol.features.management.fragment.CamerasConfigFragment.CameraItemView
            implements HasViews, OnViewChangedListener {

        /**
         * Guards against inflating twice, since build calls onFinishInflate directly and inflation
         * from a layout can call it as well.
         */
        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public CameraItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * A view made in code gets no framework onFinishInflate call, so build makes it to inflate
         * the layout and bind fields.
         */
        public static CameraItemView build(Context context) {
            CameraItemView_ instance = new CameraItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Inflates the item layout into this view as root, then binds fields through
                // onViewChanged.
                inflate(getContext(), R.layout.i_manage_camera, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // Same notifier swap as the fragment's onCreate, so this view registers with its own
            // notifier only.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // Looks up views inside this item view itself.
            return (T) findViewById(id);
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            // The name and remove views use the platform text1 and icon ids; the export view uses
            // an app id.
            nameTV = (TextView) hasViews.internalFindViewById(android.R.id.text1);
            removeIV = (ImageView) hasViews.internalFindViewById(android.R.id.icon);
            exportIV = (ImageView) hasViews.internalFindViewById(R.id.export);
        }

    }

}
