/*
 * A step-by-step wizard screen for adding a central: a non-swipeable pager shows the pages, with
 * back and next buttons and one dot per page to mark progress. Navigation, QR scanning and
 * validation are all sent to the presenter. The presenter calls back in through goToPage, the
 * validation and focus methods, and the QR display methods, which reach into the current fragment.
 * A page-change listener keeps the QR menu item, the button labels and the dot animation in step
 * with the pager. Incoming connect or system-notification intents hand off to MainActivity_ and
 * close this screen.
 */
package pl.bralelix.perfectacontrol.features.management;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.management.fragment.CentralDataFragment;
import pl.bralelix.perfectacontrol.features.management.fragment.CamerasConfigFragment;
import pl.bralelix.perfectacontrol.features.management.fragment.NotificationsFragment;
import pl.bralelix.perfectacontrol.features.management.qr.QrCentralData;
import pl.bralelix.perfectacontrol.util.ViewUtils;
import pl.bralelix.perfectacontrol.widget.NonSwipeableViewPager;

@EActivity(R.layout.a_create_central)
@OptionsMenu(R.menu.create_central_actions)
public class CreateCentralActivity extends ManagementActivity {

    /**
     * Overlay returned by getBlockingView.
     */
    @ViewById(R.id.block_view)
    protected View blockView;

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @ViewById(R.id.pager)
    protected NonSwipeableViewPager pager;

    @ViewById(R.id.ll_stepper_dots)
    protected ViewGroup stepperDotsVG;

    @ViewById(R.id.bt_step_back)
    protected Button stepBackBT;

    /**
     * Returned by getStepperNextView; its label and icon switch to a done state on the last page.
     */
    @ViewById(R.id.bt_step_next)
    protected Button stepNextBT;

    @ViewById(R.id.fl_skip)
    FrameLayout skip;

    /**
     * Menu item that is visible only while the first page is shown; the page listener toggles it.
     */
    @OptionsMenuItem(R.id.scan_qrcode)
    protected MenuItem qrcodeScan;

    @OptionsItem(R.id.scan_qrcode)
    protected void onQRCodeAction() {
        getPresenter().qrCodeAction();
    }

    /**
     * Used to hide the soft keyboard whenever the page changes.
     */
    @SystemService
    protected InputMethodManager inputMethodManager;

    @Override
    public View getBlockingView() {
        return this.blockView;
    }

    @Override
    public View getStepperNextView() {
        return this.stepNextBT;
    }

    @Override
    public void setupView() {
        setupToolbar();
        setupViewPager();
        setupStepperDots();
    }

    @Override
    public void setupCentralData() {
        // Asks the presenter to start a new central only when none was restored from saved state.
        if (this.central == null) {
            getPresenter().setupCentralData(null);
        }
    }

    @Override
    public View getSkipView() {
        return skip;
    }

    /**
     * Moves the skip button to the top, away from the cameras page's button menu at the bottom.
     */
    public void changeSkipLocation() {
        ((FrameLayout.LayoutParams) skip.getLayoutParams()).gravity = Gravity.TOP | Gravity.START;
        // Changing the gravity in the existing layout params does not re-layout the view by
        // itself, so a layout pass is requested.
        skip.requestLayout();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Both branches defer the hand-off through whenAppUnlocked, then finish this screen, so
        // the user lands in MainActivity_ with initial navigation required.
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    final String deviceId = intent.getStringExtra("device_id");
                    MainActivity_.intent(CreateCentralActivity.this).deviceId(deviceId)
                            .action("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL")
                            .initialNavigationRequired(true)
                            .start();
                    finish();
                }
            });

            // Clearing the action right after scheduling does not affect the runnable, which reads
            // only the device_id extra and passes the action as a literal.
            intent.setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(new Runnable() {
                @Override
                public void run() {
                    MainActivity_.intent(CreateCentralActivity.this).action(intent.getAction()).initialNavigationRequired(true).start();
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Posted so the menu item view exists before the intro is shown
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Runs only on the first page, and assumes the fragment there is a
                // CentralDataFragment; the cast fails otherwise.
                if (pager.getCurrentItem() == 0) {
                    View qrCodeView = findViewById(R.id.scan_qrcode);
                    ((CentralDataFragment) getCurrentFragment()).startIntroForQrCode(qrCodeView);
                }
            }
        });

        return true;
    }

    protected void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    protected void setupViewPager() {
        // Swiping is disabled, so pages change only through goToPage and the stepper buttons.
        pager.setAdapter(pagerAdapter);
        pager.setSwipeEnabled(false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Starts at 0 to match the first dot, which setupStepperDots marks as active.
            private int oldPosition = 0;

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    qrcodeScan.setVisible(true);
                } else {
                    qrcodeScan.setVisible(false);
                }

                inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
                pager.clearFocus();

                stepBackBT.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                // Page indices start at 0, so with 3 pages the done label and check icon show only
                // at position 2; earlier pages get the next label and chevron.
                stepNextBT.setText(position == pagerAdapter.getCount() - 1 ? R.string.done : R.string.stepper_next);
                int btnRightDrawableId = position == pagerAdapter.getCount() - 1 ? R.drawable.check_blue_18dp : R.drawable.chevron_right_blue_18dp;
                stepNextBT.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), btnRightDrawableId), null);

                // The dots are the pager group's children in page order, so the child at each
                // index is that page's dot.
                ImageView oldDotIV = stepperDotsVG.getChildAt(oldPosition).findViewById(R.id.iv_stepper_dot);
                ImageView newDotIV = stepperDotsVG.getChildAt(position).findViewById(R.id.iv_stepper_dot);
                animateDotsTransition(oldDotIV, newDotIV);
                oldPosition = position;
            }
        });

        // getPagerItemCount is the last index, so 0 means a single page and the next button starts
        // in its done state; the listener would never fire to set it.
        if (getPagerItemCount() == 0) {
            stepNextBT.setText(R.string.done);
            stepNextBT.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.check_blue_18dp), null);
        }
    }

    protected void setupStepperDots() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Each dot is attached straight to the group, one per page, which gives the
            // index-to-dot mapping the page listener relies on.
            getLayoutInflater().inflate(R.layout.i_stepper_dot, stepperDotsVG, true);
        }

        ImageView firstDot = stepperDotsVG.getChildAt(0).findViewById(R.id.iv_stepper_dot);
        firstDot.setColorFilter(ContextCompat.getColor(this, R.color.stepper_dot_active));
        ViewUtils.setSizeDimen(this, firstDot, R.dimen.stepper_dot_active, R.dimen.stepper_dot_active);
    }

    @Click(R.id.bt_step_back)
    protected void onStepBackClick() {
        getPresenter().goToPrevPage();
    }

    @Click(R.id.bt_step_next)
    protected void onStepNextClick() {
        getPresenter().stepperNext();
    }

    @Override
    public void onBackPressed() {
        // The presenter may be null during early lifecycle, in which case the screen simply
        // closes; otherwise started edits trigger a discard prompt where Cancel just dismisses the
        // dialog.
        if (getPresenter() != null && getPresenter().wasCentralModificationStarted()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.prompt_discard_changes)
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNeutralButton(R.string.cancel, null).show();
        } else {
            finish();
        }
    }

    @Override
    public void goToPage(final int position) {
        // Asking for the page already shown does nothing, so no intro is restarted.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, true);

            if (position == 1) {
                // Waits 500 ms after the animated switch, then starts the intro only if the
                // current fragment has the expected type. Page 1 expects notifications and page 2
                // expects cameras.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pagerAdapter.getCurrentFragment() instanceof NotificationsFragment) {
                            ((NotificationsFragment) pagerAdapter.getCurrentFragment()).startNotificationIntro();
                        }
                    }
                }, 500);
            } else if (position == 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pagerAdapter.getCurrentFragment() instanceof CamerasConfigFragment) {
                            ((CamerasConfigFragment) pagerAdapter.getCurrentFragment()).startCameraIntro();
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar's up arrow through the same discard prompt as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public Fragment getCurrentFragment() {
        return pagerAdapter.getCurrentFragment();
    }

    @Override
    public Fragment getFragmentAtPosition(int position) {
        return pagerAdapter.getItem(position);
    }

    @Override
    public int getPagerCurrentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public int getPagerItemCount() {
        // Returns the last page index rather than the page count; for example, 3 pages give 2.
        return pagerAdapter.getCount() - 1;
    }

    @Override
    public void showQrCodeData(QrCentralData centralData) {
        //noinspection ConstantConditions
        ((CentralDataFragment) pagerAdapter.getCurrentFragment()).showQrCodeData(centralData);
    }

    @Override
    public void showQrCodeScanningFailedDialog() {
        //noinspection ConstantConditions
        ((CentralDataFragment) pagerAdapter.getCurrentFragment()).showQRCodeScanningFailedDialog();
    }

    @Override
    public void onNameValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) getCurrentFragment()).nameTIL.setError(getString(errorStringId));
    }

    @Override
    public void onImeiOrMacValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) getCurrentFragment()).imeiOrMacTIL.setError(getString(errorStringId));
    }

    @Override
    public void onCodeValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) getCurrentFragment()).codeTIL.setError(getString(errorStringId));
    }

    @Override
    public void onUserValidationFailed(Integer errorStringId) {
        ((CentralDataFragment) getCurrentFragment()).userTIL.setError(getString(errorStringId));
    }

    @Override
    public void onNameValidationSuccess() {
        // Turning errors off removes the shown message, and turning them back on lets later
        // failures display again; the type check skips this when another page is current.
        if (getCurrentFragment() instanceof CentralDataFragment) {
            ((CentralDataFragment) getCurrentFragment()).nameTIL.setErrorEnabled(false);
            ((CentralDataFragment) getCurrentFragment()).nameTIL.setErrorEnabled(true); // strange workaround
        }
    }

    @Override
    public void onImeiOrMacValidationSuccess() {
        if (getCurrentFragment() instanceof CentralDataFragment) {
            ((CentralDataFragment) getCurrentFragment()).imeiOrMacTIL.setErrorEnabled(false);
            ((CentralDataFragment) getCurrentFragment()).imeiOrMacTIL.setErrorEnabled(true); // strange workaround
        }
    }

    @Override
    public void onCodeValidationSuccess() {
        if (getCurrentFragment() instanceof CentralDataFragment) {
            ((CentralDataFragment) getCurrentFragment()).codeTIL.setErrorEnabled(false);
            ((CentralDataFragment) getCurrentFragment()).codeTIL.setErrorEnabled(true); // strange workaround
        }
    }

    @Override
    public void onUserValidationSuccess() {
        if (getCurrentFragment() instanceof CentralDataFragment) {
            ((CentralDataFragment) getCurrentFragment()).userTIL.setErrorEnabled(false);
            ((CentralDataFragment) getCurrentFragment()).userTIL.setErrorEnabled(true); // strange workaround
        }
    }

    @Override
    public void focusCodeField() {
        ((CentralDataFragment) getCurrentFragment()).codeET.requestFocus();

    }

    @Override
    public void focusImeiOrMacField() {
        ((CentralDataFragment) getCurrentFragment()).imeiOrMacET.requestFocus();
    }

    @Override
    public void focusNameField() {
        ((CentralDataFragment) getCurrentFragment()).nameET.requestFocus();
    }

    @Override
    public void focusUserField() {
        ((CentralDataFragment) getCurrentFragment()).userET.requestFocus();
    }

    /**
     * Colour and size change together: the old dot goes from active to inactive and the new dot
     * the reverse.
     */
    private void animateDotsTransition(final ImageView oldDot, final ImageView newDot) {
        int colorInactive = ContextCompat.getColor(this, R.color.stepper_dot_inactive);
        int colorActive = ContextCompat.getColor(this, R.color.stepper_dot_active);

        int sizeInactive = getResources().getDimensionPixelSize(R.dimen.stepper_dot_inactive);
        int sizeActive = getResources().getDimensionPixelSize(R.dimen.stepper_dot_active);

        // The "colorFilter" property drives ImageView.setColorFilter(int) by reflection, and
        // ArgbEvaluator blends each channel between the two colours.
        ObjectAnimator oldDotColorAnim = ObjectAnimator.ofObject(oldDot, "colorFilter", new ArgbEvaluator(),
                colorActive, colorInactive);
        ObjectAnimator newDotColorAnim = ObjectAnimator.ofObject(newDot, "colorFilter", new ArgbEvaluator(),
                colorInactive, colorActive);

        ValueAnimator oldDotSizeAnim = ValueAnimator.ofInt(sizeActive, sizeInactive);
        oldDotSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                // Width and height get the same value so the dot stays round; for example, with
                // inactive 8 px and active 12 px, this dot shrinks 12→8.
                ViewUtils.setSizePx(oldDot, val, val);
            }
        });
        ValueAnimator newDotSizeAnim = ValueAnimator.ofInt(sizeInactive, sizeActive);
        newDotSizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewUtils.setSizePx(newDot, val, val);
            }
        });

        AnimatorSet set = new AnimatorSet();
        // All four animators start together and use the default duration.
        set.play(oldDotColorAnim).with(newDotColorAnim).with(oldDotSizeAnim).with(newDotSizeAnim);
        set.start();
    }
}
