/*
 * Presenter for the central screen: while a view is attached it listens on the default EventBus
 * and gathers the user's privileges, the user's name and a names-fetched signal. Once all of these
 * have arrived it sets up the toolbar, drawer and pager a single time, then either asks the
 * central for its trouble list or reposts the stored trouble states. Other handlers keep alarm,
 * trouble and event badge counters current, store version and language changes, and clear cached
 * texts. loadCentralFromDb must run first, because most handlers read the central and the database
 * helper it fills in.
 */
package pl.bralelix.perfectacontrol.features.central;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View.OnClickListener;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.database.domain.Version;
import pl.bralelix.perfectacontrol.features.SecuredPresenter;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.builder.TroubleReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.fragment.EventsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.InputsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.OutputsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.TroublesFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.ZonesFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.model.Zone;
import pl.bralelix.perfectacontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.ZonesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.InitialStatesFetched;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ManipulatorExistMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.NamesFetchedMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ResetNewEventCount;
import pl.bralelix.perfectacontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.LanguageStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.NewEventCountMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;

/**
 * Holds per-screen state across view attach and detach; all EventBus handlers below only run
 * between onTakeView and dropView.
 */
public class CentralPresenter extends SecuredPresenter<CentralActivity> {

    private final static String TAG = "CentralPresenter";

    /**
     * Set once a UserMessage with a usable user number arrives; one of the four conditions
     * isInitialDataFetched requires.
     */
    private boolean userPrivilegesFetched;
    /**
     * Set by NamesFetchedMessage and never cleared.
     */
    private boolean namesAndConfigurationFetched;
    /**
     * Keeps the view setup in initialDataFetched to a single run, so later trouble refreshes reuse
     * the existing pager.
     */
    private boolean viewsPrepared;
    /**
     * Taken from ManipulatorExistMessage; the events, inputs and outputs rights checks depend on
     * it.
     */
    private boolean manipulatorExists;

    /**
     * Obtained lazily in loadCentralFromDb and released in onDestroy; null whenever it is not
     * held.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Filled by loadCentralFromDb; stays null if that query throws.
     */
    private Central central;

    private User user;
    /**
     * Looked up from UserNamesMessage by the user's name number.
     */
    private String userName;

    /**
     * Set by FetchTroublesMessage and cleared by the next startFetchingTroubles, which then
     * requests the list from the central instead of reposting stored states.
     */
    private boolean troubleCrcChanged;

    /**
     * Index of the next intro stage; every click advances it by one, and sometimes by two.
     */
    private int introStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Release only a helper that was actually obtained, so each getHelper call is matched by a
        // single releaseHelper.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onTakeView(CentralActivity centralActivity) {
        super.onTakeView(centralActivity);
        // EventBus refuses a second registration of the same subscriber, so reattaching a view
        // needs this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A lost-connection error may have been posted as sticky while no view was attached; the
        // screen is closed straight away in that case.
        ErrorMessage errorMessage = EventBus.getDefault().getStickyEvent(ErrorMessage.class);
        if (errorMessage != null) {
            if (errorMessage.getType() == ErrorMessage.ErrorType.LOST_CONNECTION) {
                getView().finish();
            }
        }
    }

    @Override
    public void dropView() {
        // Stops events from reaching the presenter while it has no view.
        EventBus.getDefault().unregister(this);
        super.dropView();
    }

    OnClickListener onIntroClickListener(){
         return view -> {

             // Example: at step 2 with no cameras, the extra increment plus the one at the end
             // move the step to 4, so the camera step is skipped and the next click runs case 4.
             switch (introStep){
                 case 0:
                     getView().cleanUpIntro(false);
                     getView().startIntroForTabs();
                     break;
                 case 1:
                     getView().cleanUpIntro(false);
                     getView().startIntroForHelp();
                     break;
                 case 2:
                     if(central.getCameras().isEmpty()){
                         introStep++;
                         getView().cleanUpIntro(false);
                         getView().startIntroForSideMenu();
                     }
                     else {
                         getView().cleanUpIntro(false);
                         getView().startIntroForCameras();
                     }
                     break;
                 case 3:
                     getView().cleanUpIntro(false);
                     getView().startIntroForSideMenu();
                     break;
                 case 4:
                     // Without zone or input rights the interactive stage is skipped and the intro
                     // ends here.
                     if(hasZoneRights() || hasInputsRights()) {
                         getView().cleanUpIntro(false);
                         getView().startIntroForInteractiveView();
                     }
                     else {
                         getView().cleanUpIntro(true);
                     }
                     break;
                 default:
                     getView().cleanUpIntro(true);
                     break;
             }
             introStep++;
         };
    }

    /**
     * Can be reached from several handlers; the view part runs only on the first call, but the
     * trouble fetch runs every time.
     */
    private void initialDataFetched() throws SQLException {
        if (!viewsPrepared) {
            setupToolbarData();
            setupNavigationData();

            // The downloading dialog is hidden before the pager is built, so the tabs appear in
            // its place.
            getView().hideDownloadingDataDialog();

            getView().setupViewPager();
            getView().setDrawerButton();
            getView().startInactivityTimeout();

            viewsPrepared = true;

            // Posted a single time, after the view has been prepared.
            EventBus.getDefault().post(new InitialStatesFetched());
        }

        startFetchingTroubles();
    }

    private void startFetchingTroubles() throws SQLException {
        // The stored states are read on each call, even when the command branch is taken.
        List<TroubleState> troubleStates = databaseHelper.getTroubleStatesDao().getTroubleStatesAllForCentral(central);

        // Either requests a fresh list after a CRC change, or reposts the stored states, and only
        // when both SIM values are known.
        if (troubleCrcChanged) {
            troubleCrcChanged = false;

            CentralCommand command = new TroubleReadCommandBuilder()
                    .readTroubleList(central.getUser())
                    .build();
            getView().centralCommunicationService.writeToCentral(command);
        } else if (troubleStates != null && central.getCmeSim1() != null && central.getCmeSim2() != null) {
            TroubleStateMessage troubleStateMessage = new TroubleStateMessage(troubleStates,
                    central.getCmeSim1(), central.getCmeSim2());
            EventBus.getDefault().post(troubleStateMessage);
        }

    }

    /**
     * Each handler calls this after updating its own piece, so the pieces may arrive in any order.
     */
    private boolean isInitialDataFetched() {
        Log.d(TAG, "InitialDataFetched: "
                + "userPrivilegesFetched = " + userPrivilegesFetched
                + ", namesAndConfigurationFetched = " + namesAndConfigurationFetched
                + ", (user!=null) = " + (user != null)
                + ", (userName!=null) = " + (userName != null));
        return userPrivilegesFetched
                && namesAndConfigurationFetched
                && user != null
                && userName != null;
    }

    @Subscribe
    public void onUserNamesMessage(UserNamesMessage userNamesMessage) throws SQLException {
        if (user != null) {
            // The name number is 1-based: number 3 reads index 2. If the user is not known yet,
            // onUserMessage replays the sticky names message later.
            userName = userNamesMessage.getUserComponents().get(user.getUserNameNumber() - 1).getName();
        }
        if (isInitialDataFetched()) {
            initialDataFetched();
        }
    }

    @Subscribe
    public void onManipulatorExistsMessage(ManipulatorExistMessage manipulatorExistMessage) throws SQLException {
        manipulatorExists = manipulatorExistMessage.manipulatorExists();
    }

    @Subscribe
    public void onErrorMessage(ErrorMessage errorMessage) {
        switch (errorMessage.getType()) {
            case INCORRECT_PASSWORD:
                showUserNotFoundDialog();
                break;
            case LOST_CONNECTION:
                showLostConnectionDialog();
                break;
        }
    }


    @Subscribe
    public void onUserMessage(UserMessage userMessage) throws SQLException {
        // Number 0 means the user was not found and 255 means no service access; in both cases
        // nothing is stored and userPrivilegesFetched stays false.
        if(userMessage.getUser().getUserNameNumber() == 0){
            showUserNotFoundDialog();
            return;
        }
        else if(userMessage.getUser().getUserNameNumber() == 255){
            showNoServiceAccessDialog();
            return;
        }

        if (userMessage.getUser() != null) {
            user = userMessage.getUser();
        }
        userPrivilegesFetched = true;

        // The names message may have arrived before the user was known, so its sticky copy is
        // replayed here to fill userName.
        if (userName == null) {
            UserNamesMessage sticky = EventBus.getDefault().getStickyEvent(UserNamesMessage.class);
            if (sticky != null) {
                onUserNamesMessage(sticky);
            }
        }

        if (isInitialDataFetched()) {
            initialDataFetched();
        }
    }

    @Subscribe
    public void onNamesFetchedMessage(NamesFetchedMessage namesFetchedMessage) throws SQLException {
        namesAndConfigurationFetched = true;
        if (isInitialDataFetched()) {
            initialDataFetched();
        }
    }

    @Subscribe
    public void onFetchTroubleMessage(FetchTroublesMessage fetchTroublesMessage) throws SQLException {
        if (fetchTroublesMessage.isFetching()) {
            // The flag is set even when data is not ready yet; it then waits until
            // initialDataFetched finally runs and consumes it.
            troubleCrcChanged = true;

            if (isInitialDataFetched()) {
                initialDataFetched();
            }
        }
    }

    @Subscribe
    public void onCentralVersionMessage(Version version) throws SQLException {
        // If the system version is already in the DB - updating. If not - creating new entity.
        if (central.getVersion() != null && central.getVersion().getId() != null) {
            // The stored version is updated and the caches are cleared only when major, minor or
            // compilation date differ.
            if (hasCentralVersionChanged(central.getVersion(), version)
                    || hasCentralCompilationDateChanged(central.getVersion(), version)) {
                // NEED TO CLEAR TROUBLE NAMES AND EVENTS CACHE
                Debug.i("Central Version has changed - clearing trouble names and events texts cache.");
                databaseHelper.getVersionDao().updateVersion(version, central);
                getView().centralCommunicationService.clearTroubleNames();
                getView().centralCommunicationService.clearEventTexts();
            }
        } else {
            databaseHelper.getVersionDao().createVersion(version, central);
        }
        // Links the central to the received version on every message.
        databaseHelper.getCentralsDao().updateCentralVersion(central, version);
    }

    @Subscribe
    public void onCentralLanguageMessage(LanguageStateMessage languageStateMessage) throws SQLException {
        // A null stored language always counts as a change, so the first message both saves the
        // language and clears the caches.
        if (central.getLanguage() == null || (central.getLanguage() != languageStateMessage.getLanguage())) {
            // NEED TO CLEAR TROUBLE NAMES AND EVENTS CACHE
            Debug.i("Central Language has changed - clearing trouble names and events texts cache.");
            central.setLanguage(languageStateMessage.getLanguage());
            databaseHelper.getCentralsDao().update(central);
            getView().centralCommunicationService.clearTroubleNames();
            getView().centralCommunicationService.clearEventTexts();
        }
    }

    @Subscribe
    public void onZonesMessage(ZonesMessage zonesMessage) {
        if(user == null) return;
        int alarmCount = 0;

        // Only the first two zones take their access from the user's flags; any further zones keep
        // the hasAccess value they arrived with.
        zonesMessage.getZones().get(0).hasAccess = user.getIsFirstZoneAvailable();
        zonesMessage.getZones().get(1).hasAccess = user.getIsSecondZoneAvailable();

        for (Zone zone : zonesMessage.getZones()) {
            // Example: two zones with a fire alarm, one of them not accessible, give a count of 1.
            if( (zone.fireAlarm || zone.burglarAlarm || zone.sabotageAlarm || zone.warningAlarm) && zone.exists && zone.hasAccess) {
                alarmCount++;
            }
        }
        getView().setZoneAlarmCounter(alarmCount);
    }

    @Subscribe
    public void onInputMessage(InputsMessage inputsMessage){
        int alarmCount = 0;

        for (Input input : inputsMessage.getInputs()) {

            // An input tied to neither zone counts as accessible to every user.
            boolean hasAccess =  (input.firstZone && getUser().getIsFirstZoneAvailable()) ||
                    (input.secondZone && getUser().getIsSecondZoneAvailable()) ||
                    (!input.firstZone && !input.secondZone);

            // Inputs locked permanently or temporarily are left out of the alarm count, even when
            // they are alarming.
            if( (input.alarm || input.fireAlarm || input.tamperAlarm || input.sabotage || input.violated) &&
                    !input.lockedPermanently && !input.lockedTemporary && input.exists && hasAccess) {
                alarmCount++;
            }
        }
        if(getView() != null){
            getView().setInputAlarmCounter(alarmCount);
        }

    }

    @Subscribe
    public void onTroubleMessage(TroubleMessage troubleMessage){
        // The badge shows the number of troubles in the message.
        int troubleCounter = troubleMessage.getTroubles().size();
        getView().setTroubleCounter(troubleCounter);
    }

    @Subscribe
    public void onEventCountMessage(NewEventCountMessage eventCountMessage){
        if(getView() != null){
            // The events tab is showing
            if(Integer.valueOf(getView().getCurrentTabIndex()).equals(getView().getEventsTabIndex())) {
                resetEventCount();
            }
            else{
                int eventCount = eventCountMessage.getCount();

                getView().setEventCounter(eventCount);
            }
        }
    }

    void resetEventCount(){
        // Posts a reset so that the source of the count starts again from zero, then clears the
        // badge locally.
        EventBus.getDefault().post(new ResetNewEventCount());
        if(getView() != null) {
            getView().setEventCounter(0);
        }
    }

    private boolean hasCentralVersionChanged(Version v1, Version v2) {
        // True when major or minor differs; e.g. 1.02 against 1.03 gives true.
        return !(v1.getMajor() == v2.getMajor() && v1.getMinor() == v2.getMinor());
    }

    private boolean hasCentralCompilationDateChanged(Version v1, Version v2) {
        // Compares the two compilation dates; any difference counts as a change.
        return v1.getCompilation().compareTo(v2.getCompilation()) != 0;
    }

    private void showUserNotFoundDialog() {
        if(getView() != null){
            // Each error dialog first stops the connection and hides the download dialog, so no
            // further data arrives behind it.
            getView().centralCommunicationService.stopConnection();
            getView().hideDownloadingDataDialog();
            getView().showConnectionErrorDialog(R.string.error_user_not_found);
        }
    }

    private void showLostConnectionDialog() {
        if(getView() != null) {
            getView().centralCommunicationService.stopConnection();
            // Only lost connection also stops the inactivity timeout.
            getView().stopInactivityTimeout();
            getView().hideDownloadingDataDialog();
            getView().showConnectionErrorDialog(R.string.connection_lost);
        }
    }

    private void showNoServiceAccessDialog() {
        if(getView() != null){
            getView().centralCommunicationService.stopConnection();
            getView().hideDownloadingDataDialog();
            getView().showConnectionErrorDialog(R.string.no_service_access);
        }
    }

    /**
     * Called when user press logout button.
     */
    void logout() {
        try {
            // Clears the stored notifications for this central before leaving; a failure there is
            // logged and logout continues.
            resetNotificationList();

            // CLEAR_TOP brings back an existing main activity instead of stacking a new one on
            // top.
            MainActivity_
                    .intent(getView())
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .initialNavigationRequired(false)
                    .start();
            getView().finish();
        } catch (Exception e) {
            Debug.e("Failed logout from view");
        }
    }
    
    private void resetNotificationList() {
        try {
            databaseHelper.getNotifsDao().resetNotificationListForCentral(central);
        } catch (SQLException e) {
            Debug.e("Failed to reset notification list", e);
        }
    }

    boolean hasTroubleRights() {
        // Each rights check below, except the outputs one, first tries to get back the user from
        // the sticky message.
        restoreUserIfLost();
        return user != null && user.getTests();
    }

    boolean hasEventsRights() {
        restoreUserIfLost();
        // Event rights need both the tests permission and a manipulator.
        return user != null && user.getTests() && manipulatorExists;
    }

    boolean hasInputsRights() {
        restoreUserIfLost();
        return user != null && (user.getIsFirstZoneAvailable() || user.getIsSecondZoneAvailable()) && manipulatorExists;
    }

    boolean hasOutputsRights() {
        // Independent of the user; only the presence of the manipulator counts.
        return manipulatorExists;
    }

    boolean hasZoneRights() {
        restoreUserIfLost();
        return user != null && (user.getIsFirstZoneAvailable() || user.getIsSecondZoneAvailable());
    }

    /**
     * If there is no sticky UserMessage either, the connection-lost dialog is shown and user stays
     * null, so the rights checks answer false.
     */
    private void restoreUserIfLost() {
        // Uses the sticky UserMessage so a presenter that lost its user field can still answer the
        // rights checks.
        if (user == null) {
            Debug.d("User object is lost. Retrieve user from UserMessage");
            UserMessage userMessage = EventBus.getDefault().getStickyEvent(UserMessage.class);
            if (userMessage != null) {
                user = userMessage.getUser();
            } else if(getView() != null) {
                getView().showConnectionErrorDialog(R.string.connection_lost);
            }
        }
    }

    private void prepareAboutSystemAppPopup() {
        // Minor is padded to two digits: major 2 and minor 5 give "v2.05".
        String version = "v" + central.getVersion().getMajor() + "."
                    + String.format(Locale.ENGLISH,"%02d", central.getVersion().getMinor());
        // The compilation date is shown as year-month-day, joined to the version by a space.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(central.getVersion().getCompilation());

        String panelType = "";
        Version.PanelType centralType = Version.PanelType.fromInt(central.getVersion().getCentralType());
        // Only the listed panel types get a name; any other type leaves the panel type empty.
        switch (centralType) {
            case PERFECTA_16:
            case PERFECTA_16_WRL:
            case PERFECTA_32:
            case PERFECTA_32_WRL:
            case PERFECTA_LTE_16:
            case PERFECTA_LTE_16_WRL:
            case PERFECTA_LTE_32:
            case PERFECTA_LTE_32_WRL:
            case PERFECTA_IP_32:
            case PERFECTA_IP_32_WRL:
                panelType = centralType.getName();
                break;
        }
        if(getView() != null) {
            getView().showAboutSystemDialog(version + " " + date, panelType, central.getName());
        }
    }

    void onDrawerNavigation(int menuItemId) {
        // Maps drawer items to pager tabs through the view's tab indexes; about, logout and exit
        // are handled here instead.
        if (menuItemId == R.id.central_inputs) {
            getView().goToPage(getView().getInputsTabIndex());
        } else if (menuItemId == R.id.central_zones) {
            getView().goToPage(getView().getZonesTabIndex());
        } else if (menuItemId == R.id.central_outputs) {
            getView().goToPage(getView().getOutputsTabIndex());
        } else if (menuItemId == R.id.central_troubles) {
            getView().goToPage(getView().getTroublesTabIndex());
        } else if (menuItemId == R.id.central_events) {
            getView().goToPage(getView().getEventsTabIndex());
        } else if (menuItemId == R.id.central_about) {
            prepareAboutSystemAppPopup();
        } else if (menuItemId == R.id.central_logout) {
            logout();
        } else if (menuItemId == R.id.central_exit) {
            closeApplication();
        }
    }

    void prepareHelpPopup(CentralFragment fragment) {
        int title = 0, layout = 0;
        // The help title and layout are chosen by the runtime type of the fragment shown.
        if (fragment instanceof ZonesFragment) {     // ZONES
            title = R.string.navigation_zones;
            layout = R.layout.d_central_help_zones;
        } else if (fragment instanceof InputsFragment) {  // INPUTS
            title = R.string.navigation_inputs;
            layout = R.layout.d_central_help_inputs;
        } else if (fragment instanceof OutputsFragment) {
            title = R.string.navigation_outputs;
            layout = R.layout.d_central_help_outputs;
        } else if (fragment instanceof TroublesFragment) {
            title = R.string.navigation_troubles;
            layout = R.layout.d_central_help_troubles;
        } else if (fragment instanceof EventsFragment) {
            title = R.string.navigation_events;
            layout = R.layout.d_central_help_events;
        }

        getView().showHelpDialog(title, layout);
    }

    public Central getCentral() {
        return central;
    }

    private void closeApplication() {
        // NEW_TASK with CLEAR_TASK clears the whole task, and exitApp(true) passes the exit
        // request to the main activity.
        MainActivity_
                .intent(getView())
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .initialNavigationRequired(false)
                .exitApp(true)
                .start();
    }

    /**
     * Must be called before any handler that reads central or databaseHelper; the helper is
     * obtained only once.
     */
    void loadCentralFromDb(long id) {
        // Init databaseHelper
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getView(), DatabaseHelper.class);
        }
        try {
            // A failed query is logged and leaves central at its earlier value.
            central = databaseHelper.getCentralsDao().queryForId(id);
        } catch (Exception e) {
            Debug.e(e, "Loading central data from DB exception.");
        }
    }

    private void setupToolbarData() {
        if(getView() != null){
            // Called during the one-time setup, when userName has already been confirmed as
            // non-null.
            getView().setUpDrawer(central.getName(), userName);
        }
    }

    private void setupNavigationData() {
        if(getView() != null){
            getView().setupNavigation(central.getName());
        }
    }

    public User getUser() {
        return user;
    }
}
