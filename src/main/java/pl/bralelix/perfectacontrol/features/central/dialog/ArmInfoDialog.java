/*
 * Shows why arming failed as one list with up to three sections: troubles, violated inputs and
 * blocked inputs, each given a header row only when it has entries. The caller must fill
 * troubleStates, troubleNames, violatedInputs, blockedInputs and mode before the @AfterInject
 * methods run, since they read these without null checks. Trouble and input names come lazily from
 * the sticky TroubleMessage and InputsMessage on the default EventBus. StringRecyclerViewAdapter
 * picks a title or plain row view for each element from its header flag. When mode is 3, a
 * force-arm button posts ArmResend and closes the dialog.
 */
package pl.bralelix.perfectacontrol.features.central.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.model.Trouble;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResend;
import pl.bralelix.perfectacontrol.widget.BaseRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.DividerSpecificItemDecoration;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

@EFragment(R.layout.d_arm_info)
public class ArmInfoDialog extends AppCompatDialogFragment {

    /**
     * One list row: its text and whether it is drawn as a section header.
     */
    private static class ListElement {
        private final String text;
        private final Boolean isHeader;

        private ListElement(String text, Boolean isHeader) {
            this.text = text;
            this.isHeader = isHeader;
        }

        private String getText() {
            return text;
        }

        private Boolean isHeader() {
            return isHeader;
        }
    }

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected Button positiveBtn;
    @ViewById
    protected Button negativeBtn;

    @Bean
    protected StringRecyclerViewAdapter adapter;

    /**
     * One flag per input, read for positions 0–31, so each list needs at least 32 entries.
     */
    protected ArrayList<Boolean> violatedInputs;
    protected ArrayList<Boolean> blockedInputs;

    protected ArrayList<TroubleState> troubleStates;
    protected ArrayList<TroubleName> troubleNames;

    protected List<Trouble> troubles;
    protected List<Input> inputs;

    protected int mode;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.arm_failed);
        return dialog;
    }

    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.force_arm);
        // The force-arm button appears only when mode is 3; cancel is always shown and just
        // dismisses.
        positiveBtn.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        positiveBtn.setOnClickListener(view -> forceArm());

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(view -> dismiss());
    }

    @AfterViews
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerSpecificItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @AfterInject
    public void setTroubleList() {

        // The header goes in only when there is at least one trouble, so an empty list adds
        // nothing.
        if (troubleStates.size() > 0) {
            adapter.add(new ListElement(getContext().getString(R.string.navigation_troubles), true));
        }

        for (TroubleState troubleState : troubleStates) {
            // Whitespace is trimmed and runs of spaces are collapsed, e.g. "Low   battery "
            // becomes "Low battery". A trouble with no known name is shown as its index, such as
            // "#5".
            String text = getTroubleText(troubleState.getIndex()).trim().replaceAll(" +", " ");

            if (text.trim().isEmpty()) {
                text = "#" + troubleState.getIndex();
            }

            adapter.add(new ListElement(text, false));
        }
    }

    @AfterInject
    public void setViolatedInputsList() {
        // contains(true) decides the header; the loop then adds the name of each set position
        // below 32.
        if (violatedInputs.contains(true)) {
            adapter.add(new ListElement(getContext().getString(R.string.arm_violated_zones), true));

            for (int i = 0; i < 32; i++) {
                if (violatedInputs.get(i)) {
                    adapter.add(new ListElement(getInputName(i), false));
                }
            }
        }
    }

    @AfterInject
    public void setBlockedInputsList() {
        // Blocked inputs follow the same rule as violated ones, under their own header.
        if (blockedInputs.contains(true)) {
            adapter.add(new ListElement(getContext().getString(R.string.arm_blocked_zones), true));

            for (int i = 0; i < 32; i++) {
                if (blockedInputs.get(i)) {
                    adapter.add(new ListElement(getInputName(i), false));
                }
            }
        }
    }

    @AfterInject
    public void refreshAdapter() {
        // Tells the RecyclerView to redraw from the rows added so far.
        adapter.notifyDataSetChanged();
    }

    private void forceArm() {
        // Posts to the default EventBus for its subscribers; the dialog closes right after,
        // without waiting for any reply.
        EventBus.getDefault().post(new ArmResend());
        dismiss();
    }

    private String getTroubleText(Integer index) {

        // Loaded once: if no sticky TroubleMessage exists, an empty list is cached, so the bus is
        // not asked again for this dialog.
        if (troubles == null) {
            TroubleMessage message = EventBus.getDefault().getStickyEvent(TroubleMessage.class);
            if (message != null) {
                troubles = message.getTroubles();
            } else {
                troubles = new ArrayList<>();
            }
        }

        // Troubles from the message win over stored TroubleName texts. The first match by index is
        // used, and "" means neither source has it.
        for (Trouble trouble : troubles) {
            if (trouble.getIndex().equals(index)) {
                return trouble.getName();
            }
        }

        for (TroubleName troubleName : troubleNames) {
            // TroubleName indexes are compared as int, while Trouble indexes use Integer.equals.
            if (troubleName.getIndex() == index.intValue()) {
                return troubleName.getText();
            }
        }

        return "";
    }

    private String getInputName(Integer i) {
        // Cached the same way as troubles, from the sticky InputsMessage or an empty list.
        if (inputs == null) {
            InputsMessage m = EventBus.getDefault().getStickyEvent(InputsMessage.class);
            if (m != null) {
                inputs = m.getInputs();
            } else {
                inputs = new ArrayList<>();
            }
        }

        // Looks the name up by list position, so position i must exist in the list, or get throws
        // IndexOutOfBoundsException.
        return inputs.get(i).getName();
    }

    @EViewGroup(R.layout.i_title)
    public static class TitleItemView extends ItemView {

        @ViewById
        protected TextView nameView;

        public TitleItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(ListElement item) {
            nameView.setText(item.getText());
        }
    }

    @EViewGroup(R.layout.i_string)
    public static class StringItemView extends ItemView {

        @ViewById
        protected TextView nameView;

        public StringItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(ListElement item) {
            nameView.setText(item.getText());
        }
    }

    /**
     * Common base so the adapter can hold title rows and plain rows under one view class.
     */
    public abstract static class ItemView extends RelativeLayout implements Bindable<ListElement> {

        public ItemView(Context context) {
            super(context);
        }
    }

    @EBean
    public static class StringRecyclerViewAdapter extends BaseRecyclerViewAdapter<ListElement, ItemView> {

        /**
         * View type codes: TITLE for header elements, TEXT for everything else.
         */
        private static final int TEXT = 1;
        private static final int TITLE = 2;

        @RootContext
        protected CentralActivity context;

        @Override
        protected ItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Header rows get the i_title layout and all other rows the i_string layout.
            if (viewType == TITLE) {
                return ArmInfoDialog_.TitleItemView_.build(context);
            }
            return ArmInfoDialog_.StringItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<ItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            if (getItems().get(position).isHeader()) {
                return TITLE;
            }
            return TEXT;
        }
    }
}
