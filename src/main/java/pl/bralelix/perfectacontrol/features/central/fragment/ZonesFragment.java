/*
 * Shows the alarm panel's zones as a selectable list and lets the user arm, disarm or clear alarms
 * on the selected zones. State arrives over the default EventBus: zone lists, system state and
 * trouble lists update the list, the service-mode banner and the troubles button, and sticky
 * copies of these are replayed on creation. A menu action posts a zone control message built from
 * the selection bits, then greys out the list and shows refreshing until a new zone list arrives.
 * When arming is refused, the fragment collects the troubles involved, requests any names it
 * lacks, and opens an info dialog once every requested name has come back.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.noties.debug.Debug;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.dialog.ArmInfoDialog;
import pl.bralelix.perfectacontrol.features.central.dialog.ArmInfoDialog_;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.enums.DelayMode;
import pl.bralelix.perfectacontrol.features.central.fragment.enums.ZoneMode;
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.model.Trouble;
import pl.bralelix.perfectacontrol.features.central.model.Zone;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.ZonesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResend;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.NoArmPrivilegesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ZoneControlMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.ArmTroubleIndexBytesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.SystemStateMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.RaisedButton;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

@EFragment(R.layout.f_central_zones)
public class ZonesFragment extends CentralComponentsFragment<Zone> {

    @Pref
    protected Prefs_ prefs;
    @ViewById(R.id.ll_service_mode)
    protected View serviceView;
    @ViewById(R.id.bt_troubles)
    protected RaisedButton troublesView;

    /**
     * Mirrors the refresh indicator, so displayVisibleComponents can apply it again after
     * rebuilding the list.
     */
    private boolean isRefreshing = false;
    /**
     * Full zone list from the last ZonesMessage. prepareVisibleZones and getEnabledModes read
     * indexes 0 and 1, so it must hold at least two zones.
     */
    private List<Zone> zones = new ArrayList<>();
    /**
     * The same list object is cleared and refilled on every rebuild, so getVisibleComponents and
     * the adapter always see the current subset.
     */
    private List<Zone> visibleZones = new ArrayList<>();
    @Bean
    protected ZoneFragmentRecyclerViewAdapter adapter;
    /**
     * Set when a trouble name is queued for the arm dialog and cleared only in armDialog.
     */
    private boolean fetchingTroubleText = false;
    private boolean serviceMode;
    private boolean troublesExists;
    private List<Trouble> troubles = new ArrayList<>();
    /**
     * Trouble indexes whose names are still awaited, keyed by index. An empty map means the arm
     * dialog can be shown.
     */
    private HashMap<Integer, TroubleState> troubleNamesIndexesToFetch = new HashMap<>();
    /**
     * This and the next four fields hold the refusal from the last NoArmPrivilegesMessage until
     * the dialog is built.
     */
    private List<TroubleState> troublesInArm = new ArrayList<>();
    private List<TroubleName> troubleNames = new ArrayList<>();
    private List<Boolean> violatedInputs = new ArrayList<>();
    private List<Boolean> blockedInputs = new ArrayList<>();
    private int mode;
    private CentralComponentsFragment<Zone>.CentralActionModeCallback actionModeCallback = new ActionModeCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a second onCreate on the same instance from registering twice, which
        // EventBus rejects. The handlers are not sticky subscribers, so the events posted before
        // registration are read and passed to them by hand.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            //Get sticky message, if possible
            final ZonesMessage zonesMessage = EventBus.getDefault().getStickyEvent(ZonesMessage.class);
            if (zonesMessage != null) {
                onZoneMessage(zonesMessage);
            }
            final SystemStateMessage stickyEvent = EventBus.getDefault().getStickyEvent(SystemStateMessage.class);
            if (stickyEvent != null) {
                onSystemStateMessage(stickyEvent);
            }
            final TroubleMessage troubleMessage = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
            if (troubleMessage != null) {
                onTroubleMessage(troubleMessage);
            }
        }
    }

    public void refresh() {
        displayVisibleComponents();
    }

    @Override
    public List<Zone> getVisibleComponents() {
        return visibleZones;
    }

    /**
     * Rebuilds the visible list, hands it to the adapter, then applies the stored refresh,
     * service-mode and troubles flags, so views created after those events still show them. The
     * action mode is updated last, once selection and access are current.
     */
    @Override
    public void displayVisibleComponents() {
        prepareVisibleZones();
        refreshAdapter(visibleZones);
        setRefreshing(isRefreshing);
        updateServiceModeInfo(serviceMode);
        updateTroublesInfo(troublesExists);
        activity.updateActionMode();
    }

    private void prepareVisibleZones() {
        visibleZones.clear();
        // Access to the first two zones is taken from the user's rights on every rebuild; zones
        // past index 1 keep whatever hasAccess they had. This also undoes disableAll for these two
        // zones. Example: both zones exist and the user may use only the second one, so
        // visibleZones holds just zones.get(1).
        zones.get(0).hasAccess = getUser().getIsFirstZoneAvailable();
        zones.get(1).hasAccess = getUser().getIsSecondZoneAvailable();
        for (Zone zone : zones) {
            if (zone.exists) {
                if (zone.hasAccess) {
                    visibleZones.add(zone);
                }
            }
        }
    }

    @Subscribe
    public void onZoneArmResendMessage(ArmResend message) {
        deselectAll();
        disableAll();
        isRefreshing = true;
        setRefreshing(true);
    }

    @Subscribe
    public void onZoneMessage(ZonesMessage zonesMessage) {
        // The list reference is replaced, not copied into, so visibleZones is rebuilt from the new
        // objects.
        zones = zonesMessage.getZones();
        displayVisibleComponents();
        // displayVisibleComponents has already applied the old flag. It is cleared afterwards and
        // the indicator is turned off explicitly.
        isRefreshing = false;
        setRefreshing(false);
        // Rebuilds the options menu against the new zone states.
        getActivity().invalidateOptionsMenu();
    }

    @Subscribe
    public void onSystemStateMessage(SystemStateMessage systemStateMessage) {
        // The assignment stores the flag as well as showing it, so later rebuilds apply it again.
        updateServiceModeInfo(serviceMode = systemStateMessage.getSystemState().getServiceMode());
    }

    @Subscribe
    public void onTroubleMessage(TroubleMessage troubleMessage) {
        List<Trouble> troubles = troubleMessage.getTroubles();
        // The troubles button is shown only when the list holds at least one trouble.
        updateTroublesInfo(troublesExists = troubles.size() > 0);
    }

    @Subscribe
    public void onNoArmPrivilegesMessage(NoArmPrivilegesMessage noArmPrivilegesMessage) {
        troublesInArm = noArmPrivilegesMessage.getTroubles();
        violatedInputs = noArmPrivilegesMessage.getViolatedInputs();
        blockedInputs = noArmPrivilegesMessage.getBlockedInputs();
        mode = noArmPrivilegesMessage.getMode();
        // With troubles present, missing names are requested and the dialog is shown once they
        // have all arrived (onTroubleName). Without troubles, a dialog appears only if some input
        // is violated or blocked, and otherwise nothing is shown.
        if (troublesInArm.size() > 0) {
            fetchTroubleNamesForArmDialog();
            // True whenever a name is still queued from this or an earlier refusal, because only
            // armDialog clears it.
            if (fetchingTroubleText) {
                Debug.e("Trouble description not fetched!");
            }
            if (checkIfAllTroubleTextsReceived()) {
                armDialog(troublesInArm, violatedInputs, blockedInputs, mode);
            }
        } else if (violatedInputs.contains(true) || blockedInputs.contains(true)) {
            armDialog(troublesInArm, violatedInputs, blockedInputs, mode);
        }
    }

    @Subscribe
    public void onTroubleName(TroubleName troubleName) {
        // A name requested for the arm dialog: it is kept for the dialog and its index leaves the
        // queue. The last one opens the dialog.
        if (troubleNamesIndexesToFetch.remove(troubleName.getIndex()) != null) {
            troubleNames.add(troubleName);
            if (checkIfAllTroubleTextsReceived()) {
                armDialog(troublesInArm, violatedInputs, blockedInputs, mode);
            }
        }
    }

    @Click(R.id.bt_troubles)
    void goToTroubles() {
        activity.goToPage(activity.getTroublesTabIndex());
    }

    @UiThread
    public void updateServiceModeInfo(boolean visible) {
        if (serviceView != null) {
            serviceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @UiThread
    public void updateTroublesInfo(boolean visible) {
        if (troublesView != null) {
            troublesView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public ZoneFragmentRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected List<Zone> getVisibleComponentList() {
        return getVisibleComponents();
    }

    @Override
    public CentralComponentsFragment<Zone>.CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    /**
     * One list row: zone name, a mode or countdown icon, and an optional alarm icon.
     */
    @EViewGroup(R.layout.i_central_zones)
    public static class ZoneFragmentItemView extends RelativeLayout implements Bindable<Zone> {
        @ViewById(R.id.name)
        protected TextView nameView;
        @ViewById(android.R.id.icon1)
        protected ImageView modeView;
        @ViewById(android.R.id.icon2)
        protected ImageView alarmView;

        public ZoneFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Zone zone) {
            nameView.setText(zone.getName());
            modeView.setImageResource(getModeIcon(zone));
            // -1 is the "no alarm" result of getAlarmIcon, and then the alarm icon is hidden.
            if (getAlarmIcon(zone) != -1) {
                alarmView.setVisibility(VISIBLE);
                alarmView.setImageResource(getAlarmIcon(zone));
            } else {
                alarmView.setVisibility(GONE);
            }
            setSelected(zone.selected);
            // Rows of zones without access render disabled, which is how disableAll greys out the
            // list.
            setEnabled(zone.hasAccess);
        }

        /**
         * A running countdown wins over the arm state: entry delay first, then exit delay, with
         * the long icon above 10. Example: timeToEnter 0 and timeToExit 15 gives the long exit
         * icon, and timeToExit 5 the short one. An unarmed zone without countdowns gets a
         * transparent image.
         */
        private int getModeIcon(Zone zone) {
            return zone.timeToEnter > 0 ? R.drawable.time_in_blue_36dp :
                    zone.timeToExit > 10 ? R.drawable.time_out_long_blue_36dp :
                            zone.timeToExit > 0 ? R.drawable.time_out_blue_36dp :
                                    zone.armed ? getArmModeIcon(zone) : android.R.color.transparent;
        }

        /**
         * Full arming wins over night, and day is the fallback for any other armed state.
         */
        public int getArmModeIcon(Zone zone) {
            if (zone.fullyArmed) {
                return R.drawable.mode_full_blue_36dp;
            } else if (zone.activeNight) {
                return R.drawable.mode_night_blue_36dp;
            }
            return R.drawable.mode_day_blue_36dp;
        }

        /**
         * Active alarms come before remembered ones, each in the order fire, burglary, warning,
         * tamper. Example: burglarAlarm and fireAlarmMemory both set gives the red burglary icon.
         * Returns -1 when no flag is set.
         */
        private int getAlarmIcon(Zone zone) {
            return zone.fireAlarm ? R.drawable.alarm_fire_red_36dp :
                    zone.burglarAlarm ? R.drawable.alarm_burglary_red_36dp :
                            zone.warningAlarm ? R.drawable.alarm_warning_red_36dp :
                                    zone.sabotageAlarm ? R.drawable.alarm_tamper_red_36dp :
                                            zone.fireAlarmMemory ? R.drawable.alarm_fire_memory_grey_36dp :
                                                    zone.burglarAlarmMemory ? R.drawable.alarm_burglary_memory_grey_36dp :
                                                            zone.warningAlarmMemory ? R.drawable.alarm_warning_grey_36dp :
                                                                    zone.sabotageAlarmMemory ? R.drawable.alarm_tamper_memory_grey_36dp : -1;
        }
    }

    /**
     * An AndroidAnnotations bean whose root context is injected as the hosting CentralActivity.
     */
    @EBean
    public static class ZoneFragmentRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Zone, ZoneFragmentItemView> {
        @RootContext
        protected CentralActivity context;

        @Override
        protected ZoneFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Builds the generated subclass, so the row's @ViewById fields are injected.
            return ZonesFragment_.ZoneFragmentItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<ZoneFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }

    @UiThread
    public void showArmDialog(ArmInfoDialog armInfoDialog) {
        // Shown with the fragment manager of the hosting activity under the tag "dialog".
        armInfoDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Refreshes the trouble list from the sticky TroubleMessage, or empties it, then queues the
     * unnamed indexes. It posts one read request per index still pending, which includes indexes
     * left pending by an earlier refusal.
     */
    private void fetchTroubleNamesForArmDialog() {
        final TroubleMessage troubleMessage = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
        if (troubleMessage != null) {
            troubles = troubleMessage.getTroubles();
        } else {
            troubles = new ArrayList<>();
        }
        prepareTroubles();
        for (final TroubleState troubleState : troubleNamesIndexesToFetch.values()) {
            final byte[] bytes = prepareBytesForTroubleTextRead(troubleState);
            ArmTroubleIndexBytesMessage armTroubleIndexBytesMessage = new ArmTroubleIndexBytesMessage(bytes);
            EventBus.getDefault().post(armTroubleIndexBytesMessage);
        }
    }

    private boolean checkIfAllTroubleTextsReceived() {
        return troubleNamesIndexesToFetch.size() == 0;
    }

    /**
     * Turns off refreshing and passes the dialog copies of the lists, so later changes to the
     * fields do not reach it. Clearing fetchingTroubleText ends the current fetch.
     */
    private void armDialog(List<TroubleState> troubleStates, List<Boolean> violatedInputs, List<Boolean> blockedInputs, int mode) {
        isRefreshing = false;
        setRefreshing(false);
        showArmDialog(ArmInfoDialog_.builder().mode(mode).violatedInputs(new ArrayList<>(violatedInputs)).blockedInputs(new ArrayList<>(blockedInputs)).troubleStates(new ArrayList<>(troubleStates)).troubleNames(new ArrayList<>(troubleNames)).build());
        fetchingTroubleText = false;
    }

    private void prepareTroubles() {
        for (final TroubleState trouble : troublesInArm) {
            // Only indexes without a name in the sticky trouble list are queued. The map is keyed
            // by index, so a repeated index is requested once.
            if (!containsTroubleNameForIndex(trouble.getIndex())) {
                isRefreshing = true;
                setRefreshing(true);
                fetchingTroubleText = true;
                troubleNamesIndexesToFetch.put(trouble.getIndex(), trouble);
            }
        }
    }

    /**
     * Request layout: index high byte, index low byte, then the two bytes from ByteUtils for the
     * trouble code, or for the memory code when the trouble code is 0. Example: index 300 gives
     * msb 1 and lsb 44. Indexes above 65535 lose their upper bits.
     */
    private byte[] prepareBytesForTroubleTextRead(TroubleState troubleState) {
        int description = troubleState.getTrouble() != 0 ? troubleState.getTrouble() : troubleState.getMemory();
        byte[] bytes = ByteUtils.intToByteArray(description, 2);
        byte msb = (byte) (troubleState.getIndex() / 256);
        byte lsb = (byte) (troubleState.getIndex() % 256);

        return new byte[]{msb, lsb, bytes[0], bytes[1]};
    }

    /**
     * Also replaces the troubles field with the sticky list when one exists, or keeps the previous
     * list otherwise. A trouble whose name is empty counts as unnamed.
     */
    private boolean containsTroubleNameForIndex(int index) {
        final TroubleMessage troubleMessage = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
        if (troubleMessage != null) {
            troubles = troubleMessage.getTroubles();
        }
        if (troubles == null) {
            return false;
        }

        for (Trouble trouble : troubles) {
            if (trouble.getIndex() == index && !trouble.getName().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Marks the visible zones inaccessible so their rows render disabled; prepareVisibleZones
     * restores the first two on the next rebuild.
     */
    private void disableAll() {
        for (Zone zone : visibleZones) {
            zone.hasAccess = false;
        }
        refreshAdapter(visibleZones);
    }

    /**
     * The sticky FetchTroublesMessage is posted before the command. Only the first byte of the
     * selection bits is sent. The list is then locked until a new ZonesMessage arrives.
     */
    void onZoneActionClicked(ZoneMode zoneMode, DelayMode delayMode) {
        EventBus.getDefault().postSticky(new FetchTroublesMessage(true));
        byte[] selectedZones = createSelectedBits(zones);
        ZoneControlMessage zcm = new ZoneControlMessage(selectedZones[0], zoneMode, delayMode);
        EventBus.getDefault().post(zcm);
        deselectAll();
        disableAll();
        isRefreshing = true;
        setRefreshing(true);
    }

    /**
     * True when the user has the disarm right and at least one selected zone is armed. Example:
     * one armed and one unarmed zone selected makes this and isArmEnabled both true.
     */
    boolean isDisarmEnabled() {
        if (!getUser().getDisarm())
            return false;
        for (Zone zone : zones) {
            if (zone.selected) {
                if (zone.armed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the user has the arm right and at least one selected zone is not armed.
     */
    boolean isArmEnabled() {
        if (!getUser().getArm())
            return false;
        for (Zone zone : zones) {
            if (zone.selected) {
                if (!zone.armed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the user may clear alarms and a selected zone has any active or remembered alarm.
     */
    boolean isResetAlarmEnabled() {
        if (!getUser().getClear())
            return false;
        for (Zone zone : zones) {
            if (zone.selected) {
                if (zone.fireAlarm || zone.fireAlarmMemory || zone.burglarAlarm || zone.burglarAlarmMemory
                        || zone.warningAlarm || zone.warningAlarmMemory || zone.sabotageAlarm || zone.sabotageAlarmMemory) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gathers DAY and NIGHT from existing inputs that belong to a selected first or second zone,
     * and stops as soon as both are found. FULL is never added, and without a sticky InputsMessage
     * the set is empty. Example: only zone 1 selected and one of its inputs active at night gives
     * {NIGHT}.
     */
    Collection<ZoneMode> getEnabledModes() {
        Set<ZoneMode> modes = new HashSet<>();
        final InputsMessage stickyEvent = EventBus.getDefault().getStickyEvent(InputsMessage.class);
        if (stickyEvent != null) {
            for (Input input : stickyEvent.getInputs()) {
                if (!input.exists)
                    continue;
                if ((zones.get(0).selected && input.firstZone) || (zones.get(1).selected && input.secondZone)) {
                    if (input.activeDay) {
                        modes.add(ZoneMode.DAY);
                    }
                    if (input.activeNight) {
                        modes.add(ZoneMode.NIGHT);
                    }
                    if (modes.size() == 2) {
                        return modes;
                    }
                }
            }
        }
        return modes;
    }

    /**
     * Builds and updates the contextual menu from the current selection and the user's rights, and
     * turns a chosen item into a zone command.
     */
    private class ActionModeCallback extends CentralActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean result = false;
            mode.getMenuInflater().inflate(R.menu.central_zones_cab, menu);

            // Disarming and arming are exclusive here: with disarm available, every arm item is
            // hidden.
            if (!isDisarmEnabled()) {
                menu.findItem(R.id.action_disarm).setVisible(false);
                final Collection<ZoneMode> enabledModes = getEnabledModes();
                menu.findItem(R.id.action_arm_day).setVisible(enabledModes.contains(ZoneMode.DAY));
                menu.findItem(R.id.action_arm_night).setVisible(enabledModes.contains(ZoneMode.NIGHT));
            } else {
                menu.findItem(R.id.action_disarm).setVisible(true);
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
            }

            if (!isResetAlarmEnabled()) {
                menu.findItem(R.id.action_disable_alarm).setVisible(false);
            }
            if (!isArmEnabled()) {
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
            }
            // Returning false when no item is visible stops Android from starting the action mode.
            if (menu.hasVisibleItems()) {
                result = true;
            }
            return result;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns true when the disarm, reset or arm visibility may have changed, so the menu
            // is redrawn.
            boolean result = false;
            final Collection<ZoneMode> enabledModes = getEnabledModes();
            menu.findItem(R.id.action_arm_day).setVisible(enabledModes.contains(ZoneMode.DAY));
            menu.findItem(R.id.action_arm_night).setVisible(enabledModes.contains(ZoneMode.NIGHT));
            if (menu.findItem(R.id.action_disarm).isVisible() != isDisarmEnabled()) {
                menu.findItem(R.id.action_disarm).setVisible(isDisarmEnabled());
                result = true;
            }
            if (getUser().getArm()) {
                // Shown whenever the arm right exists, and hidden again below if disarm applies or
                // no arm is possible.
                menu.findItem(R.id.action_arm_full).setVisible(true);
            }
            if (menu.findItem(R.id.action_disable_alarm).isVisible() != isResetAlarmEnabled()) {
                menu.findItem(R.id.action_disable_alarm).setVisible(isResetAlarmEnabled());
                result = true;
            }
            if (isDisarmEnabled()) {
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
                result = true;
            }
            // This check comes last, so the missing arm right, or no unarmed selected zone, always
            // wins over the visibility above, as in onCreateActionMode().
            if (!isArmEnabled()) {
                menu.findItem(R.id.action_arm_day).setVisible(false);
                menu.findItem(R.id.action_arm_night).setVisible(false);
                menu.findItem(R.id.action_arm_full).setVisible(false);
            }
            return result;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            // Arm items pair a mode with both delays or the entry delay only; clearing alarms and
            // disarming are sent instantly.
            switch (item.getItemId()) {
                case R.id.action_arm_day_both_delay:
                    onZoneActionClicked(ZoneMode.DAY, DelayMode.BOTH);
                    handled = true;
                    break;
                case R.id.action_arm_day_enter_delay:
                    onZoneActionClicked(ZoneMode.DAY, DelayMode.IN);
                    handled = true;
                    break;
                case R.id.action_arm_full_both_delay:
                    onZoneActionClicked(ZoneMode.FULL, DelayMode.BOTH);
                    handled = true;
                    break;
                case R.id.action_arm_full_enter_delay:
                    onZoneActionClicked(ZoneMode.FULL, DelayMode.IN);
                    handled = true;
                    break;
                case R.id.action_arm_night_both_delay:
                    onZoneActionClicked(ZoneMode.NIGHT, DelayMode.BOTH);
                    handled = true;
                    break;
                case R.id.action_arm_night_enter_delay:
                    onZoneActionClicked(ZoneMode.NIGHT, DelayMode.IN);
                    handled = true;
                    break;
                case R.id.action_disable_alarm:
                    onZoneActionClicked(ZoneMode.DISABLE, DelayMode.INSTANT);
                    handled = true;
                    break;
                case R.id.action_disarm:
                    onZoneActionClicked(ZoneMode.DISARM, DelayMode.INSTANT);
                    handled = true;
                    break;
                default:
                    break;
            }

            // A command was sent, so the action mode is closed.
            if (handled)
                mode.finish();

            return handled;
        }

    }

}
