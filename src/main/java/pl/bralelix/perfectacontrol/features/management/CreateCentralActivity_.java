/*
 * A subclass of CreateCentralActivity that performs the injection and wiring declared by its
 * AndroidAnnotations annotations. onCreate installs its own view-change notifier, injects
 * preferences, the app instance and the input method service, and restores saved fields. It then
 * sets the layout, which triggers onViewChanged to bind views and click listeners. It also
 * inflates the options menu and dispatches the QR item, saves and restores state by key, and
 * routes scanner results to onQrCodeScanningResult. The dialog methods run on the UI thread, and
 * IntentBuilder_ starts this screen from a context or fragment.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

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
import pl.bralelix.perfectacontrol.widget.NonSwipeableViewPager;

public final class CreateCentralActivity_ extends CreateCentralActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key under which a scanner result carries the encoded central data.
     */
    public static final String CENTRAL_DATA_EXTRA = "central data";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is installed, registerOnViewChangedListener in init_ attaches to
        // this activity; the previous one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The overridden setContentView fires onViewChanged, which binds the view fields and
        // attaches click listeners.
        setContentView(R.layout.a_create_central);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast takes the caller's expected type; a mismatch throws
        // ClassCastException where the result is assigned.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        app = Perfecta_.getInstance();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // Restoring last means saved values overwrite any defaults set earlier.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so the view fields are rebound whenever the
        // content is replaced.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Factories for IntentBuilder_, one for each kind of starting point.
     */
    public static CreateCentralActivity_.IntentBuilder_ intent(Context context) {
        return new CreateCentralActivity_.IntentBuilder_(context);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CreateCentralActivity_.IntentBuilder_(fragment);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CreateCentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        pager = ((NonSwipeableViewPager) hasViews.internalFindViewById(R.id.pager));
        stepperDotsVG = ((ViewGroup) hasViews.internalFindViewById(R.id.ll_stepper_dots));
        stepBackBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_back));
        stepNextBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_next));
        blockView = hasViews.internalFindViewById(R.id.block_view);
        skip = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_skip));
        // A button missing from the layout is left unbound and gets no listener, so it cannot
        // cause a null dereference here.
        if (stepBackBT!= null) {
            stepBackBT.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepBackClick();
                }


            });
        }
        if (stepNextBT!= null) {
            stepNextBT.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepNextClick();
                }


            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_central_actions, menu);
        // The QR item is stored before the superclass call so the page listener can toggle its
        // visibility.
        qrcodeScan = menu.findItem(R.id.scan_qrcode);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The scan item is consumed here; other items, such as home, fall through to the
            // superclass.
            case R.id.scan_qrcode:
                handled = true;

                onQRCodeAction();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here has a matching read in restoreSavedInstanceState_; the fields are
        // inherited.
        outState.putInt("failedAttempts", failedAttempts);
        outState.putBoolean("isPasswordProtectedShown", isPasswordProtectedShown);
        outState.putSerializable("central", central);
        outState.putBoolean("areFiltersSetup", areFiltersSetup);
        outState.putString("defCode", defCode);
        outState.putString("defUser", defUser);
        // latestRequest is an Integer that may be null, so it is stored as a Serializable instead
        // of a primitive int.
        outState.putSerializable("latestRequest", latestRequest);
        outState.putString("qrEncodedData", qrEncodedData);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh launch has no bundle, which leaves all fields at their defaults.
        if (savedInstanceState!= null) {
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
        switch (requestCode) {
            // Only request code 1, the QR scan, is handled. Missing data or extras are replaced by
            // an empty Bundle, so a cancelled scan with no data yields
            // onQrCodeScanningResult(resultCode, null) rather than an exception.
            case 1:
                Bundle bundle; if ((data!= null)&&(data.getExtras()!= null)) {
                    bundle = data.getExtras();
                } else {
                    bundle = new Bundle();
                }
                String qrcodeData = bundle.getString(CENTRAL_DATA_EXTRA);
                onQrCodeScanningResult(resultCode, qrcodeData);
                break;
            default:
                break;
        }
    }

    @Override
    public void showWaitingDialog() {
        // Runs the superclass version on the UI thread with no delay, so this and the other dialog
        // methods may be called from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showWaitingDialog();
            }


        }
        , 0);
    }

    @Override
    public void showErrorDialog(final int messageId, final int titleId, final DialogInterface.OnDismissListener onDismissListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showErrorDialog(messageId, titleId, onDismissListener);
            }


        }
        , 0);
    }

    @Override
    public void showPushDialog(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.showPushDialog(messageId);
            }


        }
        , 0);
    }

    @Override
    public void closeWaitingDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closeWaitingDialog();
            }


        }
        , 0);
    }

    @Override
    public void closeErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closeErrorDialog();
            }


        }
        , 0);
    }

    @Override
    public void closePushDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CreateCentralActivity_.super.closePushDialog();
            }


        }
        , 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on the constructor, and it decides who receives
         * the result.
         */
        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreateCentralActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment is kept so the
            // result is delivered to it.
            super(fragment.getActivity(), CreateCentralActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CreateCentralActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The precedence is support fragment, then platform fragment, then an Activity
            // context. A non-Activity context cannot receive a result, so it gets a plain start.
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
            // Returned so a caller can chain a transition after the start.
            return new PostActivityStarter(context);
        }

    }

}
