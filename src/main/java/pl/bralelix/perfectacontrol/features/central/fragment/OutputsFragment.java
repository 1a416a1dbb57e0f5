/*
 * Shows the outputs the current user may see and lets the user arm or disarm a selected set of
 * them. Outputs arrive on EventBus as OutputsMessage events, including the sticky one present at
 * creation. Each message replaces the whole list, which is filtered into visibleOutputs and handed
 * to the adapter. Selecting rows opens an action mode whose arm and disarm entries depend on the
 * states of the selected outputs. Choosing one posts an OutputControlMessage built from the
 * selection, clears the selection, marks every visible output as not controllable and shows the
 * refresh spinner; the spinner is switched off when the next OutputsMessage arrives.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralComponentsFragment;
import pl.bralelix.perfectacontrol.features.central.fragment.enums.OutputMode;
import pl.bralelix.perfectacontrol.features.central.model.Output;
import pl.bralelix.perfectacontrol.features.central.service.message.OutputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.OutputControlMessage;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

public class OutputsFragment extends CentralComponentsFragment<Output> {

    // Set by the generated OutputsFragment_ subclass.
    protected OutputsRecyclerViewAdapter adapter;

    protected Prefs_ prefs;

    /**
     * Full list from the last message. It is replaced as a whole, never merged.
     */
    private List<Output> outputs = new ArrayList<>();
    /**
     * Copy-on-write, so a loop over it works on a snapshot and does not throw
     * ConcurrentModificationException if the list is cleared and refilled in the meantime.
     */
    private List<Output> visibleOutputs = new CopyOnWriteArrayList<>();

    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered check avoids a second register call, which EventBus rejects by
        // throwing. The handler is not marked sticky, so the last sticky OutputsMessage is
        // replayed by hand once, right after registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            OutputsMessage message = EventBus.getDefault().getStickyEvent(OutputsMessage.class);
            if (message != null) {
                onOutputMessage(message);
            }
        }
    }

    @Subscribe
    public void onOutputMessage(OutputsMessage message) {
        // Replaces the whole list. The filtered list, the adapter, the spinner and the menu are
        // then brought up to date in that order.
        this.outputs = message.getOutputs();
        displayVisibleComponents();
        setRefreshing(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public OutputsRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected List<Output> getVisibleComponentList() {
        return getVisibleComponents();
    }

    @Override
    public List<Output> getVisibleComponents() {
        return visibleOutputs;
    }

    @Override
    protected boolean onItemClick(Output component, View view, int position) {
        // Passes the output's controllable flag back to the base class. After an arm or disarm,
        // disableAll sets this flag false on every visible output until fresh data arrives.
        return component.controllable;
    }

    @Override
    public CentralActionModeCallback getActionModeCallback() {
        return actionModeCallback;
    }

    @Override
    public void displayVisibleComponents() {
        // The list is rebuilt before the adapter refresh, and the action mode is updated last so
        // its arm and disarm entries reflect the new list.
        prepareVisibleOutputs();
        refreshAdapter(visibleOutputs);
        activity.updateActionMode();
    }

    private void prepareVisibleOutputs() {
        visibleOutputs.clear();
        for (Output component : outputs) {
            // Keeps only outputs that exist and that the user can access. For example, of three
            // outputs where one does not exist and one is denied, only one is shown.
            if (component.exists && component.hasAccess(getUser())) {
                visibleOutputs.add(component);
            }
        }
    }

    void onOutputActionClicked(OutputMode mode) {
        // The selection bits are built from the full outputs list, not from visibleOutputs.
        byte bytes[] = createSelectedBits(outputs);
        OutputControlMessage message = new OutputControlMessage(bytes, mode);
        EventBus.getDefault().post(message);

        deselectAll();
        disableAll();
        setRefreshing(true);
    }

    @Override
    protected void deselectAll() {
        // Loops by index so that notifyItemChanged gets the row position; visibleOutputs is the
        // list the adapter shows, so the index matches the row. Only rows that were selected are
        // redrawn.
        for (int i = 0; i < getVisibleComponents().size(); i++) {
            Output component = getVisibleComponents().get(i);
            if (component.selected) {
                component.selected = false;
                getAdapter().notifyItemChanged(i);
            }
        }
    }

    private void disableAll() {
        for (Output visible : visibleOutputs) {
            // With controllable false, bind shows the name at half opacity and disables the switch
            // and the row.
            visible.controllable = false;
        }
        refreshAdapter(visibleOutputs);
    }

    boolean isArmEnabled() {
        for (Output visible : visibleOutputs) {
            // Arm is offered if any selected output is inactive, and disarm if any is active. With
            // one active and one inactive output selected, both are shown; with nothing selected,
            // neither is.
            if (visible.selected && !visible.active) {
                return true;
            }
        }
        return false;
    }

    boolean isDisarmEnabled() {
        for (Output visible : visibleOutputs) {
            if (visible.selected && visible.active) {
                return true;
            }
        }
        return false;
    }

    private class ActionModeCallback extends CentralActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.central_outputs_cab, menu);
            prepareStatusBar();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // These checks run again each time the action mode is invalidated, so the entries
            // follow the current selection.
            menu.findItem(R.id.action_disarm).setVisible(isDisarmEnabled());
            menu.findItem(R.id.action_arm).setVisible(isArmEnabled());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Unknown item ids return false and leave the mode open. Arm and disarm send their
            // command and then close the mode.
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_arm:
                    onOutputActionClicked(OutputMode.ARM);
                    result = true;
                    break;
                case R.id.action_disarm:
                    onOutputActionClicked(OutputMode.DISARM);
                    result = true;
                    break;
            }
            if (result) {
                mode.finish();
            }
            return result;
        }
    }

    public static class OutputsRecyclerViewAdapter
            extends CentralComponentRecyclerViewAdapter<Output, OutputsFragmentItemView> {

        protected CentralActivity context;

        @Override
        protected OutputsFragmentItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Rows are built through the subclass so the row layout is inflated and nameView and
            // isActiveSwitch are set before bind. context is the CentralActivity that the adapter
            // subclass fills in.
            return OutputsFragment_.OutputsFragmentItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<OutputsFragmentItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }

    public static class OutputsFragmentItemView
            extends RelativeLayout
            implements Bindable<Output> {

        protected TextView nameView;

        protected SwitchButton isActiveSwitch;

        public OutputsFragmentItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Output component) {
            nameView.setText(component.getName());
            // Outputs that are not controllable are dimmed to half opacity.
            nameView.setAlpha(component.controllable ? 1f : 0.5f);
            // Sets the switch state without its toggle animation, so rebinding a recycled row does
            // not animate.
            isActiveSwitch.setCheckedImmediately(component.active);
            isActiveSwitch.setEnabled(component.controllable);
            setSelected(component.selected);
            setEnabled(component.controllable);
        }
    }
}
