/*
 * Shows a central's event list in a RecyclerView and keeps it in step with EventBus messages. A
 * sticky EventDetailsMessage supplies the events, EventTopRefresh marks a pending top reload, and
 * scrolling near the end posts FetchBottomEvents. Every change goes through prepareVisibleEvents,
 * which filters by user access and chosen types, and then refreshAdapter, which rebuilds the
 * adapter and appends a null footer item only when no filter is set. The filter dialog edits
 * selectedFilters in place and restores a snapshot on cancel. Row taps and the send action both
 * format events through appendEventText, as a details dialog or as mail text.
 */
package pl.bralelix.perfectacontrol.features.central.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.central.CentralActivity;
import pl.bralelix.perfectacontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.perfectacontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.perfectacontrol.features.central.model.EventDetail;
import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.message.EventDetailsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.EventTopRefresh;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchBottomEvents;
import pl.bralelix.perfectacontrol.widget.Bindable;
import pl.bralelix.perfectacontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.perfectacontrol.widget.DividerItemDecoration;
import pl.bralelix.perfectacontrol.widget.SingleViewHolder;

/**
 * Fragment displaying list of events occurred in central
 */
public class EventsFragment extends CentralFragment {

    protected Prefs_ prefs;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected FloatingActionButton upActionButton;
    protected TextView emptyView;
    protected EventsRecyclerViewAdapter adapter;

    /**
     * Starts true so the top spinner shows until the first EventDetailsMessage arrives.
     * displayEvents and the filter buttons reapply it after rebuilding the list.
     */
    private boolean refreshingTop = true;
    /**
     * Holds the full list from the last EventDetailsMessage. visibleEvents is derived from it and
     * the filters.
     */
    private List<EventDetail> events = new ArrayList<>();
    /**
     * The same list instance is cleared and refilled by prepareVisibleEvents. prepareLog indexes
     * it by adapter position, which matches because the footer sits after the last event.
     */
    private List<EventDetail> visibleEvents = new ArrayList<>();
    /**
     * Holds indexes into the event_types array, compared against EventDetail.getType(). An empty
     * list means no filtering, and only then are the footer and bottom paging active.
     */
    private List<Integer> selectedFilters = new ArrayList<>();
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered guard keeps a repeated onCreate from registering the same subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            // Replays the last sticky message, so events posted before this fragment existed still
            // fill the list. The view may not exist yet, which is why setTopRefreshing checks for
            // null.
            EventDetailsMessage eventDetailsMessage = EventBus.getDefault().getStickyEvent(EventDetailsMessage.class);
            if (eventDetailsMessage != null) {
                onEventsStateMessage(eventDetailsMessage);
            }
        }
    }

    @Subscribe
    public void onEventsStateMessage(EventDetailsMessage eventsStateMessage) {
        refreshingTop = false;
        // Keeps the list the message returns and clears refreshingTop before redrawing, so the top
        // spinner stops with this update.
        this.events = eventsStateMessage.getEventDetails();
        displayEvents();
    }

    private void displayEvents() {
        prepareVisibleEvents();
        refreshAdapter(this.visibleEvents, this.selectedFilters);
        setTopRefreshing(refreshingTop);
    }

    @Subscribe
    public void onRefreshingTopMessage(EventTopRefresh refreshingTopMessage) {
        // Sets the flag as well as the spinner, so a redraw during the reload, such as applying a
        // filter, keeps the spinner showing.
        refreshingTop = true;
        setTopRefreshing(true);
    }

    protected void setupEmptyListView() {
        emptyView.setText(R.string.empty_events);
    }

    protected void onFilterAction() {
        String[] filterTitles = prepareFilterTypes(getView().getContext());
        int[] colors = prepareFilterColors(getView().getContext());
        // Passes the selectedFilters field itself, so ticking items in the dialog changes the live
        // filter at once. The buttons then decide whether to apply or roll back.
        showFilterDialog(selectedFilters, colors, filterTitles);
    }

    private String[] prepareFilterTypes(Context context) {
        return context.getResources().getStringArray(R.array.event_types);
    }

    private int[] prepareFilterColors(Context context) {
        return context.getResources().getIntArray(R.array.event_types_colors);
    }

    protected void onSendAction() {
        // Assumes the layout manager set in setupRecyclerView, whose first visible position is
        // where the exported events start.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        String deviceName = activity.getPresenter().getCentral().getName();
        String imei = activity.getPresenter().getCentral().getImeiOrMac();
        StringBuilder sb = prepareLog(linearLayoutManager, deviceName, imei, getContext());
        sendMail(sb, deviceName);
    }

    /**
     * Sets SwipeRefreshLayout indicator on top of the screen.
     */
    public void setTopRefreshing(boolean refreshing) {
        // Guards against calls before the view is bound, for example from the sticky replay in
        // onCreate.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Sets the loading indicator in the list footer.
     */
    public void setBottomRefreshing(boolean refreshing) {
        // getFooter is null whenever the footer row is off screen or absent, so the call then does
        // nothing.
        if (getFooter() != null) {
            getFooter().setLoadingVisibility(refreshing);
        }
    }

    /**
     * Displays filter dialog.
     *
     * @param selectedFilters List with selected filter types
     * @param colors          Colors for particular type
     * @param filterTitles    Type names
     */
    protected void showFilterDialog(final List<Integer> selectedFilters, final int colors[], String[] filterTitles) {
        // Filled from selectedFilters when OK is pressed and cleared by Clear.
        List<Integer> chosen = new ArrayList<>();
        // Snapshot taken before any tick, so Cancel, the back key or a tap outside restores the
        // filters exactly as they were when the dialog opened.
        List<Integer> previousFilters = new ArrayList<>(selectedFilters);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter)
                .setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.i_central_events_filterdialog, android.R.id.text1, filterTitles) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // The fifth entry gets no colour tint, matching EventDetailsItemView.bind,
                        // which clears the icon filter for type 4.
                        if (position != 4) {
                            ImageView iconCircleIV = view.findViewById(R.id.iv_circle);
                            iconCircleIV.setColorFilter(colors[position]);
                        }
                        CheckedTextView listItemCheckedTextView = view.findViewById(android.R.id.text1);
                        // Tick state comes from the shared list, so a recycled row still shows the
                        // right state.
                        boolean checked = selectedFilters.contains(position);
                        listItemCheckedTextView.setChecked(checked);
                        return view;
                    }
                }, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> onFilterPositiveButton(chosen))
                .setNegativeButton(R.string.clear, (dialog, which) -> onFilterNegativeButton(chosen))
                .setNeutralButton(R.string.cancel, (dialog, which) -> onFilterNeutralButton(previousFilters))
                .setOnCancelListener(dialog -> onFilterCancelListener(previousFilters))
                .create();

        // The listener is set on the dialog's own ListView, replacing the null click listener
        // given to setAdapter. Because of this, ticking a row toggles it without closing the
        // dialog.
        alertDialog.getListView().setOnItemClickListener((adapterView, view, i, l) -> {
            CheckedTextView listItemCheckedTextView = view.findViewById(android.R.id.text1);
            if (listItemCheckedTextView.isChecked()) {
                // Wraps the position in Integer.valueOf so remove(Object) deletes that value;
                // remove(int) would delete by index.
                selectedFilters.remove(Integer.valueOf(i));
            } else {
                selectedFilters.add(Integer.valueOf(i));
            }
            listItemCheckedTextView.setChecked(!listItemCheckedTextView.isChecked());
        });

        alertDialog.show();
    }

    void onFilterPositiveButton(List<Integer> chosen) {
        chosen.clear();
        chosen.addAll(selectedFilters);
        // Reruns the filter on the current events and hides any bottom spinner, because the footer
        // is dropped while filters are set.
        prepareVisibleEvents();
        refreshAdapter(visibleEvents, selectedFilters);
        setBottomRefreshing(false);
        setTopRefreshing(refreshingTop);
    }

    void onFilterNegativeButton(List<Integer> chosen) {
        // Clear empties the filter, which brings back every accessible event and the paging
        // footer.
        selectedFilters.clear();
        chosen.clear();
        prepareVisibleEvents();
        refreshAdapter(visibleEvents, selectedFilters);
        setBottomRefreshing(false);
        setTopRefreshing(refreshingTop);
    }

    void onFilterNeutralButton(List<Integer> previousFilters) {
        // Cancel throws away the ticks made in the dialog. The list was never refiltered, so no
        // redraw is needed.
        selectedFilters.clear();
        selectedFilters.addAll(previousFilters);
    }

    void onFilterCancelListener(List<Integer> previousFilters) {
        selectedFilters.clear();
        selectedFilters.addAll(previousFilters);
    }

    private void prepareVisibleEvents() {
        visibleEvents.clear();
        for (EventDetail eventDetail : events) {
            // Access is checked before any filter, so events the user may not see never appear,
            // filtered or not.
            if (eventDetail.hasAccess(getUser())) {
                if (selectedFilters.size() > 0) {
                    // While a filter is set, events with no code are dropped. Without a filter
                    // they are kept and shown as blank rows.
                    if (eventDetail.getEvent().getCode() != null) {
                        int type = eventDetail.getType();
                        // Negative types count as type 0, so selecting index 0 also shows them.
                        // For example, type -1 with filters [0] is shown.
                        if (type < 0) {
                            type = 0;
                        }
                        if (selectedFilters.contains(type)) {
                            visibleEvents.add(eventDetail);
                        }
                    }
                } else {
                    visibleEvents.add(eventDetail);
                }
            }
        }
    }

    public User getUser() {
        if (user == null) {
            // Loads the user once and caches it. This expects a sticky UserMessage to have been
            // posted before the first call.
            user = EventBus.getDefault().getStickyEvent(UserMessage.class).getUser();
        }
        return user;
    }

    protected Central getCentral() {
        return this.activity.getPresenter().getCentral();
    }

    protected void sendMail(StringBuilder sb, String deviceName) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // The rfc822 MIME type limits the chooser to apps that handle mail messages.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject) + " \"" + deviceName + "\"");
        email.putExtra(Intent.EXTRA_TEXT, sb.toString());

        try {
            startActivity(Intent.createChooser(email, getString(R.string.send_choose)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_email, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDetailsDialog(final EventDetail eventDetail) {
        // The footer item is null, so tapping the footer ends here. Events with no code have
        // nothing to describe either.
        if (eventDetail == null) {
            return;
        }
        if (eventDetail.getEvent().getCode() == null) {
            return;
        }
        StringBuilder stringBuilder = prepareDetailsDialog(eventDetail, getContext());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_info)
                .setMessage(stringBuilder.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    StringBuilder prepareDetailsDialog(EventDetail eventDetail, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // Passes true to appendEventText, which puts each part on its own line instead of the
        // one-line log form.
        appendEventText(stringBuilder, eventDetail, context, true);
        return stringBuilder;
    }

    StringBuilder prepareLog(LinearLayoutManager linearLayoutManager, String deviceName, String imei, Context context) {
        // Adds dashes at fixed points, which needs an input of at least eight characters. For
        // example, 123456789012345 becomes 12-345678-9012345 after the first two inserts. The
        // third insert uses the original length plus one, which places its dash before the last
        // digit, giving 12-345678-901234-5.
        StringBuilder imeiSb = new StringBuilder(imei);
        imeiSb.insert(2, "-");
        imeiSb.insert(9, "-");
        imeiSb.insert(imei.length() + 1, "-");
        imei = imeiSb.toString();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getResources().getString(R.string.send_intro_device));
        stringBuilder.append(" \"");
        stringBuilder.append(deviceName);
        stringBuilder.append("\"");
        stringBuilder.append(" - IMEI ");
        stringBuilder.append(imei);
        stringBuilder.append("\n\n");
        // Starts at the first visible row, with the -1 of NO_POSITION lifted to 0, and takes at
        // most 20 events. For example, a first visible row of 7 with 12 events exports rows 7 to
        // 11.
        for (int i = Math.max(linearLayoutManager.findFirstVisibleItemPosition(), 0), howMuchItemsSend = Math.min(i + 20, visibleEvents.size());
             i < howMuchItemsSend; i++) {
            EventDetail eventDetail = visibleEvents.get(i);
            appendEventText(stringBuilder, eventDetail, context, false);
            stringBuilder.append("\n");
        }
        return stringBuilder;
    }

    private void appendEventText(StringBuilder stringBuilder, EventDetail eventDetail, Context context, boolean newLine) {
        // getYear() is taken as years since 2000, e.g. 24 becomes 2024. An impossible date, e.g.
        // month 13, leaves the date out, as the list row does.
        String date;
        try {
            date = new LocalDateTime(eventDetail.getEvent().getYear() + 2000, eventDetail.getEvent().getMonth(), eventDetail.getEvent().getDay(), eventDetail.getEvent().getHour(), eventDetail.getEvent().getMinutes(), eventDetail.getEvent().getSeconds())
                    .toString(EventHelper.EVENT_DATE_FORMATTER);
        } catch (IllegalFieldValueException illegalFieldValueException) {
            date = "";
        }
        String eventText = eventDetail.getText();
        String zoneName = eventDetail.getZoneName();
        String eventNumberName = eventDetail.getEventNumberName(context);
        String zoneSuffix = eventDetail.getZoneSuffix(context);
        String sourceNumberSuffix = eventDetail.getSourceNumberSuffix(context);
        // The flag passed is the opposite of newLine, so the one-line log form is requested when
        // newLine is false.
        String monitored = eventDetail.getMonitored(context, !newLine);

        // One-line log form: date - text, zone and suffix, number and suffix, monitored. Dialog
        // form: date, text, a blank line, then zone, number and, after one more blank line,
        // monitored, each on its own line.
        if (!"".equals(date)) {
            stringBuilder.append(date);
            stringBuilder.append(newLine ? "\n" : " - ");
        }
        stringBuilder.append(eventText);
        // In the dialog this adds an extra break, so a blank line separates the text from the zone
        // or number lines.
        if ((!"".equals(zoneName)) || (!"".equals(eventNumberName))) {
            if (newLine) {
                stringBuilder.append("\n");
            }
        }
        if (!"".equals(zoneName)) {
            stringBuilder.append(newLine ? "\n" : ", ");
            stringBuilder.append(zoneName);
            stringBuilder.append(zoneSuffix);
        }
        // The number part is also written when only the source suffix is non-empty, giving a
        // leading separator followed by the suffix alone.
        if ((!"".equals(eventNumberName)) || (!"".equals(sourceNumberSuffix))) {
            stringBuilder.append(!newLine ? ", " : "\n");
            stringBuilder.append(eventNumberName);
            stringBuilder.append(sourceNumberSuffix);
        }
        if (!"".equals(monitored)) {
            stringBuilder.append(newLine ? "\n\n" : ", ");
            stringBuilder.append(monitored);
        }
    }

    protected void setupRecyclerView() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Declares that item changes do not resize the RecyclerView itself, so updates skip a
        // parent layout pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(this.adapter);

        upActionButton.setOnClickListener(view -> {
            // From far down the list, this jumps to row 50 first so the smooth scroll to the top
            // animates over at most 50 rows.
            if (llm.findFirstVisibleItemPosition() > 50) {
                recyclerView.scrollToPosition(50);
            }
            recyclerView.smoothScrollToPosition(0);
        });

        // The item is null when the footer is tapped, and showDetailsDialog ignores it.
        adapter.setOnItemClickListener((item, holder, position) -> {
            showDetailsDialog(item);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Returns early while no row is laid out, so button state and paging are left as
                // they are.
                if (llm.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                // The up button is hidden only at the very top and shown once the first row
                // scrolls away, so repeated scroll events do not toggle it.
                if ((upActionButton.getVisibility() == View.VISIBLE) && (llm.findFirstVisibleItemPosition() == 0)) {
                    upActionButton.hide();
                } else if ((upActionButton.getVisibility() == View.GONE) && (llm.findFirstVisibleItemPosition() != 0)) {
                    upActionButton.show();
                }

                // The footer's getVisibility reports its progress bar, so GONE here means no
                // bottom load is running. This stops a new request from being posted on every
                // scroll tick during a load.
                if (getFooter() != null && getFooter().getVisibility() == View.GONE) {
                    boolean bottomRefresh = fetchBottomEvents(llm.findLastVisibleItemPosition(), llm.getItemCount(), 5);
                    setBottomRefreshing(bottomRefresh);
                }
            }
        });
    }

    boolean fetchBottomEvents(int lastVisibleItemPosition, int itemsCount, int threshold) {
        // Scroll bottom events is forbidden if filter is applied
        if (lastVisibleItemPosition >= (itemsCount - 2 - threshold) && selectedFilters.isEmpty()) {
            EventBus.getDefault().post(new FetchBottomEvents());

            return true;
        }
        return false;
    }

    public EventFooterItemView getFooter() {
        // Looks only at the last adapter position. A view is found only while that row is laid
        // out, and it is a footer only when refreshAdapter appended the null item.
        View view = recyclerView.getLayoutManager().findViewByPosition(adapter.getItemCount() - 1);
        if (view instanceof EventFooterItemView) {
            return (EventFooterItemView) view;
        } else {
            return null;
        }
    }

    /**
     * Refresh the Events list with new data.
     *
     * @param visibleEvents  Events to display
     * @param selectedFilter Filter applied on list
     */
    public void refreshAdapter(List<EventDetail> visibleEvents, List<Integer> selectedFilter) {

        adapter.clear();
        // The adapter is rebuilt from scratch each time, so the footer can never be added twice.
        adapter.addAll(visibleEvents);
        if (visibleEvents.size() > 0 && selectedFilter.size() == 0) {
            // Null item is shown as the footer that controls bottom refreshing
            adapter.add(null);
        }
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            // The empty view depends only on the events, not on the footer, so a filter that
            // matches nothing shows the empty text.
            emptyView.setVisibility(visibleEvents.size() > 0 ? View.GONE : View.VISIBLE);
        }
        // Called after every rebuild so the activity can update its logo for the new list.
        activity.updateLogoVisibilityOnCurrentPage();
    }

    @Override
    public int getContentEndPosY() {
        return Integer.MAX_VALUE;
    }


    public static class EventsRecyclerViewAdapter extends ClickableRecyclerViewAdapter<EventDetail, EventItemView> {

        private static final int EVENT = 1;
        private static final int FOOTER = 2;
        protected CentralActivity context;

        @Override
        public int getItemViewType(int position) {
            // A null item marks the footer, as appended by refreshAdapter. Every other item is a
            // real event row.
            if (getItems().get(position) == null) {
                return FOOTER;
            } else {
                return EVENT;
            }
        }

        @Override
        protected EventItemView onCreateItemView(ViewGroup parent, int viewType) {
            if (viewType == FOOTER) {
                // Builds the view through EventsFragment_ using the context field, which must be
                // set before the first row is created.
                return EventsFragment_.EventFooterItemView_.build(context);
            } else {
                return EventsFragment_.EventDetailsItemView_.build(context);
            }
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<EventItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }


    public static abstract class EventItemView extends RelativeLayout implements Bindable<EventDetail> {
        public EventItemView(Context context) {
            super(context);
        }
    }

    public static class EventDetailsItemView extends EventItemView {


        protected LinearLayout viewLL;
        protected TextView titleTV;
        protected TextView zoneTV;
        protected TextView dateTV;
        protected ImageView iconIV;
        protected TextView nameTV;

        public EventDetailsItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(EventDetail eventDetail) {
            // Uses INVISIBLE rather than GONE, so a code-less event keeps its row height but shows
            // nothing.
            if (eventDetail.getEvent().getCode() == null) {
                viewLL.setVisibility(INVISIBLE);
            } else {
                viewLL.setVisibility(VISIBLE);
                try {
                    // getType() is compared with equals(4), so type 4 clears any tint left on a
                    // recycled view instead of applying a colour.
                    if (!eventDetail.getType().equals(4)) {
                        iconIV.setColorFilter(eventDetail.getColor(getContext()));
                    } else {
                        iconIV.clearColorFilter();
                    }
                    titleTV.setText(eventDetail.getText());
                    zoneTV.setText(eventDetail.getZoneName());
                    nameTV.setText(eventDetail.getEventNumberName(getContext()));
                } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                    zoneTV.setText("");
                    nameTV.setText("");
                }
                try {
                    // Decodes the date the same way as appendEventText, with the year stored
                    // relative to 2000. An impossible date leaves the date text empty.
                    LocalDateTime dtTime = new LocalDateTime(eventDetail.getEvent().getYear() + 2000,
                            eventDetail.getEvent().getMonth(),
                            eventDetail.getEvent().getDay(),
                            eventDetail.getEvent().getHour(),
                            eventDetail.getEvent().getMinutes(),
                            eventDetail.getEvent().getSeconds());
                    String time = dtTime.toString(EventHelper.EVENT_DATE_FORMATTER);
                    dateTV.setText(time);
                } catch (IllegalFieldValueException illegalFieldValueException) {
                    dateTV.setText("");
                }
            }
        }
    }

    public static class EventFooterItemView extends EventItemView {

        protected ProgressBar bottomProgressView;

        public EventFooterItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(EventDetail eventDetail) {
            // Each bind resets the spinner to hidden, so a newly shown footer counts as idle until
            // setBottomRefreshing turns it on.
            bottomProgressView.setVisibility(View.GONE);
        }

        /**
         * Sets the footer visibility
         *
         * @param visible If true footer is still visible
         */
        public void setLoadingVisibility(boolean visible) {
            bottomProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getVisibility() {
            // Reports the progress bar rather than the layout itself, and the scroll listener
            // relies on this to tell whether a bottom load is running.
            return bottomProgressView.getVisibility();
        }
    }

}
