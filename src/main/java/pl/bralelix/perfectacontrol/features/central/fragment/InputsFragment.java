/*
 * Lists the central's inputs with selection, and sends lock or unlock commands for the selected
 * ones. Input lists arrive through EventBus as InputsMessage, and the sticky one is replayed on
 * first registration. Each list is filtered by existence and zone availability into visibleInputs,
 * pushed to the adapter, and then the activity's action mode is updated. A zone command, an arm
 * resend, or an input command sent from here puts the list into a refreshing state: selection
 * cleared, actions disabled, indicator shown, until the next InputsMessage. The contextual bar
 * offers an action only when some selected visible input allows it, and each row shows one state
 * icon chosen by priority.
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.enums.InputMode;
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.ZonesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResend;
import pl.bralelix.perfectacontrol.features.central.service.message.action.InputControlMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ZoneControlMessage;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

public class InputsFragment extends CentralComponentsFragment<Input> {

    protected InputsRecyclerViewAdapter adapter;
    protected Prefs_ prefs;
    /**
     * inputs is replaced wholesale by each message. visibleInputs is cleared and refilled in
     * place, so the list handed to the adapter and returned by getVisibleComponents stays the same
     * object.
     */
    private List<Input> inputs = new ArrayList<>();
    private List<Input> visibleInputs = new CopyOnWriteArrayList<>();
    /**
     * Set to true when a command is sent or a zone event arrives, and cleared only by the next
     * InputsMessage.
     */
    private boolean isRefreshing = false;

    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    @Override
    public InputsRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected List<Input> getVisibleComponentList() {
        return getVisibleComponents();
    }

    @Override
    public CentralComponentsFragment<Input>.CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    public void updateActionMode() {
        // Each call starts a new action mode using the same callback, whose onCreateActionMode
        // re-reads the current selection.
        getActivity().startActionMode(actionModeCallback);
    }

    @Override
    public List<Input> getVisibleComponents() {
        return visibleInputs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens only once per instance. Replaying the sticky InputsMessage then
        // fills the list immediately instead of waiting for the next post.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            InputsMessage inputsMessage = EventBus.getDefault().getStickyEvent(InputsMessage.class);
            if (inputsMessage != null) {
                onInputsMessage(inputsMessage);
            }
        }
    }

    @Subscribe
    public void onInputsMessage(InputsMessage inputsMessage) {
        // The previous list and its selection flags are discarded. displayVisibleComponents still
        // shows the refresh indicator because isRefreshing is true at that point; it is cleared
        // just after.
        inputs = inputsMessage.getInputs();
        displayVisibleComponents();
        isRefreshing = false;
        setRefreshing(isRefreshing);
    }

    @Subscribe
    public void onZoneControlMessage(ZoneControlMessage zoneControlMessage) {
        // A zone command changes input states, so the list is locked and shows progress until
        // fresh input data arrives.
        refreshingInputs();
    }

    @Subscribe
    public void onZoneArmResendMessage(ArmResend armResend) {
        refreshingInputs();
    }

    @Override
    public void displayVisibleComponents() {
        // visibleInputs is rebuilt before the adapter is refreshed, and updateActionMode runs last
        // so the contextual bar reflects the new list.
        prepareVisibleInputs();
        refreshAdapter(visibleInputs);
        setRefreshing(isRefreshing);
        activity.updateActionMode();
    }

    // Keeps existing inputs that belong to an available zone or to no zone at all
    private void prepareVisibleInputs() {
        visibleInputs.clear();
        for (Input input : inputs) {
            // An input with firstZone true and secondZone false is shown only if the user has the
            // first zone. With both flags true, either zone suffices. With both false, the input
            // is shown regardless of the user's zones.
            boolean inputVisible = (input.firstZone && getUser().getIsFirstZoneAvailable()) || (input.secondZone && getUser().getIsSecondZoneAvailable()) || (!input.firstZone && !input.secondZone);
            if (input.exists && inputVisible) {
                visibleInputs.add(input);
            }
        }
    }

    private void refreshingInputs() {
        deselectAll();
        disableAll();
        isRefreshing = true;
        setRefreshing(isRefreshing);
    }

    /**
     * True if at least one selected visible input allows a permanent lock; false with no selection
     * or an empty list. This and the next two checks drive the action mode items.
     */
    boolean isLockPermanentlyEnabled() {
        for (Input i : visibleInputs) {
            if (i.selected) {
                if (i.canLockPermanently) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isLockTemporaryEnabled() {
        for (Input i : visibleInputs) {
            if (i.selected) {
                if (i.canLockTemporary) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isUnlockEnabled() {
        for (Input i : visibleInputs) {
            if (i.selected) {
                if (i.canUnlock) {
                    return true;
                }
            }
        }
        return false;
    }

    void onInputActionClicked(InputMode inputMode) {
        // Bits are built from the full inputs list. visibleInputs holds the same objects taken
        // from inputs, so selections made in the list are seen here.
        byte[] selectedLines = createSelectedBits(inputs);
        InputControlMessage inputControlMessage = new InputControlMessage(selectedLines, inputMode);
        EventBus.getDefault().post(inputControlMessage);
        deselectAll();
        disableAll();
        // The can* flags were just cleared, so no action can be offered until the next
        // InputsMessage supplies fresh data.
        isRefreshing = true;
        setRefreshing(isRefreshing);
    }

    private void disableAll() {
        // With every can* flag false, the three isXEnabled checks return false and
        // onPrepareActionMode finishes the action mode.
        for (Input i : visibleInputs) {
            i.canLockTemporary = false;
            i.canLockPermanently = false;
            i.canUnlock = false;
        }
        refreshAdapter(visibleInputs);
    }

    @Override
    protected void deselectAll() {
        // Only rows whose flag actually changes are notified. Their indexes match adapter
        // positions because the adapter is fed visibleInputs.
        for (int i = 0; i < getVisibleComponents().size(); i++) {
            if (getVisibleComponents().get(i).selected) {
                getVisibleComponents().get(i).selected = false;
                getAdapter().notifyItemChanged(i);
            }
        }
    }

    private class ActionModeCallback extends CentralComponentsFragment<Input>.CentralActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Each item starts visible only if some selected input allows it. Returning
            // hasVisibleItems() keeps the mode from starting when none apply.
            mode.getMenuInflater().inflate(R.menu.central_inputs_cab, menu);

            boolean isLockPermanentlyVisible = isLockPermanentlyEnabled();
            menu.findItem(R.id.action_lock_permanently).setVisible(isLockPermanentlyVisible);

            boolean isLockTemporaryVisible = isLockTemporaryEnabled();
            menu.findItem(R.id.action_lock_temporary).setVisible(isLockTemporaryVisible);

            boolean isUnlockVisible = isUnlockEnabled();
            menu.findItem(R.id.action_unlock).setVisible(isUnlockVisible);

            prepareStatusBar();

            return menu.hasVisibleItems();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean isLockPermanentlyVisible = isLockPermanentlyEnabled();
            boolean isLockTemporaryVisible = isLockTemporaryEnabled();
            boolean isUnlockVisible = isUnlockEnabled();

            // If the selection no longer supports any action, the mode is closed.
            if (!isLockPermanentlyVisible && !isLockTemporaryVisible && !isUnlockVisible) {
                mode.finish();
                return true;
            } else {
                // Items are toggled only when their visibility differs, and the return value is
                // true only if something changed, telling the framework whether the menu was
                // updated.
                boolean refreshMenu = false;

                if (menu.findItem(R.id.action_lock_permanently).isVisible() != isLockPermanentlyVisible) {
                    menu.findItem(R.id.action_lock_permanently).setVisible(isLockPermanentlyVisible);
                    refreshMenu = true;
                }

                if (menu.findItem(R.id.action_lock_temporary).isVisible() != isLockTemporaryVisible) {
                    menu.findItem(R.id.action_lock_temporary).setVisible(isLockTemporaryVisible);
                    refreshMenu = true;
                }

                if (menu.findItem(R.id.action_unlock).isVisible() != isUnlockVisible) {
                    menu.findItem(R.id.action_unlock).setVisible(isUnlockVisible);
                    refreshMenu = true;
                }

                return refreshMenu;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // An unknown id returns false and leaves the mode open; a handled action closes the
            // mode after its command has been posted.
            boolean didHandle = false;
            switch (item.getItemId()) {
                case R.id.action_lock_permanently:
                    onInputActionClicked(InputMode.PERMANENTLY);
                    didHandle = true;
                    break;
                case R.id.action_lock_temporary:
                    onInputActionClicked(InputMode.TEMPORARY);
                    didHandle = true;
                    break;
                case R.id.action_unlock:
                    onInputActionClicked(InputMode.UNLOCK);
                    didHandle = true;
                    break;
            }
            if (didHandle) {
                mode.finish();
            }
            return didHandle;
        }

    }

    /**
     * Nothing in this class assigns the four child views; bind assumes they were set before it is
     * called.
     */
    public static class InputsFragmentItemView extends RelativeLayout implements Bindable<Input> {
        protected TextView nameView;
        protected ImageView stateView;
        protected ImageView alarmSource1View;
        protected ImageView alarmSource2View;

        public InputsFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Input model) {
            nameView.setText(model.getName());
            // Disabled inputs are dimmed to half opacity.
            nameView.setAlpha(model.isEnabled() ? 1.0f : 0.5f);

            stateView.setImageResource(getStateIcon(model));

            // Zone indexes 0 and 1 correspond to the first and second zone icons.
            alarmSource1View.setVisibility(isAlarmSourceZone(model, 0) ? View.VISIBLE : View.GONE);
            alarmSource2View.setVisibility(isAlarmSourceZone(model, 1) ? View.VISIBLE : View.GONE);

            setSelected(model.selected);
            setEnabled(model.isEnabled());
        }

        private boolean isAlarmSourceZone(Input model, Integer zoneIndex) {
            ZonesMessage zonesMessage = EventBus.getDefault().getStickyEvent(ZonesMessage.class);
            // inputAlarmCause is compared after subtracting one, so a cause of 5 matches the input
            // numbered 4. Without a sticky ZonesMessage, both icons stay hidden.
            return zonesMessage != null && zonesMessage.getZones().get(zoneIndex).inputAlarmCause - 1 == model.number;
        }

        private int getStateIcon(Input input) {
            int icon;

            // Order sets priority: locks over alarms, active alarms over violation, violation over
            // memories. A permanent lock wins over a temporary one.
            if (input.lockedPermanently) {
                icon = R.drawable.locked_permanently_red_24dp;
            } else if (input.lockedTemporary) {
                icon = R.drawable.locked_temporary_red_24dp;
            } else if (input.fireAlarm) {
                icon = R.drawable.alarm_fire_red_24dp;
            } else if (input.alarm) {
                icon = R.drawable.alarm_burglary_red_24dp;
            } else if (input.tamperAlarm) {
                icon = R.drawable.alarm_sabotage_red_24dp;
            } else if (input.sabotage) {
                icon = R.drawable.alarm_tamper_red_24dp;
            } else if (input.violated) {
                icon = R.drawable.circle_green_24dp;
            } else if (input.fireAlarmMemory) {
                icon = R.drawable.alarm_fire_memory_grey_24dp;
            } else if (input.alarmMemory) {
                icon = R.drawable.alarm_burglary_memory_grey_24dp;
            } else if (input.sabotageMemory) {
                icon = R.drawable.alarm_sabotage_grey_24dp;
            } else {
                // Used when none of the flags above is set.
                icon = R.drawable.armed_green_24dp;
            }

            return icon;
        }
    }

    public static class InputsRecyclerViewAdapter extends ClickableRecyclerViewAdapter<Input, InputsFragmentItemView> {
        protected CentralActivity context;

        @Override
        protected InputsFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // The build factory is used instead of the constructor because bind needs nameView and
            // the other child fields, which this class never assigns itself.
            return InputsFragment_.InputsFragmentItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<InputsFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }
}
