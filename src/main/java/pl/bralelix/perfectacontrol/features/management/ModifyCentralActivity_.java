/*
 * Subclass that wires ModifyCentralActivity to the Android framework. It injects prefs, app, the
 * keyboard service and the centralId extra, saves and restores instance state, binds views and
 * routes options-menu items. It also runs the dialog show and close methods on the main thread.
 * onCreate fixes the order: fields and saved state are set before super.onCreate, and views are
 * bound only once the layout is set. IntentBuilder_ starts the screen and stores centralId under
 * the same key that injectExtras_ reads back.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta_;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;

public final class ModifyCentralActivity_
        extends ModifyCentralActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Key of the scan result string read in onActivityResult.
     */
    public static final String CENTRAL_DATA_EXTRA = "central data";
    /**
     * Key shared by IntentBuilder_.centralId and injectExtras_.
     */
    public static final String CENTRAL_ID_EXTRA = "centralId";
    /**
     * Holds the listeners registered during init_ and tells them when the content view changes,
     * which is how onViewChanged binds the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the registration in init_ lands on it;
        // the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, so toolbar, tabs and pager are still null
        // during super.onCreate and are bound only here.
        setContentView(R.layout.a_modify_central);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        app = Perfecta_.getInstance();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // Extras are read before saved state; the restore does not touch centralId, so centralId
        // always comes from the intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Each setContentView variant notifies the listeners after the parent sets the view, so the
     * view fields are rebound whenever the content changes.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(Context context) {
        return new ModifyCentralActivity_.IntentBuilder_(context);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ModifyCentralActivity_.IntentBuilder_(fragment);
    }

    public static ModifyCentralActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ModifyCentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id, and a layout without one of these ids leaves that field
        // null.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_central_actions, menu);
        // qrcodeScan is assigned only here, once the menu exists.
        qrcodeScan = menu.findItem(R.id.scan_qrcode);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Scan and save are handled here and report true; any other item falls through to the
        // parent's handling.
        boolean handled1 = true;
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.scan_qrcode) {
            onQRCodeAction();
        } else if (itemId_ == R.id.action_save) {
            onFinishAction();
        } else {
            handled1 = super.onOptionsItemSelected(item);
        }
        return handled1;
    }

    private void injectExtras_() {
        // With no extras or no key, centralId keeps its current value, for example null; a present
        // value must be a Long, which is how IntentBuilder_.centralId stores it.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CENTRAL_ID_EXTRA)) {
                centralId = ((Long) extras_.getSerializable(CENTRAL_ID_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras makes a replaced intent update centralId as well.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match those in restoreSavedInstanceState_; saving the loaded central
        // lets setupCentralData skip reloading after the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putInt("failedAttempts", failedAttempts);
        outState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
        outState.putSerializable("central", central);
        outState.putBoolean("areFiltersSetup", areFiltersSetup);
        outState.putString("defCode", defCode);
        outState.putString("defUser", defUser);
        outState.putSerializable("latestRequest", latestRequest);
        outState.putString("qrEncodedData", qrEncodedData);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // Missing keys give defaults of 0, false or null; latestRequest goes through
            // Serializable, so a null Integer comes back as null.
            failedAttempts = savedInstanceState.getInt("failedAttempts");
            isPasswordProtectedShown = savedInstanceState.getBoolean("isPasswordProtectedShown");
            central = ((Central) savedInstanceState.getSerializable("central"));
            areFiltersSetup = savedInstanceState.getBoolean("areFiltersSetup");
            defCode = savedInstanceState.getString("defCode");
            defUser = savedInstanceState.getString("defUser");
            latestRequest = ((Integer) savedInstanceState.getSerializable("latestRequest"));
            qrEncodedData = savedInstanceState.getString("qrEncodedData");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; a null result intent or null extras becomes an empty
        // Bundle, so getString yields null instead of throwing.
        switch (requestCode) {
            case 1:
                onQrCodeScanningResult(resultCode, ((data!= null)?((data.getExtras()!= null)? data.getExtras() :new Bundle()):new Bundle()).getString(CENTRAL_DATA_EXTRA));
                break;
        }
    }

    @Override
    public void showWaitingDialog() {
        // Each dialog show and close wrapper below posts the parent's method to the main thread
        // with no delay, so callers on any thread may use it and the call runs after the current
        // main-thread message.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showWaitingDialog();
            }
        }, 0L);
    }

    @Override
    public void showErrorDialog(final int messageId, final int titleId, final DialogInterface.OnDismissListener onDismissListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showErrorDialog(messageId, titleId, onDismissListener);
            }
        }, 0L);
    }

    @Override
    public void showPushDialog(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.showPushDialog(messageId);
            }
        }, 0L);
    }

    @Override
    public void closeWaitingDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closeWaitingDialog();
            }
        }, 0L);
    }

    @Override
    public void closeErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closeErrorDialog();
            }
        }, 0L);
    }

    @Override
    public void closePushDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ModifyCentralActivity_.super.closePushDialog();
            }
        }, 0L);
    }

    /**
     * Builds the launch intent; the fragment constructors take the host activity as context and
     * keep the fragment so the result goes back to it.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<ModifyCentralActivity_.IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ModifyCentralActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ModifyCentralActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order is support fragment, then platform fragment, then an Activity context; a
            // plain non-Activity context can only start the screen without a result, and the
            // support-fragment path passes no options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public ModifyCentralActivity_.IntentBuilder_ centralId(Long centralId) {
            // Stores the id as a Long under CENTRAL_ID_EXTRA, the type injectExtras_ casts to; a
            // null id is stored as well and reads back as null.
            return super.extra(CENTRAL_ID_EXTRA, centralId);
        }

    }

}
