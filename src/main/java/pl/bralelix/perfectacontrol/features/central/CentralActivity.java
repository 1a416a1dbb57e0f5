/*
 * Runs the screen for one connected alarm central: it binds to CentralCommunicationService in
 * onCreate and, once bound, starts the connection with the presenter's central and the address
 * extra. The presenter gets this view in setUpCentralData and then loads the central. Methods
 * marked @UiThread are run on the main thread by AndroidAnnotations, so callers on other threads
 * can use them to set up the drawer, the tabbed pager and the badge counters. A tab, and a visible
 * drawer item, exists only for each area the user has rights to, and page changes keep the drawer
 * check mark, the action mode and a fading logo in step. A single-thread executor runs an
 * inactivity countdown: after a quiet period it shows ten one-second warnings, then finishes the
 * activity.
 */
package pl.bralelix.perfectacontrol.features.central;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.noties.debug.Debug;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.SecuredActivity;
import pl.bralelix.perfectacontrol.features.camera.VideoActivity_;
import pl.bralelix.perfectacontrol.features.central.fragment.EventsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.EventsFragment_;
import pl.bralelix.perfectacontrol.features.central.fragment.InputsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.InputsFragment_;
import pl.bralelix.perfectacontrol.features.central.fragment.OutputsFragment_;
import pl.bralelix.perfectacontrol.features.central.fragment.TroublesFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.TroublesFragment_;
import pl.bralelix.perfectacontrol.features.central.fragment.ZonesFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.ZonesFragment_;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.ZonesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.NewEventCountMessage;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.util.IntroUtils;
import pl.bralelix.perfectacontrol.util.ToolbarUtils;
import pl.bralelix.perfectacontrol.widget.CentralHelpItem;
import pl.bralelix.perfectacontrol.widget.ProgressDialogBuilder;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EActivity(R.layout.a_central)
@OptionsMenu(R.menu.central_actions)
@RequiresPresenter(CentralPresenter.class)
public class CentralActivity extends SecuredActivity<CentralPresenter> implements NavigationView.OnNavigationItemSelectedListener, VideoFragment.CentralIpCallback {

    /**
     * Fixed positions inside the submenu under R.id.central_name, not tab indexes. Hidden drawer
     * items still take their slot, so the submenu must keep the order zones, inputs, outputs,
     * troubles, events for onPageSelected to check the right item.
     */
    private static final int ZONE_NAV_INDEX = 0;
    private static final int INPUT_NAV_INDEX = 1;
    private static final int OUTPUT_NAV_INDEX = 2;
    private static final int TROUBLE_NAV_INDEX = 3;
    private static final int EVENT_NAV_INDEX = 4;

    /**
     * Used to load the central from the database and passed on to the camera screen.
     */
    @Extra
    protected long centralId;
    /**
     * Handed to startCentralConnection once the service is bound.
     */
    @Extra
    protected InetSocketAddress address;

    @ViewById(R.id.pager)
    protected ViewPager pager;
    @ViewById(R.id.tabs)
    protected TabLayout tabs;
    /**
     * Each stays null until setupViewPager finds its fragment, and stays null for good when the
     * user lacks that right. The getters at the end of the class expose these values.
     */
    private Integer zonesTabIndex = null;
    private Integer inputsTabIndex = null;
    private Integer outputsTabIndex = null;
    private Integer troublesTabIndex = null;
    private Integer eventsTabIndex = null;

    /**
     * True only while onPageSelected runs, so code reached through finishActionMode there can tell
     * a page switch from a user action.
     */
    private boolean switchingPage = false;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.drawer)
    DrawerLayout drawer;
    @ViewById(R.id.navigation_view)
    NavigationView navigationView;
    @ViewById(R.id.iv_user_icon)
    ImageView userIconIV;
    @ViewById(R.id.tv_username)
    TextView usernameTV;
    /**
     * Window Y of the logo, measured once after the first layout; 0 until then. It is compared
     * with each fragment's content end to decide whether the logo shows.
     */
    private int logoPosY;
    @ViewById(R.id.iv_logo)
    protected View logoView;
    @ViewById(R.id.block_view)
    protected View blockView;
    @ViewById(R.id.ll_central_data)
    protected View centralDataView;
    @ViewById(R.id.fl_skip)
    FrameLayout skip;
    /**
     * Kept in step by onActionModeStarted and onActionModeFinished, so it is null whenever no mode
     * is open.
     */
    private ActionMode actionMode;
    @ViewById(R.id.tv_central_name)
    TextView centralNameTV;

    //counters
    TextView zoneAlarmCountView;
    /**
     * Set by setTabAndIcon; they stay null for missing tabs, and setCounter then ignores updates
     * for them.
     */
    TextView inputAlarmCountView;
    TextView troubleCountView;
    TextView eventCountView;

    protected CentralCommunicationService centralCommunicationService;

    /**
     * Set from the bindService result and again on connect; onDestroy unbinds only while it is
     * true.
     */
    private boolean bound = false;

    private ViewPagerAdapter pagerAdapter;

    /**
     * Reused for every warning so the text changes in place instead of stacking toasts.
     */
    private Toast inactivityWarnToast;
    /**
     * Counts the warnings left; resetInactivityTimeout sets it back to 10.
     */
    private int inactivityTimeLeftSeconds;

    /**
     * Null until startInactivityTimeout, so user interaction before then schedules nothing.
     */
    private Runnable inactivityTimeoutRunnable;
    private ScheduledFuture<?> inactivityTimeoutFuture;
    /**
     * One thread, so countdown runs never overlap; it is shut down in onDestroy.
     */
    private ScheduledExecutorService inactivityTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Held only while warnings show; onPause releases it and clears it so the next warning creates
     * a new one.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager pm;
    private KeyguardManager.KeyguardLock keyguardLock;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service to return its own CentralServiceBinder, which holds for a
            // local, in-process bind.
            CentralCommunicationService.CentralServiceBinder binder = (CentralCommunicationService.CentralServiceBinder) service;
            centralCommunicationService = binder.getService();
            bound = true;

            // The connection starts only after the bind completes, using whatever central the
            // presenter holds at that moment.
            centralCommunicationService.startCentralConnection(getPresenter().getCentral(), address);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered (the service may come back), so onDestroy still unbinds.
        }
    };

    @OptionsItem(R.id.action_help)
    protected void onHelpAction() {
        // With no rights there are no pages and no fragment to explain.
        if (pagerAdapter.getCount() == 0) {
            return;
        }

        // The pager position is also the index in the adapter's page list.
        int tabIndex = getCurrentTabIndex();
        CentralFragment centralFragment = (CentralFragment) pagerAdapter.getItem(tabIndex);
        getPresenter().prepareHelpPopup(centralFragment);
    }

    @OptionsItem(R.id.action_cameras)
    protected void onCamerasAction() {
        // Cancels the countdown and any warning so the central screen does not finish while
        // cameras are shown; the next user interaction here restarts it.
        stopInactivityTimeout();
        VideoActivity_.intent(CentralActivity.this)
                .centralId(centralId)
                .startedFromCentral(true)
                .start();
    }

    @AfterViews
    protected void setUpCentralData() {
        // The view must be attached before loading, so the presenter can push results back to this
        // activity.
        getPresenter().takeView(this);
        getPresenter().loadCentralFromDb(centralId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For a connect request, a different device id hands over to the main screen and closes
        // this one. The same device jumps to the last page, which is the events tab whenever the
        // user has event rights, since setupPositions adds it last.
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                String receivedCentralDeviceId = intent.getStringExtra("device_id");
                // A missing device_id extra never equals the current id, so it also takes the
                // hand-over path.
                if (!getPresenter().getCentral().getDeviceId().equals(receivedCentralDeviceId)) {
                    MainActivity_.intent(this)
                            .deviceId(receivedCentralDeviceId)
                            .action("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL")
                            .initialNavigationRequired(true)
                            .start();
                    this.finish();
                } else {
                    // Without an adapter yet, position 0 is asked for; goToPage ignores it when
                    // the pager is already there.
                    goToPage(pagerAdapter != null ? pagerAdapter.getCount() - 1 : 0);
                }
            });
            // The lambda reads only the extra, so clearing the action does not change it, whether
            // it runs now or later.
            intent.setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                // This lambda reads the intent's action, so that branch leaves the action in
                // place.
                MainActivity_.intent(this)
                        .action(intent.getAction())
                        .initialNavigationRequired(true)
                        .start();
                this.finish();
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause lets the screen turn off normally again once the user leaves.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    @AfterViews
    protected void measureBottomLogoLocation() {
        // Measures once after the first layout; the listener removes itself so later layouts do
        // not measure again.
        logoView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int[] location = new int[2];
                        logoView.getLocationInWindow(location);
                        // location[1] is the Y coordinate in the window, the same axis as
                        // getContentEndPosY.
                        logoPosY = location[1];
                    }
                });
    }

    private AlertDialog waitingDialog;

    @AfterViews
    protected void showDownloadingDataDialog() {
        // The dialog cannot be cancelled, so its only way out is the abort button, which logs out,
        // or hideDownloadingDataDialog.
        waitingDialog = new ProgressDialogBuilder(this)
                .setTitle(R.string.waiting_title)
                .setMessage(R.string.downloading)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, (dialog, which) -> getPresenter().logout())
                .create();
        waitingDialog.show();
    }

    @UiThread
    protected void setUpDrawer(String centralName, String userName) {
        // The toolbar must be the action bar before the toggle is built, so the toggle can drive
        // its navigation icon.
        setSupportActionBar(toolbar);
        centralNameTV.setText(centralName);
        usernameTV.setText(userName);
        userIconIV.setVisibility(View.VISIBLE);

        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Draws the hamburger icon to match the drawer's current open state.
        toggle.syncState();


        navigationView.setNavigationItemSelectedListener(this);
    }

    @UiThread
    protected void setupNavigation(String centralName) {
        Menu navigationMenu = navigationView.getMenu();
        MenuItem centralGroup = navigationMenu.findItem(R.id.central_name);
        centralGroup.setTitle(centralName);
    }

    @UiThread
    public void setDrawerButton() {
        // Visibility uses the same rights checks as the adapter's setupPositions, so each visible
        // area item has a matching tab.
        navigationView.getMenu().findItem(R.id.central_zones).setVisible(getPresenter().hasZoneRights());
        navigationView.getMenu().findItem(R.id.central_inputs).setVisible(getPresenter().hasInputsRights());
        navigationView.getMenu().findItem(R.id.central_outputs).setVisible(getPresenter().hasOutputsRights());
        navigationView.getMenu().findItem(R.id.central_events).setVisible(getPresenter().hasEventsRights());
        navigationView.getMenu().findItem(R.id.central_troubles).setVisible(getPresenter().hasTroubleRights());
        navigationView.getMenu().findItem(R.id.central_about).setVisible(true);
    }

    @UiThread
    protected void setupViewPager() {
        // The adapter reads the rights once when it is built; a later rights change needs a new
        // adapter.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);

        tabs.setVisibility(View.VISIBLE);

        // After setupWithViewPager the tab count equals the adapter's page count, so i is valid in
        // both.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (pagerAdapter.getItem(i) instanceof ZonesFragment) {
                zonesTabIndex = i;
                setTabAndIcon(i, TAB_TYPE.ZONE, R.drawable.central_white_24dp);
                // A sticky event holds the last message of that type posted before this tab
                // existed; replaying it fills the badge at once, and null means none was posted
                // yet.
                ZonesMessage event = EventBus.getDefault().getStickyEvent(ZonesMessage.class);
                if(event != null){
                    getPresenter().onZonesMessage(event);
                }
            } else if (pagerAdapter.getItem(i) instanceof InputsFragment) {
                inputsTabIndex = i;
                setTabAndIcon(i, TAB_TYPE.INPUT, R.drawable.inputs_white_24dp);
                InputsMessage event = EventBus.getDefault().getStickyEvent(InputsMessage.class);
                if(event != null){
                    getPresenter().onInputMessage(event);
                }
            } else if (pagerAdapter.getItem(i) instanceof TroublesFragment) {
                troublesTabIndex = i;
                setTabAndIcon(i, TAB_TYPE.TROUBLE, R.drawable.troubles_white_24dp);
                TroubleMessage event = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
                if(event != null){
                    getPresenter().onTroubleMessage(event);
                }
            } else if (pagerAdapter.getItem(i) instanceof EventsFragment) {
                eventsTabIndex = i;
                setTabAndIcon(i, TAB_TYPE.EVENT, R.drawable.events_white_24dp);
                NewEventCountMessage event = EventBus.getDefault().getStickyEvent(NewEventCountMessage.class);
                if(event != null){
                    getPresenter().onEventCountMessage(event);
                }
            } else {
                // Only the outputs fragment reaches this branch given setupPositions; it gets a
                // plain icon and no counter view.
                outputsTabIndex = i;
                tabs.getTabAt(i).setIcon(pagerAdapter.getPageIcon(i));
            }
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The logo shows only when its Y lies below the end of the page's content.
                // Example: logo at 1500, this page ends at 1200 and the next at 1800, offset 0.25,
                // gives alpha 1 - 0.25 = 0.75, fading out as the next page slides in.
                CentralFragment currentFragment = (CentralFragment) pagerAdapter.getItem(position);

                if (currentFragment == null) {
                    return;
                }

                boolean logoBelow = logoPosY > currentFragment.getContentEndPosY();

                // The last page has no next page to blend with, so the alpha snaps to 0 or 1.
                if (position == pagerAdapter.getCount() - 1) {
                    logoView.setAlpha(logoBelow ? 1.0f : 0.0f);
                } else {
                    CentralFragment nextFragment = (CentralFragment) pagerAdapter.getItem(position + 1);
                    if (logoBelow != logoPosY > nextFragment.getContentEndPosY()) {
                        if (logoBelow) {
                            logoView.setAlpha(1 - positionOffset);
                        } else {
                            logoView.setAlpha(positionOffset);
                        }
                    } else {
                        // Sets the alpha only when it differs, avoiding needless redraws on every
                        // scroll step.
                        if (logoView.getAlpha() != (logoBelow ? 1.0f : 0.0f)) {
                            logoView.setAlpha(logoBelow ? 1.0f : 0.0f);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                switchingPage = true;
                // Closes the old page's action mode first; a new one starts below only when the
                // new page has selected components and no mode is still open.
                finishActionMode();

                // Opening the events tab clears its new-event count.
                if (pagerAdapter.getItem(position) instanceof EventsFragment) {
                    getPresenter().resetEventCount();
                }

                Fragment f = pagerAdapter.getItem(position);
                if (f instanceof CentralComponentsFragment) {
                    CentralComponentsFragment componentsFragment = (CentralComponentsFragment) f;
                    int count = componentsFragment.countSelectedComponents();
                    if (count > 0 && actionMode == null) {
                        startActionMode(componentsFragment.getActionModeCallback());
                    }
                }

                // Clears every check mark first so only the item for the current page stays
                // checked.
                SubMenu navigationSubMenu = navigationView.getMenu().findItem(R.id.central_name).getSubMenu();
                for (int i = 0; i < navigationSubMenu.size(); i++) {
                    navigationSubMenu.getItem(i).setChecked(false);
                }

                if (f instanceof ZonesFragment) {
                    navigationSubMenu.getItem(ZONE_NAV_INDEX).setChecked(true);
                } else if (f instanceof InputsFragment) {
                    navigationSubMenu.getItem(INPUT_NAV_INDEX).setChecked(true);
                } else if (f instanceof TroublesFragment) {
                    navigationSubMenu.getItem(TROUBLE_NAV_INDEX).setChecked(true);
                } else if (f instanceof EventsFragment) {
                    navigationSubMenu.getItem(EVENT_NAV_INDEX).setChecked(true);
                } else {
                    navigationSubMenu.getItem(OUTPUT_NAV_INDEX).setChecked(true);
                }

                // re-apply the title of the last navigation menu item
                MenuItem menuItem = navigationView.getMenu().getItem(navigationView.getMenu().size() - 1);
                menuItem.setTitle(menuItem.getTitle());

                switchingPage = false;
            }
        });
        // The tour runs only until the preference is set. The skip control comes first, then the
        // first step on the central's name. Clicks on blockView and the overlays go to the
        // presenter's intro listener.
        if (!prefs.centralConnectionIntroShown().get()) {
            blockView.setOnClickListener(getPresenter().onIntroClickListener());
            dismissIntro();
            startIntroForNames();
        }

    }

    /**
     * mTutorialHandler holds the current tour step, and each startIntroFor method replaces it;
     * mDismissTutorialHandler holds the skip control.
     */
    public TourGuide mDismissTutorialHandler, mTutorialHandler;

    /**
     * false clears only the current step, between steps; true also removes the skip control, hides
     * the blocker and records the tour as shown. It needs a started step, since mTutorialHandler
     * is used without a null check.
     */
    protected void cleanUpIntro(boolean dismissDialog) {
        mTutorialHandler.cleanUp();
        if (dismissDialog) {
            if (mDismissTutorialHandler != null) {
                mDismissTutorialHandler.cleanUp();
            }
            blockView.setVisibility(View.GONE);
            prefs.centralConnectionIntroShown().put(true);
        }
    }

    protected void startIntroForSideMenu() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip()
                        .setDescription(getString(R.string.intro_central_hamburger)).setGravity(Gravity.BOTTOM | Gravity.RIGHT));
        // The blocker is shown for each step; its click listener was set in setupViewPager.
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(ToolbarUtils.getToolbarNavigationIcon(toolbar));
    }

    protected void startIntroForInteractiveView() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_central_interactive)).setGravity(Gravity.TOP));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(pager);
    }

    protected void startIntroForNames() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_central_data_device)).setGravity(Gravity.BOTTOM));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(centralDataView);
    }

    protected void startIntroForHelp() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_central_help)).setGravity(Gravity.BOTTOM | Gravity.LEFT));
        blockView.setVisibility(View.VISIBLE);
        // Finds the toolbar action's view; this works only after the options menu has been
        // inflated.
        View v = findViewById(R.id.action_help);
        mTutorialHandler.playOn(v);
    }

    protected void startIntroForCameras() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getSmallCircleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_central_cameras)).setGravity(Gravity.BOTTOM | Gravity.LEFT));
        blockView.setVisibility(View.VISIBLE);
        View v = findViewById(R.id.action_cameras);
        mTutorialHandler.playOn(v);
    }

    protected void startIntroForTabs() {
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK)
                .setOverlay(IntroUtils.getRectangleOverlay(getPresenter().onIntroClickListener()))
                .setToolTip(new ToolTip().setDescription(getString(R.string.intro_central_tabs)).setGravity(Gravity.BOTTOM));
        blockView.setVisibility(View.VISIBLE);
        mTutorialHandler.playOn(tabs);
    }

    protected void dismissIntro() {
        // Builds the skip control on the skip frame; its click ends the whole tour.
        mDismissTutorialHandler = IntroUtils.getSkipIntro(this, skip, onSkipClickListener());
    }

    View.OnClickListener onSkipClickListener() {
        return view -> {
            // Removes the skip overlay and the current step, hides the blocker and records the
            // tour as shown.
            mDismissTutorialHandler.cleanUp();
            cleanUpIntro(true);
        };
    }

    /**
     * Swaps the tab's default view for an icon with a badge and keeps the badge TextView for the
     * given type. OUTPUT has no case, so it never gets a counter view.
     */
    private void setTabAndIcon(int position, TAB_TYPE tabType, int res) {

        RelativeLayout customView = (RelativeLayout) LayoutInflater
                .from(this).inflate(R.layout.t_badge_icon_tab, null);
        ImageView icon = (ImageView) customView.findViewById(R.id.tabIcon);
        icon.setImageResource(res);
        tabs.getTabAt(position).setCustomView(customView);

        switch (tabType) {
            case ZONE:
                zoneAlarmCountView = (TextView) customView.findViewById(R.id.tabCounter);
                break;
            case INPUT:
                inputAlarmCountView = (TextView) customView.findViewById(R.id.tabCounter);
                break;
            case EVENT:
                eventCountView = (TextView) customView.findViewById(R.id.tabCounter);
                break;
            case TROUBLE:
                troubleCountView = (TextView) customView.findViewById(R.id.tabCounter);
                break;
        }
    }

    protected int getCurrentTabIndex() {
        return pager.getCurrentItem();
    }

    /**
     * Safe to call with no dialog or a dialog already closed; it only dismisses one that is
     * showing.
     */
    @UiThread
    protected void hideDownloadingDataDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Snaps the logo for the current page without fading. It needs the adapter set and at least
     * one page, because an empty adapter returns a null fragment.
     */
    public void updateLogoVisibilityOnCurrentPage() {
        int tabIndex = getCurrentTabIndex();
        CentralFragment currentFragment = (CentralFragment) pagerAdapter.getItem(tabIndex);
        boolean logoBelow = logoPosY > currentFragment.getContentEndPosY();
        logoView.setAlpha(logoBelow ? 1.0f : 0.0f);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it logs out instead of the default back
        // behavior.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            getPresenter().logout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CentralCommunicationService.class);
        // Binding starts before views exist; BIND_AUTO_CREATE creates the service if it is not
        // running. The result records whether the bind request was accepted.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cameras action is hidden for a central with no cameras; the presenter's central must
        // be loaded by the time the menu is created.
        if (getPresenter().getCentral().getCameras().size() == 0) {
            MenuItem item = menu.findItem(R.id.action_cameras);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    public boolean isSwitchingPage() {
        return switchingPage;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Chooses which counter field setTabAndIcon fills.
     */
    private enum TAB_TYPE {ZONE, INPUT, OUTPUT, TROUBLE, EVENT}

    /**
     * Each setter routes to its tab's badge; a count for a tab that does not exist is dropped.
     */
    public void setZoneAlarmCounter(int count) {
        setCounter(zoneAlarmCountView, count);
    }

    public void setInputAlarmCounter(int count) {
        setCounter(inputAlarmCountView, count);
    }

    public void setTroubleCounter(int count) {
        setCounter(troubleCountView, count);
    }

    public void setEventCounter(int count) {
        setCounter(eventCountView, count);
    }

    /**
     * Worked values: 0 hides the badge, 5 shows "5", and 150 shows "99+".
     */
    @UiThread
    public void setCounter(TextView tv, int count) {
        if (tv != null) {
            String countText = String.valueOf(count);
            if (count > 99) {
                countText = "99+";
            }
            tv.setText(countText);
            tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when no mode is open.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Makes the open mode prepare its menu again, for example after the selection changes.
     */
    @UiThread
    public void updateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * Unbinds first, then stops the countdown. shutdownNow also drops any queued countdown run so
     * none can fire after destroy. The lock screen is enabled again and the dialog is closed so
     * its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        stopInactivityTimeout();
        inactivityTimeoutExecutor.shutdownNow();
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }

        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        super.onDestroy();
        super.finish();
    }

    /**
     * Shows the central's device type and system version. Showing can throw once the window is
     * gone, so the error is only logged.
     */
    public void showAboutSystemDialog(String os, String device, String centralId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(builder.getContext())
                .inflate(R.layout.d_about_central, null);

        ((TextView) viewGroup.findViewById(R.id.tv_central_type)).setText(device);
        ((TextView) viewGroup.findViewById(R.id.tv_central_version)).setText(os);

        builder.setTitle(getString(R.string.system_with_name_device, centralId)).setView(viewGroup).setPositiveButton(R.string.ok, null);
        try {
            builder.show();
        } catch (Exception e) {
            Debug.e("View is already detached");
        }
    }

    /**
     * Any dismissal, including the Close button, logs out, so the screen never stays open after a
     * connection error.
     */
    @UiThread
    public void showConnectionErrorDialog(int errorMsgId) {
        AlertDialog errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(errorMsgId)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(dialog -> getPresenter().logout())
                .create();
        try {
            errorDialog.show();
        } catch (Exception e) {
            Debug.e("View is already detached");
        }
    }

    /**
     * Builds a help dialog from the given layout; the inputs help layout also gets two items
     * labeled with zone sources 1 and 2.
     */
    public void showHelpDialog(int messageId, int layoutId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(builder.getContext())
                .inflate(layoutId, null);
        String title = getString(R.string.help) + ": " + getString(messageId);
        builder.setTitle(title).setView(view).setPositiveButton(R.string.ok, null);

        if (layoutId == R.layout.d_central_help_inputs) {
            CentralHelpItem centralHelpItem = (CentralHelpItem) view.findViewById(R.id.first1);
            centralHelpItem.setText(getString(R.string.first_alarm_source_zone, String.valueOf(1)));
            centralHelpItem = (CentralHelpItem) view.findViewById(R.id.first2);
            centralHelpItem.setText(getString(R.string.first_alarm_source_zone, String.valueOf(2)));
        }
        builder.show();
    }

    /**
     * Does nothing when the pager is missing or already on that page; otherwise it scrolls
     * smoothly, which fires onPageSelected.
     */
    public void goToPage(int position) {
        if (pager != null && pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, true);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The presenter maps the item id to an action; returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        getPresenter().onDrawerNavigation(menuItemId);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Both callback methods only log a warning and do nothing else.
     */
    @Override
    public void addOnIpOneTimeCallback(VideoFragment.OnIpOneTimeCallback onIpOneTimeCallback) {
        Debug.w("MethodException", "This method should not be called.");
    }

    @Override
    public void requestPermission() {
        Debug.w("MethodException", "This method should not be called.");
    }

    /**
     * Every touch or key press restarts the countdown and cancels a warning that is showing.
     */
    @Override
    public void onUserInteraction() {
        resetInactivityTimeout();
    }

    /**
     * Quiet for 110 s, then ten warnings one second apart, so the screen finishes after about 120
     * s without interaction.
     */
    protected void resetInactivityTimeout() {
        if (inactivityTimeoutRunnable == null) {
            return;
        }
        stopInactivityTimeout();
        inactivityTimeLeftSeconds = 10;
        inactivityTimeoutFuture = inactivityTimeoutExecutor.schedule(inactivityTimeoutRunnable, 110000L, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) does not interrupt a run in progress; clearing the future makes
     * showInactivityInformation drop a warning that run has already posted.
     */
    protected void stopInactivityTimeout() {
        if (inactivityWarnToast != null) {
            inactivityWarnToast.cancel();
        }
        if (inactivityTimeoutFuture != null) {
            inactivityTimeoutFuture.cancel(false);
        }
        inactivityTimeoutFuture = null;
    }

    protected void startInactivityTimeout() {
        // Runs on the single executor thread, not the UI thread. Each run with seconds left shows
        // a warning on the UI thread, which schedules the next run in 1 s. The run that finds 0 finishes the activity,
        // so warnings show 10 down to 1 before the disconnect.
        inactivityTimeoutRunnable = () -> {
            try {
                Debug.d("%d seconds to inactivity disconnection", inactivityTimeLeftSeconds);
                if (inactivityTimeLeftSeconds > 0) {
                    showInactivityInformation();
                } else {
                    // The toast exists by now, because the count reaches 0 only after
                    // showInactivityInformation has created it.
                    inactivityWarnToast.cancel();
                    Debug.i("Inactivity disconnection");
                    runOnUiThread(() -> Toast.makeText(this, R.string.inactivity_disconnection_device, Toast.LENGTH_SHORT).show());
                    finish();
                }
            } catch (Exception ex) {
                Debug.e(ex);
            }
        };

        resetInactivityTimeout();
    }

    @UiThread
    protected void showInactivityInformation() {
        // A touch or a stop since the tick posted this has replaced or cleared the future that ran;
        // the old count then ends here.
        if (inactivityTimeoutFuture == null || inactivityTimeoutFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
            return;
        }
        // Wakes and unlocks the device before vibrating, so the warning can be seen on a dark or
        // locked screen.
        wakeUpDevice();
        unlockDevice();
        vibrate();
        if (inactivityWarnToast == null) {
            inactivityWarnToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        inactivityWarnToast.setText(getString(R.string.inactivity_warn_device, String.valueOf(inactivityTimeLeftSeconds)));
        inactivityWarnToast.show();

        // Decrements before scheduling, so after the warning for 1 the next run finds 0 and
        // disconnects.
        inactivityTimeLeftSeconds--;
        inactivityTimeoutFuture = inactivityTimeoutExecutor.schedule(inactivityTimeoutRunnable, 1, TimeUnit.SECONDS);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            // Waits 0 ms, vibrates for 100 ms, and -1 means the pattern does not repeat.
            v.vibrate(new long[]{0L, 100L}, -1);
        }
    }

    private void wakeUpDevice() {
        // Only one lock is held at a time. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, and the 10000 ms timeout releases it by itself even if onPause never runs.
        if (wakeLock == null) {
            pm = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "gx:wakeLogTag");
            wakeLock.acquire(10000);
        }
    }

    private void unlockDevice() {
        // One lock for the screen's lifetime, so onDestroy can enable the lock screen again.
        if (keyguardLock == null) {
            KeyguardManager kmg = ((KeyguardManager) getApplicationContext()
                    .getSystemService(Context.KEYGUARD_SERVICE));
            keyguardLock = kmg.newKeyguardLock("TAG");
        }
        // Runs on every warning, so the lock screen stays disabled while the countdown runs.
        keyguardLock.disableKeyguard();
    }

    /**
     * Builds every page once, in the fixed order zones, inputs, outputs, troubles, events, keeping
     * only those the user has rights to. The activity also calls getItem directly to reach those
     * same instances.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Position> positions = new ArrayList<>();
        private Fragment currentFragment;

        private ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Each fragment except events is built with the current user.
            User user = getPresenter().getUser();
            setupPositions(user);
        }

        private void setupPositions(User user) {
            if (getPresenter().hasZoneRights()) {
                positions.add(new Position(ZonesFragment_.builder().user(user).build(), R.drawable.central_white_24dp));
            }
            if (getPresenter().hasInputsRights()) {
                positions.add(new Position(InputsFragment_.builder().user(user).build(), R.drawable.inputs_white_24dp));
            }
            if (getPresenter().hasOutputsRights()) {
                positions.add(new Position(OutputsFragment_.builder().user(user).build(), R.drawable.outputs_white_24dp));
            }
            if (getPresenter().hasTroubleRights()) {
                positions.add(new Position(TroublesFragment_.builder().user(user).build(), R.drawable.troubles_white_24dp));
            }
            if (getPresenter().hasEventsRights()) {
                positions.add(new Position(EventsFragment_.builder().build(), R.drawable.events_white_24dp));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // An empty list returns null; a position outside a non-empty list throws.
            if (positions.size() == 0) {
                return null;
            }
            return positions.get(position).fragment;
        }

        private class Position {
            final Fragment fragment;
            final Drawable icon;

            /**
             * Pairs a page with its tab icon, which is resolved once here.
             */
            private Position(Fragment fragment, int iconRes) {
                this.fragment = fragment;
                this.icon = getResources().getDrawable(iconRes);
            }
        }

        private Drawable getPageIcon(int position) {
            return positions.get(position).icon;
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        /**
         * Records the fragment the pager reports as primary before passing the call on.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs show icons only, so no page title is given.
            return null;
        }

    }

    /**
     * Each getter returns the tab position, or null when the user has no such tab.
     */
    public Integer getZonesTabIndex() {
        return zonesTabIndex;
    }

    public Integer getInputsTabIndex() {
        return inputsTabIndex;
    }

    public Integer getOutputsTabIndex() {
        return outputsTabIndex;
    }

    public Integer getTroublesTabIndex() {
        return troublesTabIndex;
    }

    public Integer getEventsTabIndex() {
        return eventsTabIndex;
    }
}
